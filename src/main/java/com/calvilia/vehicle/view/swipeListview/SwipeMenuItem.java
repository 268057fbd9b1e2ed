/*
 * Holds the look of one swipe menu button, which SwipeMenuLayout reads when it builds a row's
 * buttons. Title and background are resolved from resource ids through the context the moment they
 * are set.
 */
package com.calvilia.vehicle.view.swipeListview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a title on a background, width in pixels, title size in sp.
 */
public class SwipeMenuItem {

    private final Context mContext;
    private String title;
    /**
     * Starts at 0, so an item without setTitleSize gets a 0sp title.
     */
    private int titleSize;
    private int titleColor;
    private Drawable background;
    /**
     * Pixels. SwipeMenuLayout adds the widths of all items to get the menu width, so a menu whose
     * items all keep the default 0 counts as having no menu.
     */
    private int width;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(int resId) {
        title = mContext.getString(resId);
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(int resId) {
        background = mContext.getResources().getDrawable(resId);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
