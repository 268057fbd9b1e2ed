/*
 * Gives map screens a shared map handle: once the activity exists it takes the map from mainApp's
 * map view and clears everything drawn on it, and on destroy it removes the map, marker and status
 * listeners set on it.
 */
package com.calvilia.vehicle.app.fragment;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;

public class MapFragment extends BaseFragment {

    protected BaiduMap mBaiduMap;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBaiduMap = mainApp.getMapView().getMap();
        mBaiduMap.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stays null if the fragment is destroyed before onActivityCreated ran.
        if (null != mBaiduMap) {
            mBaiduMap.setOnMapClickListener(null);
            mBaiduMap.setOnMarkerClickListener(null);
            mBaiduMap.setOnMapStatusChangeListener(null);
        }
    }


}
