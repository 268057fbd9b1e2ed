/*
 * Offers a full-screen overlay for choosing among satellite, flat and tilted views of a Baidu map.
 * The content view reads the map's current type and tilt, stores the matching code in Settings,
 * and marks that option as selected in a panel pinned near the top-right corner. Picking a
 * different option saves the new code, animates the tilt and switches the map type. Picking the
 * current option, or touching outside the panel, only closes the overlay.
 */
package com.calvilia.vehicle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;

public class MapTypeDialog extends Dialog {

    public MapTypeDialog(Context context, BaiduMap baiduMap, int marginTop, int marginRight) {
        super(context, R.style.DialogThemeFullScreen);
        ContentsView contentsView = new ContentsView(context, this, baiduMap, marginTop,
                marginRight);
        // Matching the parent makes the content view fill the dialog window, so taps outside the
        // panel reach its onTouchEvent.
        contentsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentsView);
    }

    // Map types stored in Settings: 1 = satellite, 2 = flat 2D, 3 = overlooking 3D
    private static class ContentsView extends RelativeLayout implements
            View.OnClickListener {

        /**
         * Kept so the touch and click handlers can close the dialog from inside the view.
         */
        private final Dialog mDialog;
        private final BaiduMap baiduMap;
        /**
         * The code currently shown as selected; onClick compares against it to tell a real change
         * from re-picking the same option.
         */
        private int mapType;

        public ContentsView(Context context, Dialog dialog, BaiduMap baiduMap, int marginTop,
                            int marginRight) {
            super(context);
            mDialog = dialog;
            this.baiduMap = baiduMap;
            mapType = Settings.getMapType();
            MapStatus mapStatus = baiduMap.getMapStatus();
            if (mapType != 1 && mapStatus.overlook == 0.0f && mapType == 3) {
                mapType = 2;
                Settings.setMapType(2);
            }
            // The live map overrides the stored value: the satellite type gives 1, otherwise an
            // overlook of 0 gives 2 and any tilt gives 3. The result is saved so Settings matches
            // the map.
            if (baiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE) {
                mapType = 1;
                Settings.setMapType(1);
            } else {
                if (mapStatus.overlook == 0.0f) {
                    mapType = 2;
                    Settings.setMapType(2);
                } else {
                    mapType = 3;
                    Settings.setMapType(3);
                }
            }

            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(ALIGN_PARENT_RIGHT);
            layoutParams.addRule(ALIGN_PARENT_TOP);
            // The top and right margins offset the panel from the window's top-right corner by the
            // caller's pixel values.
            layoutParams.setMargins(0, marginTop, marginRight, 0);

            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.map_type, this, false);
            addView(layout, layoutParams);

            View satellite_map = layout.findViewById(R.id.map_type_satellite);
            View oblique_2d = layout.findViewById(R.id.map_type_2d);
            View oblique_3d = layout.findViewById(R.id.map_type_3d);
            if (mapType == 1) {
                satellite_map.setSelected(true);
            } else if (mapType == 2) {
                oblique_2d.setSelected(true);
            } else {
                oblique_3d.setSelected(true);
            }
            oblique_2d.setOnClickListener(this);
            satellite_map.setOnClickListener(this);
            oblique_3d.setOnClickListener(this);

            // Scales the panel from nothing to full size over 150ms, growing out of a point on its
            // right edge 22% of the way down.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f,
                    0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.22f);
            scaleAnimation.setDuration(150);
            layout.startAnimation(scaleAnimation);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches that no child consumes, such as taps outside the panel, close the overlay.
            mDialog.dismiss();
            return super.onTouchEvent(event);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Fills the window with translucent black before drawing the children, dimming the map
            // behind the panel.
            canvas.drawColor(0x50000000);
            super.dispatchDraw(canvas);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.map_type_satellite:
                    if (mapType == 1) {
                        mDialog.dismiss();
                        return;
                    }
                    Settings.setMapType(1);
                    // The satellite view is shown flat, so any tilt is animated back to 0 while
                    // the map type switches.
                    MapStatus ms = new MapStatus.Builder(baiduMap.getMapStatus()).overlook(0)
                            .build();
                    MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(ms);
                    baiduMap.animateMapStatus(update);
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                    break;
                case R.id.map_type_3d:
                    if (mapType == 3) {
                        mDialog.dismiss();
                        return;
                    }
                    Settings.setMapType(3);
                    // The 3D option tilts the camera to an overlook of -45 on the normal map type.
                    MapStatus ms1 = new MapStatus.Builder(baiduMap.getMapStatus()).overlook(-45)
                            .build();
                    MapStatusUpdate update1 = MapStatusUpdateFactory.newMapStatus(ms1);
                    baiduMap.animateMapStatus(update1);
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                    break;
                case R.id.map_type_2d:
                    if (mapType == 2) {
                        mDialog.dismiss();
                        return;
                    }
                    Settings.setMapType(2);
                    // Flat 2D resets the overlook to 0 and returns to the normal map type, which
                    // also leaves the satellite view.
                    MapStatus ms2 = new MapStatus.Builder(baiduMap.getMapStatus()).overlook(0)
                            .build();
                    MapStatusUpdate update2 = MapStatusUpdateFactory.newMapStatus(ms2);
                    baiduMap.animateMapStatus(update2);
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                    break;

            }
            // Reached after a real change; re-picking the current option has already dismissed the
            // dialog and returned.
            mDialog.dismiss();
        }
    }
}
