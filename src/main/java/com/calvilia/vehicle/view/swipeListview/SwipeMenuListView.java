/*
 * Lets a row be dragged left to reveal its menu buttons. setAdapter wraps the caller's adapter in
 * MenuAdapter, which puts every row inside a SwipeMenuLayout with the menu the creator built for
 * its view type. A down event records the start point and the touched row, and closes any other
 * open row. A mostly sideways move past the touch slop on a row with a menu starts a swipe: later
 * moves set that row's offset, and up or cancel settles it and updates mOpenView, the one row left
 * open. Menu button clicks come back through onMenuItemClick, which reports the row's position and
 * closes it.
 */
package com.calvilia.vehicle.view.swipeListview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * 文件名 : SwipeMenuListView <br>
 * 描述 : 左滑显示菜单的ListView
 * <p>
 * A row swiped to the left reveals the menu the creator made for its view type; a menu more
 * than half out opens, otherwise it closes again. Touching another row closes the open one.
 * setAdapter wraps the given adapter, which keeps its view types and its data observers.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    /**
     * The touched row's offset at the down, so dragging an open row continues from its open
     * position instead of jumping back to 0.
     */
    private float mStartOffset;
    private boolean mSwiping;
    /**
     * Null when the down lands outside any row, or on a view this adapter did not wrap.
     */
    private SwipeMenuLayout mTouchView;
    /**
     * At most one row is tracked as open; a down on any other row closes it.
     */
    private SwipeMenuLayout mOpenView;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Because of this wrapper, getAdapter returns the MenuAdapter; getWrappedAdapter on it
        // gives back the caller's adapter.
        super.setAdapter(new MenuAdapter(adapter));
    }

    void onMenuItemClick(SwipeMenuLayout layout, int index) {
        if (mOnMenuItemClickListener != null) {
            // The position is the one getView last stored on this layout.
            mOnMenuItemClickListener.onMenuItemClick(layout.getPosition(), layout.getMenu(), index);
        }
        layout.smoothClose();
        if (mOpenView == layout) {
            mOpenView = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down is recorded here because interception sees every down, even when a
                // child then consumes it and onTouchEvent never gets it.
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // A sideways move on a row with a menu is taken from the children (e.g. an open
                // menu's button), so the row follows the finger.
                if (startsSwipe(ev)) {
                    mSwiping = true;
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Covers gestures where no child took the down, so the list itself receives the
                // moves and interception never ran.
                if (!mSwiping && startsSwipe(ev)) {
                    mSwiping = true;
                    // The list drops its own press and click for this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // Follows the finger from the start offset. For example, with a 200px menu
                    // open (offset -200), a down at x=300 and the finger at x=350 give -150;
                    // setOffset clamps anything past -200 or 0.
                    mTouchView.setOffset(mStartOffset + ev.getX() - mDownX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    // settle sets the target offset at once, so isOpen on the next line already
                    // reflects where the row ends up.
                    mTouchView.settle();
                    mOpenView = mTouchView.isOpen() ? mTouchView : null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        // Off any row this is INVALID_POSITION (-1); getChildAt then gets a negative index and
        // returns null, so mTouchView becomes null.
        int position = pointToPosition((int) mDownX, (int) mDownY);
        View child = getChildAt(position - getFirstVisiblePosition());
        mTouchView = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
        if (mOpenView != null && mOpenView != mTouchView) {
            mOpenView.smoothClose();
            mOpenView = null;
        }
        mStartOffset = mTouchView != null ? mTouchView.getOffset() : 0;
    }

    private boolean startsSwipe(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Needs the sideways distance past the slop and larger than the vertical one; for example,
        // with slop 16, dx 20 and dy 10 start a swipe, but dx 20 and dy 25 stay a scroll.
        return mTouchView != null && mTouchView.hasMenu()
                && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy);
    }

    /**
     * Hands every call on to the caller's adapter and puts each row view into a
     * SwipeMenuLayout with the menu of the row's view type.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            if (convertView == null) {
                // A new row asks the caller's adapter for a new content view and builds its menu
                // just once, here.
                View content = mAdapter.getView(position, null, parent);
                SwipeMenu menu = new SwipeMenu(getContext());
                // Set before create, so the creator can fill a different menu, or none, for each
                // view type.
                menu.setViewType(mAdapter.getItemViewType(position));
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                layout = new SwipeMenuLayout(getContext(), content, menu, SwipeMenuListView.this);
            } else {
                // Every view this adapter returns is a SwipeMenuLayout, and ListView recycles
                // views only within the same view type, so the reused layout already has that
                // type's menu.
                layout = (SwipeMenuLayout) convertView;
                if (layout == mOpenView) {
                    mOpenView = null;
                }
                // A recycled row may still be open or moving, so it is reset to closed before it
                // shows a new position.
                layout.setOffset(0);
                // The caller's adapter rebinds the existing content view in place; the view it
                // returns is not used.
                mAdapter.getView(position, layout.getContentView(), parent);
            }
            layout.setPosition(position);
            return layout;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go straight to the caller's adapter, so its notifyDataSetChanged reaches
            // the list.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // Passing the caller's view types through keeps recycling per type, which the cast in
            // getView depends on.
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
