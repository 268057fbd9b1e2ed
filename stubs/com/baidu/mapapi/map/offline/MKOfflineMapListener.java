// Stand-in for the Baidu map SDK's offline-map listener: download events by type and state.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {

    void onGetOfflineMapState(int type, int state);
}
