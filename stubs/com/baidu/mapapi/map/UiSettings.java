// Stand-in for the Baidu map SDK's UiSettings: keeps the gesture switches; no gestures exist.
package com.baidu.mapapi.map;

public class UiSettings {

    boolean overlookingGesturesEnabled = true;
    boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
