/*
 * Shows a dialog with a checkable list of items built through Builder, optionally with an extra
 * "all" row at index 0. Builder gathers the data, the selection set and the labels, and build
 * passes them to the private constructor, which creates the inner Dialog and applies them. The
 * Dialog and its Adapter share one Set of row positions. Item clicks change that set, getView
 * reads it to mark rows, and OK hands the same set to the OnClickListener before dismissing.
 */
package com.calvilia.vehicle.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.vehicle.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiListDialog<T> {

    /**
     * Every call is forwarded to this inner dialog; the wrapper itself exposes only show and
     * dismiss.
     */
    private Dialog<T> mDialog;

    private MultiListDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside,
            String title, List<T> dataList, Set<Integer> selectedSet, String all, String okBtn,
            String cancelBtn, OnClickListener<T> listener) {
        // The dialog gets this wrapper so it can pass it back to the listener on OK. Title and
        // button texts are changed only when a text was given, so otherwise the layout's own texts
        // stay.
        mDialog = new Dialog<T>(context, this, dataList, selectedSet, all);
        mDialog.setCancelable(cancelable);
        mDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        if (title != null) {
            mDialog.setTitle(title);
        }
        if (okBtn != null) {
            mDialog.setOkButton(okBtn);
        }
        if (cancelBtn != null) {
            mDialog.setCancelButton(cancelBtn);
        }
        mDialog.setOnClickListener(listener);
    }

    /**
     * 显示对话框
     */
    public void show() {
        mDialog.show();
    }

    /**
     * 关闭对话框
     */
    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Draws one row per entry and reads mSelected on every call, so notifyDataSetChanged is enough
     * to redraw after a selection change.
     */
    private static class Adapter<T> extends BaseAdapter {

        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        private final List<T> mData;
        private final Set<Integer> mSelected;
        private final String mAll;

        public Adapter(Context context, List<T> data, Set<Integer> selected,
                String all) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
            mData = data;
            mSelected = selected;
            mAll = all;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        /**
         * The dialog works with row positions only, so item and id lookups return fixed values.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.dialog_multilist_item, parent, false);
            }

            T data = mData.get(position);

            TextView contentView = (TextView) convertView.findViewById(R.id.item_name);
            // An Integer entry goes through TextView.setText(int), which treats it as a string
            // resource ID; any other entry shows its toString().
            if (data instanceof Integer) {
                contentView.setText((Integer) data);
            } else {
                contentView.setText(data.toString());
            }

            View statusView = convertView.findViewById(R.id.item_status);
            // With an "all" row present, position 0 in the set marks every row as checked, even
            // rows whose own position is absent.
            boolean isSelected = mSelected.contains(position);
            if (!isSelected) {
                if (mAll != null) {
                    isSelected = mSelected.contains(0);
                }
            }
            statusView.setSelected(isSelected);

            return convertView;
        }

    }

    /**
     * Holds the views and the shared selection set, and handles button clicks, item clicks and
     * layout passes for its list.
     */
    private static class Dialog<T> extends android.app.Dialog implements
            android.view.View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
            AdapterView.OnItemClickListener {

        private final TextView mTitleTextView;
        private final Button mOkButton;
        private final Button mCancelButton;
        private final ListView mListView;
        private MultiListDialog.OnClickListener<T> mListener;
        private final MultiListDialog<T> mParent;

        private final List<T> mData;
        private final Set<Integer> mSelected;
        private final Adapter<T> mAdapter;
        private String mAll;

        public Dialog(Context context, MultiListDialog<T> parent, List<T> dataList,
                Set<Integer> selectedSet, String all) {
            super(context, R.style.MyDialog);

            setContentView(R.layout.dialog_multilist);

            mTitleTextView = (TextView) findViewById(R.id.dialog_title);

            mOkButton = (Button) findViewById(R.id.dialog_ok);
            mOkButton.setOnClickListener(this);
            mCancelButton = (Button) findViewById(R.id.dialog_cancel);
            mCancelButton.setOnClickListener(this);

            mData = dataList;
            mSelected = selectedSet;
            mAll = all;
            // The label is inserted into the list as row 0, so every data item moves one position
            // down and all set positions count that row.
            if (all != null) {
                mData.add(0, (T) mAll);

                // An empty selection, or one whose size equals the number of data items, starts
                // fully checked. Example: 3 items become 4 rows, and with an empty set the loop
                // adds 0, 1, 2 and 3.
                if (mSelected.size() == 0
                        || mSelected.size() == mData.size() - 1) {
                    for (int i = 0; i < mData.size(); i++) {
                        mSelected.add(i);
                    }
                }
            }
            mAdapter = new Adapter<T>(context, mData, mSelected, mAll);

            mListView = (ListView) findViewById(R.id.dialog_listview);
            mListView.setAdapter(mAdapter);
            // This listener is registered once and never removed, so the height cap is checked
            // after every layout pass.
            mListView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            mListView.setOnItemClickListener(this);

            mParent = parent;
        }

        public void setTitle(String text) {
            mTitleTextView.setText(text);
        }

        public void setOkButton(String text) {
            mOkButton.setText(text);
        }

        public void setCancelButton(String text) {
            mCancelButton.setText(text);
        }

        public void setOnClickListener(MultiListDialog.OnClickListener<T> listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.dialog_ok:
                if (mListener != null) {
                    // Row 0 is the "all" label, not a data item, so it is dropped before the
                    // listener sees the set. The remaining positions still count that row, so the
                    // first data item is reported as 1.
                    if (mAll != null && mSelected.contains(0)) {
                        mSelected.remove(0);
                    }
                    // The listener receives the same set object the dialog edits, not a copy.
                    mListener.onClick(mParent, mSelected);
                }
                break;
            case R.id.dialog_cancel:
                break;
            }
            // Both buttons end here. Cancel undoes nothing: edits made by item clicks stay in the
            // shared set.
            dismiss();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Toggles the clicked row first; the "all" rules below then act on the result.
            if (mSelected.contains(position)) {
                mSelected.remove(position);
            } else {
                mSelected.add(position);
            }
            if (mAll != null) {
                if (position == 0) { // 点击“全部”项：选中则全选，取消则全部清空
                    if (mSelected.contains(0)) {
                        for (int i = 0; i < mData.size(); i++) {
                            mSelected.add(i);
                        }
                    } else {
                        mSelected.clear();
                    }
                } else {
                    // If "all" was on, the clicked row was already removed above, so dropping 0
                    // leaves every other item checked. Checking the last missing row fills
                    // everything: with 3 items (4 rows) and {1,2}, a click on 3 gives {1,2,3},
                    // size 3 equals 4 - 1, so 0 is added too.
                    if (mSelected.contains(0)) {
                        mSelected.remove(0);
                    } else if (mSelected.size() == mData.size() - 1) {
                        for (int i = 0; i < mData.size(); i++) {
                            mSelected.add(i);
                        }
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onGlobalLayout() {
            // Caps the list at two thirds of the screen height; for example, 1920 pixels gives
            // 1280. Shorter lists keep their own height.
            int heightMax = getContext().getResources().getDisplayMetrics().heightPixels * 2 / 3;
            if (mListView.getMeasuredHeight() > heightMax) {
                mListView.getLayoutParams().height = heightMax;
            }
        }

    }

    public static class Builder<T> {

        private final Context mContext;
        private boolean mCanceledOnTouchOutside = false;
        private boolean mCancelable = true;
        private String mTitle;
        private String mOkButton;
        private String mCancelButton;
        private OnClickListener<T> mListener;
        private List<T> mData = new ArrayList<T>();
        /**
         * This set is not copied. The dialog changes it directly and the OK listener receives it.
         * It is an empty set of the builder's own unless setSelected is called.
         */
        private Set<Integer> mSelected = new HashSet<Integer>();
        private String mAll;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * @param canceledOnTouchOutside true 可以关闭，false 不能关闭
         * @return
         */
        public Builder<T> setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            mCanceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * @param cancelable true 可以关闭，false 不能关闭
         * @return
         */
        public Builder<T> setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * Copies the entries into the builder's own list, so later changes to dataList do not
         * reach the dialog. build hands that list over, and the dialog inserts the "all" label
         * into it.
         */
        public Builder<T> setData(List<T> dataList) {
            mData.clear();
            mData.addAll(dataList);
            return this;
        }

        public Builder<T> setSelected(Set<Integer> selectedSet) {
            mSelected = selectedSet;
            return this;
        }

        /**
         * A non-null label adds the "all" row; null, the default, shows the data rows only.
         */
        public Builder<T> setAll(String all) {
            mAll = all;
            return this;
        }

        /**
         * 设置标题
         *
         * @param text 标题文本
         * @return
         */
        public Builder<T> setTitle(String text) {
            mTitle = text;
            return this;
        }

        /**
         * 设置标题
         *
         * @param resId 标题文本资源ID
         * @return
         */
        public Builder<T> setTitle(int resId) {
            mTitle = mContext.getString(resId);
            return this;
        }

        /**
         * 设置OK按钮
         *
         * @param text OK按钮文本
         * @return
         */
        public Builder<T> setOkButton(String text) {
            mOkButton = text;
            return this;
        }

        /**
         * 设置OK按钮
         *
         * @param resId OK按钮文本资源ID
         * @return
         */
        public Builder<T> setOkButton(int resId) {
            mOkButton = mContext.getString(resId);
            return this;
        }

        /**
         * 设置Cancel按钮
         *
         * @param text Cancel按钮文本
         * @return
         */
        public Builder<T> setCancelButton(String text) {
            mCancelButton = text;
            return this;
        }

        /**
         * 设置Cancel按钮
         *
         * @param resId Cancel按钮文本资源ID
         * @return
         */
        public Builder<T> setCancelButton(int resId) {
            mCancelButton = mContext.getString(resId);
            return this;
        }

        /**
         * 设置监听器
         *
         * @param listener 监听器
         * @return
         */
        public Builder<T> setOnClickListener(OnClickListener<T> listener) {
            mListener = listener;
            return this;
        }

        /**
         * Passes the builder's own list and set, so the dialog's edits land in them.
         */
        public MultiListDialog<T> build() {
            return new MultiListDialog<T>(mContext, mCancelable, mCanceledOnTouchOutside, mTitle, mData, mSelected,
                    mAll, mOkButton, mCancelButton, mListener);
        }

    }

    /**
     * Called only from the OK button and only when a listener was set; selectedSet holds row
     * positions, not items.
     */
    public interface OnClickListener<T> {

        void onClick(MultiListDialog<T> dialog, Set<Integer> selectedSet);

    }

}
