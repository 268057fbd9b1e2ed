// Stand-in for the Baidu map SDK's MKOLUpdateElement: the local state of one city's offline map.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {

    public int cityID;
    public String cityName;
    /** Percent downloaded; 100 = done. */
    public int ratio;
    /** 1/2 downloading/waiting, 0/3 paused, 4 done. */
    public int status;
    /** A newer map is available. */
    public boolean update;
    /** Map data size in bytes. */
    public int size;
}
