// Stand-in for the Baidu map SDK's MKOfflineMap: a small built-in city list and the local download
// records, kept in memory for the whole process (as the SDK's store on disk outlives one instance).
// No network: a started download waits and never progresses, so no listener event is sent.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {

    public static final int TYPE_DOWNLOAD_UPDATE = 0;

    private static final int STATUS_WAITING = 2;
    private static final int STATUS_PAUSED = 3;

    private static final Map<Integer, MKOLUpdateElement> records = new LinkedHashMap<Integer, MKOLUpdateElement>();

    private MKOfflineMapListener listener;

    public MKOfflineMap() {
    }

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    public void destroy() {
        listener = null;
    }

    /** Null when no city has been downloaded or started. */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        synchronized (records) {
            return records.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(records.values());
        }
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        synchronized (records) {
            return records.get(cityID);
        }
    }

    public ArrayList<MKOLSearchRecord> getHotCityList() {
        ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
        list.add(city(131, "北京市", 87000000));
        list.add(city(289, "上海市", 73000000));
        list.add(city(257, "广州市", 61000000));
        list.add(city(340, "深圳市", 52000000));
        return list;
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
        list.add(city(1, "全国基础包", 10000000));
        list.add(city(131, "北京市", 87000000));
        list.add(city(289, "上海市", 73000000));
        list.add(province(7, "广东省", city(257, "广州市", 61000000), city(340, "深圳市", 52000000),
                city(138, "佛山市", 34000000)));
        list.add(province(15, "浙江省", city(179, "杭州市", 55000000), city(180, "宁波市", 33000000)));
        list.add(province(16, "江苏省", city(315, "南京市", 48000000), city(224, "苏州市", 45000000)));
        return list;
    }

    /** Cities and provinces whose name contains the given text; null for null or empty text. */
    public ArrayList<MKOLSearchRecord> searchCity(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        ArrayList<MKOLSearchRecord> found = new ArrayList<MKOLSearchRecord>();
        for (MKOLSearchRecord record : getOfflineCityList()) {
            if (record.cityName.contains(name)) {
                found.add(record);
            }
            if (record.childCities != null) {
                for (MKOLSearchRecord child : record.childCities) {
                    if (child.cityName.contains(name)) {
                        found.add(child);
                    }
                }
            }
        }
        return found;
    }

    /** Adds the city to the local records, or resumes it; it then waits for a network there is not. */
    public boolean start(int cityID) {
        synchronized (records) {
            MKOLUpdateElement element = records.get(cityID);
            if (element == null) {
                MKOLSearchRecord city = findCity(cityID);
                if (city == null) {
                    return false;
                }
                element = new MKOLUpdateElement();
                element.cityID = cityID;
                element.cityName = city.cityName;
                element.size = city.size;
                records.put(cityID, element);
            }
            if (element.ratio != 100) {
                element.status = STATUS_WAITING;
            }
            return true;
        }
    }

    public boolean pause(int cityID) {
        synchronized (records) {
            MKOLUpdateElement element = records.get(cityID);
            if (element == null || element.ratio == 100) {
                return false;
            }
            element.status = STATUS_PAUSED;
            return true;
        }
    }

    /** Downloads a flagged newer map again from the start. */
    public boolean update(int cityID) {
        synchronized (records) {
            MKOLUpdateElement element = records.get(cityID);
            if (element == null || !element.update) {
                return false;
            }
            element.update = false;
            element.ratio = 0;
            element.status = STATUS_WAITING;
            return true;
        }
    }

    public boolean remove(int cityID) {
        synchronized (records) {
            return records.remove(cityID) != null;
        }
    }

    private MKOLSearchRecord findCity(int cityID) {
        for (MKOLSearchRecord record : getOfflineCityList()) {
            if (record.childCities == null && record.cityID == cityID) {
                return record;
            }
            if (record.childCities != null) {
                for (MKOLSearchRecord child : record.childCities) {
                    if (child.cityID == cityID) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    private static MKOLSearchRecord city(int id, String name, int size) {
        MKOLSearchRecord record = new MKOLSearchRecord();
        record.cityID = id;
        record.cityName = name;
        record.size = size;
        return record;
    }

    private static MKOLSearchRecord province(int id, String name, MKOLSearchRecord... cities) {
        MKOLSearchRecord record = city(id, name, 0);
        record.childCities = new ArrayList<MKOLSearchRecord>();
        for (MKOLSearchRecord c : cities) {
            record.childCities.add(c);
            record.size += c.size;
        }
        return record;
    }
}
