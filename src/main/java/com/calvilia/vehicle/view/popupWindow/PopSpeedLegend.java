/*
 * Popup legend for the track's speed colors: three swatches take their colors from resources, and
 * two labels get User.speedLimit formatted into them. It is focusable, and a touch outside
 * dismisses it.
 */
package com.calvilia.vehicle.view.popupWindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.User;

/**
 * 文件名 : PopSpeedLegend <br>
 * 描述 : 轨迹速度颜色图例
 * <p>
 * The same rule as the track line: up to 30 km/h low, up to User.speedLimit normal, above that
 * overspeed. A touch outside closes it.
 */
public class PopSpeedLegend extends PopupWindow {

    public PopSpeedLegend(Context context) {
        // Inflated with no parent and sized to its content; the last argument makes the popup
        // focusable.
        super(LayoutInflater.from(context).inflate(R.layout.pop_speed_legend, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // User.speedLimit is read once in this constructor, so a popup kept while the limit
        // changes shows the old value.
        View view = getContentView();
        view.findViewById(R.id.view_speed_low).setBackgroundColor(context.getResources().getColor(R.color.speed_low));
        view.findViewById(R.id.view_speed_normal).setBackgroundColor(context.getResources().getColor(R.color.speed_normal));
        view.findViewById(R.id.view_speed_overspeed).setBackgroundColor(context.getResources().getColor(R.color.speed_overspeed));
        ((TextView) view.findViewById(R.id.tv_speed_normal)).setText(context.getString(R.string.speed_legend_normal, User.speedLimit));
        ((TextView) view.findViewById(R.id.tv_speed_overspeed)).setText(context.getString(R.string.speed_legend_overspeed, User.speedLimit));
        setOutsideTouchable(true);
        // A background drawable lets the popup handle outside touches and dismiss; a transparent
        // one keeps the layout's own look.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
