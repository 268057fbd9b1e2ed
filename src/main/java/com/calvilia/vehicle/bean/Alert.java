/*
 * Holds one alert record and gives it a display title: getTitle returns a title set through
 * setTitle, or otherwise maps the numeric w_type to a fixed label through getWarningType. Remark
 * carries one extra value, stop_begin.
 */
package com.calvilia.vehicle.bean;

import java.io.Serializable;

public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;

    public String car_id;
    public String eid;
    public String address;
    public long timestamp;
    /**
     * Coordinates here are stored as long values, unlike the double coordinates of the other
     * location record in this package.
     */
    public long latitude;
    public long longitude;
    public long clatitude;
    public long clongitude;
    public Remark remark;
    public int w_type;
    public String w_content;
    public String name;
    public String dev_type;

    private String title;

    /**
     * A null title means no override, so setTitle(null) brings back the label derived from w_type.
     */
    public String getTitle() {
        if (title != null) {
            return title;
        } else {
            return getWarningType();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Codes 1 to 13 each map to one label, so w_type 10 returns the label in case 10; any other
     * code, including the default 0, yields the empty string.
     */
    private String getWarningType() {
        String result = "";
        switch (w_type) {
            case 1:
                result = "离线";
                break;
            case 2:
                result = "低电警告";
                break;
            case 3:
                result = "设备拔出";
                break;
            case 4:
                result = "紧急模式";
                break;
            case 5:
                result = "待进入紧急模式 ";
                break;
            case 6:
                result = "满电 ";
                break;
            case 7:
                result = "自检异常";
                break;
            case 8:
                result = "电瓶低电";
                break;
            case 9:
                result = "长时间停留";
                break;
            case 10:
                result = "超速";
                break;
            case 11:
                result = "光感设备拔除";
                break;
            case 12:
                result = "设备上线（设备登录）";
                break;
            case 13:
                result = "设备插电（与设备拔出相对）";
                break;
        }
        return result;
    }

    /**
     * Non-static inner class, so each Remark is bound to an enclosing Alert instance.
     */
    public class Remark implements Serializable {

        private static final long serialVersionUID = 1L;

        public long stop_begin;
    }
}
