/*
 * Shows a map scale caption, inflating its own layout and turning a zoom level into a distance
 * label from a fixed table.
 */
package com.calvilia.vehicle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvilia.vehicle.R;

public class ScaleView extends LinearLayout {

    private Context context;
    private View view;
    private TextView tvScale;
    private float zoomLevel;

    /**
     * Indexed by zoom level minus 3: zoom 3 gives the first entry, zoom 19 the last of the 17.
     */
    private final String[] SCALE_DESCS = {"2000公里", "1000公里", "500公里",
            "200公里", "100公里", "50公里", "25公里", "20公里", "10公里", "5公里",
            "2公里", "1公里", "500米", "200米", "100米", "50米", "20米"};

    /**
     * 初始化view
     */
    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        this.view = LayoutInflater.from(context).inflate(R.layout.scale_view, this, true);
        this.tvScale = (TextView) view.findViewById(R.id.tv_scale);
    }


    public void setScale(float zoomLevel) {
        this.zoomLevel = zoomLevel;
        // The zoom level is kept even when out of range, and the label then stays unchanged;
        // fractions truncate, so 12.7 gives index 9.7, then 9, then "5公里".
        float index = zoomLevel - 3;
        if (index > -1 && index < 17)
            tvScale.setText(SCALE_DESCS[(int) index]);
    }

    public float getZoomLevel() {
        return zoomLevel;
    }
}
