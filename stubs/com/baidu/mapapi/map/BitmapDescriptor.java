// Stand-in for the Baidu map SDK's BitmapDescriptor: names a marker image (a drawable resource or a
// view); nothing is rendered.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {

    final int resourceId;
    final View view;

    BitmapDescriptor(int resourceId, View view) {
        this.resourceId = resourceId;
        this.view = view;
    }
}
