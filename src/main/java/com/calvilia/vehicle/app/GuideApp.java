/*
 * Shows a three-page intro pager in which each page is a LinearLayout with one mImgRes image as
 * its background and one button built in code. All buttons share mOnClickListener, which reads the
 * button's tag to move to the next page or, on the last page, open MainApp and close this screen.
 * The pages are built once during onCreate and kept in mImageViews, which MyAdapter hands to the
 * ViewPager by position.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.utils.Tools;

import java.util.ArrayList;
import java.util.List;

@InjectContentView(layout = R.layout.app_guide)
public class GuideApp extends BaseApp {

    /**
     * Its order sets the page order, and its length sets the page count, which must stay at three
     * while the listener and the finish-button check hard-code pages 0 to 2.
     */
    private int[] mImgRes = {R.mipmap.guild1, R.mipmap.guild2, R.mipmap.guild3};
    @InjectView(id = R.id.viewpager)
    private ViewPager mViewPager;
    private List<View> mImageViews = new ArrayList<>();
    @InjectView(id = R.id.layout_points)
    private ViewGroup mGroup;

    /**
     * Tags come from setImageView as "btn" plus the page index, so "btn1" on page 1 moves to page
     * 2, and "btn2" on the last page leaves the guide; finish() removes the guide from the back
     * stack.
     */
    View.OnClickListener mOnClickListener = (View clickedView) -> {
        String tag = (String) clickedView.getTag();
        switch (tag) {
            case "btn0":
                mViewPager.setCurrentItem(1);
                break;
            case "btn1":
                mViewPager.setCurrentItem(2);
                break;
            case "btn2":
                startActivity(MainApp.class);
                finish();
                break;
            default:
                break;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because setImageView uses mViewPager, which nothing in this
        // class assigns apart from its @InjectView annotation.
        init();
    }

    private void init() {
        setImageView();
    }

    private void setImageView() {
        for (int i = 0; i < mImgRes.length; i++) {
            LinearLayout ll = new LinearLayout(this);
            ll.setBackgroundResource(mImgRes[i]);

            // Only the last page (index 2) gets the finish image, and every earlier page gets the
            // next image.
            int img = (i == 2) ? R.mipmap.guild_finish_btn : R.mipmap.guide_next;
            Button bn = new Button(this);
            bn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            bn.setBackgroundResource(img);
            // The first page keeps its button centred, while later pages put it at the bottom
            // centre, lifted by a margin from Tools.dip2px for 80.
            if (i == 0) {
                ll.setGravity(Gravity.CENTER);
            } else {
                ll.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, Tools.dip2px(this, 80.0F));
                bn.setLayoutParams(params);
            }
            bn.setOnClickListener(mOnClickListener);
            bn.setTag("btn" + i);
            ll.addView(bn);
            mImageViews.add(ll);
        }
        // The adapter keeps the same list object, so getCount reflects whatever the list holds.
        mViewPager.setAdapter(new MyAdapter(mImageViews));
    }

    static class MyAdapter extends PagerAdapter {

        private final List<View> mImageViews;

        MyAdapter(List<View> views) {
            mImageViews = views;
        }

        @Override
        public int getCount() {
            return mImageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page View itself as
            // the key object.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mImageViews.get(position));
            // The same View is returned each time a position is shown again, because pages are
            // kept in the list and are only detached in destroyItem.
            return mImageViews.get(position);
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter saves no state of its own.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public void finishUpdate(View container) {

        }

    }
}
