/*
 * Builds a bottom tab bar entirely in code: each addItem call appends a cell of icon, hidden badge
 * and label, and all cells share the width equally. A click on a cell goes to setCheckedIndex,
 * which marks just that cell selected and then calls the listener. The listener gets no arguments,
 * so it reads getCheckedIndex to learn which tab is checked. items and badges are filled together,
 * so one index addresses the same tab in both lists, and setItemNewsCount relies on that.
 */
package com.calvilia.vehicle.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件名 : CustomRadioGroup <br>
 * 描述 : 底部导航栏，每项为图标加文字，可带未读角标
 * <p>
 * Items are added in code with addItem and share the width equally. The checked item is
 * selected (setSelected), so the tab drawables pick their checked look from state_selected.
 */
public class CustomRadioGroup extends LinearLayout {

    private static final int COLOR_NORMAL = Color.parseColor("#757575");
    private static final int COLOR_CHECKED = Color.parseColor("#1565C0");
    private static final int COLOR_BADGE = Color.parseColor("#C62828");

    private final List<View> items = new ArrayList<View>();
    private final List<TextView> badges = new ArrayList<TextView>();
    /**
     * -1 means no tab is checked; it stays so until setCheckedIndex is called.
     */
    private int checkedIndex = -1;
    private OnItemChangedListener onItemChangedListener;

    /**
     * Carries no index; call getCheckedIndex inside it.
     */
    public interface OnItemChangedListener {
        void onItemChanged();
    }

    public CustomRadioGroup(Context context) {
        this(context, null);
    }

    public CustomRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Forced here, so an orientation set in layout XML is overridden.
        setOrientation(HORIZONTAL);
    }

    public void setOnItemChangedListener(OnItemChangedListener onItemChangedListener) {
        this.onItemChangedListener = onItemChangedListener;
    }

    /**
     * Adds one tab at the end: the icon above its text, with a hidden badge at the icon's top
     * right.
     */
    public void addItem(int drawableRes, String text) {
        // Taken before the add, so it equals this cell's position in items and badges; the click
        // listener captures it.
        final int index = items.size();
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER);
        int padding = dp(4);
        item.setPadding(0, padding, 0, padding);

        FrameLayout iconFrame = new FrameLayout(getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(drawableRes);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(26), dp(26));
        // The 8dp side margins widen the frame, so the badge pinned to its top right overlaps the
        // icon's corner instead of leaving the frame.
        iconParams.setMargins(dp(8), dp(2), dp(8), 0);
        iconFrame.addView(icon, iconParams);

        TextView badge = new TextView(getContext());
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(4), 0, dp(4), 0);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setColor(COLOR_BADGE);
        // A radius of 8dp on a 16dp tall badge makes fully rounded ends.
        badgeBackground.setCornerRadius(dp(8));
        badge.setBackground(badgeBackground);
        badge.setVisibility(GONE);
        iconFrame.addView(badge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(16),
                Gravity.TOP | Gravity.RIGHT));
        item.addView(iconFrame, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setGravity(Gravity.CENTER);
        // The selected state must come first, because the first matching set wins and the empty
        // set matches every state.
        label.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{COLOR_CHECKED, COLOR_NORMAL}));
        item.addView(label, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheckedIndex(index);
            }
        });
        // Width 0 with weight 1 gives each cell an equal share of the bar's width.
        addView(item, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        items.add(item);
        badges.add(badge);
        // Covers a checked index set before this cell existed; for example, setCheckedIndex(2) and
        // then a third addItem shows the new cell as selected.
        item.setSelected(index == checkedIndex);
    }

    public int getCheckedIndex() {
        return checkedIndex;
    }

    /**
     * Checks the item at index and then tells the listener, also when it was checked already.
     */
    public void setCheckedIndex(int index) {
        // Not bounds checked: an index outside 0..size-1 is stored but leaves every cell
        // unselected.
        checkedIndex = index;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(i == index);
        }
        if (onItemChangedListener != null) {
            onItemChangedListener.onItemChanged();
        }
    }

    /**
     * Shows count as a badge on the item at index; 0 hides it.
     */
    public void setItemNewsCount(int index, int count) {
        // badges.get throws IndexOutOfBoundsException for an index whose tab was never added.
        TextView badge = badges.get(index);
        // Negative counts hide the badge the same way as 0.
        if (count > 0) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(VISIBLE);
        } else {
            badge.setVisibility(GONE);
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 4dp at density 2.0 gives 8.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
