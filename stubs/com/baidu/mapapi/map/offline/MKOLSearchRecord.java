// Stand-in for the Baidu map SDK's MKOLSearchRecord: a city (or a province with its cities) that
// offline maps exist for.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {

    public int cityID;
    public String cityName;
    /** Map data size in bytes. */
    public int size;
    /** The cities of a province; null for a city. */
    public ArrayList<MKOLSearchRecord> childCities;
}
