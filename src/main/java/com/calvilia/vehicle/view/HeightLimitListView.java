/*
 * A ListView whose measured height is capped by mListViewHeight when that is positive, and
 * measured as usual otherwise.
 */
package com.calvilia.vehicle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class HeightLimitListView extends ListView{

    // the maximum height of the listview
    private int mListViewHeight;

    public int getListViewHeight() {
        return mListViewHeight;
    }

    public void setListViewHeight(int listViewHeight) {
        mListViewHeight = listViewHeight;
    }

    public HeightLimitListView(Context context) {
        super(context);
    }

    public HeightLimitListView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
    }

    public HeightLimitListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a 400 px cap the list measures at most 400 px, less if its rows need less; the
        // parent's own height spec is replaced, not combined, and 0 or less leaves it as given.
        if(mListViewHeight > 0){
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mListViewHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
