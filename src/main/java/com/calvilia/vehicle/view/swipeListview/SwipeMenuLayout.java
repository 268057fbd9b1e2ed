package com.calvilia.vehicle.view.swipeListview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * One row of a SwipeMenuListView: the adapter's row view with the menu buttons to its right.
 * The offset moves both to the left (0 closed, -menu width open); the menu starts outside the
 * row's bounds and is clipped there until it is swiped in.
 */
class SwipeMenuLayout extends FrameLayout {

    private final View mContentView;
    private final LinearLayout mMenuView;
    private final SwipeMenu mMenu;
    private final int mMenuWidth;
    private int mPosition;
    private float mOffset;

    SwipeMenuLayout(Context context, View contentView, SwipeMenu menu,
                    final SwipeMenuListView listView) {
        super(context);
        mContentView = contentView;
        mMenu = menu;
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mMenuView = new LinearLayout(context);
        mMenuView.setOrientation(LinearLayout.HORIZONTAL);
        int width = 0;
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            final int index = i;
            TextView button = new TextView(context);
            button.setText(item.getTitle());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            button.setTextColor(item.getTitleColor());
            button.setBackground(item.getBackground());
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            width += item.getWidth();
        }
        mMenuWidth = width;
        addView(mMenuView, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        setOffset(0);
    }

    View getContentView() {
        return mContentView;
    }

    SwipeMenu getMenu() {
        return mMenu;
    }

    boolean hasMenu() {
        return mMenuWidth > 0;
    }

    int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    float getOffset() {
        return mOffset;
    }

    boolean isOpen() {
        return mOffset != 0;
    }

    /**
     * Moves the row by offset, kept between -menu width and 0.
     */
    void setOffset(float offset) {
        mOffset = Math.max(-mMenuWidth, Math.min(0, offset));
        mContentView.animate().cancel();
        mMenuView.animate().cancel();
        mContentView.setTranslationX(mOffset);
        mMenuView.setTranslationX(mMenuWidth + mOffset);
    }

    /**
     * Opens the menu when it is more than half out, else closes it.
     */
    void settle() {
        if (mOffset < -mMenuWidth / 2f) {
            smoothTo(-mMenuWidth);
        } else {
            smoothTo(0);
        }
    }

    void smoothClose() {
        smoothTo(0);
    }

    private void smoothTo(float offset) {
        mOffset = offset;
        mContentView.animate().translationX(offset).setDuration(200);
        mMenuView.animate().translationX(mMenuWidth + offset).setDuration(200);
    }
}
