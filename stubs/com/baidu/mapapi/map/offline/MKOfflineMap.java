// Stand-in for the Baidu map SDK's MKOfflineMap: a small built-in city list and the local download
// records, kept in memory for the whole process (as the SDK's store on disk outlives one instance).
// No map data is fetched: a started city advances a tenth every half second on the main looper,
// each step reported to the listener of the map that started it, until it is done. Pause, delete
// or destroy stop the steps; destroy leaves its unfinished downloads paused until the next start.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {

    /**
     * This is the only event type the stub defines or sends; the SDK also reports others, such as
     * TYPE_VER_UPDATE when newer map data exists.
     */
    public static final int TYPE_DOWNLOAD_UPDATE = 0;

    private static final int STATUS_DOWNLOADING = 1;
    private static final int STATUS_WAITING = 2;
    private static final int STATUS_PAUSED = 3;
    private static final int STATUS_FINISHED = 4;
    private static final long STEP_MILLIS = 500;

    private static final Map<Integer, MKOLUpdateElement> records = new LinkedHashMap<Integer, MKOLUpdateElement>();
    /** The map that downloads each started city. */
    private static final Map<Integer, MKOfflineMap> downloads = new LinkedHashMap<Integer, MKOfflineMap>();

    private MKOfflineMapListener listener;
    private Handler handler;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            ArrayList<Integer> stepped = new ArrayList<Integer>();
            boolean more = false;
            synchronized (records) {
                for (Map.Entry<Integer, MKOfflineMap> download : new ArrayList<Map.Entry<Integer, MKOfflineMap>>(downloads.entrySet())) {
                    if (download.getValue() != MKOfflineMap.this) {
                        continue;
                    }
                    MKOLUpdateElement element = records.get(download.getKey());
                    element.ratio = Math.min(100, element.ratio + 10);
                    element.status = element.ratio == 100 ? STATUS_FINISHED : STATUS_DOWNLOADING;
                    if (element.ratio == 100) {
                        downloads.remove(download.getKey());
                    } else {
                        more = true;
                    }
                    stepped.add(element.cityID);
                }
            }
            if (more) {
                handler.postDelayed(this, STEP_MILLIS);
            }
            for (int cityID : stepped) {
                if (listener != null) {
                    listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
                }
            }
        }
    };

    public MKOfflineMap() {
    }

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        return true;
    }

    public void destroy() {
        listener = null;
        if (handler != null) {
            handler.removeCallbacks(step);
        }
        synchronized (records) {
            for (Map.Entry<Integer, MKOfflineMap> download : new ArrayList<Map.Entry<Integer, MKOfflineMap>>(downloads.entrySet())) {
                if (download.getValue() == this) {
                    records.get(download.getKey()).status = STATUS_PAUSED;
                    downloads.remove(download.getKey());
                }
            }
        }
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

    /**
     * This list and the offline city list below are fixed, while the SDK returns the cities from
     * its own map data.
     */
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

    /** Adds the city to the local records, or resumes it, and downloads it from where it stands. */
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
                download(cityID);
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
            downloads.remove(cityID);
            return true;
        }
    }

    /** Downloads a flagged newer map again from the start. */
    public boolean update(int cityID) {
        synchronized (records) {
            MKOLUpdateElement element = records.get(cityID);
            // Nothing in this stub sets update to true, so this returns false unless a caller has
            // set the flag on a record it got back. The SDK sets the flag itself when newer map
            // data exists.
            if (element == null || !element.update) {
                return false;
            }
            element.update = false;
            element.ratio = 0;
            element.status = STATUS_WAITING;
            download(cityID);
            return true;
        }
    }

    public boolean remove(int cityID) {
        synchronized (records) {
            downloads.remove(cityID);
            return records.remove(cityID) != null;
        }
    }

    /** Called holding the records' lock: this map steps the city from now on. */
    private void download(int cityID) {
        downloads.put(cityID, this);
        if (handler != null) {
            handler.removeCallbacks(step);
            handler.postDelayed(step, STEP_MILLIS);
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
