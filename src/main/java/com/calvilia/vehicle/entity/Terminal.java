/*
 * Serializable state of a tracking terminal: identifiers, activation and login times, signal
 * values, battery level, login and charge flags, and a nested Mode of string settings.
 * getWorkStatus derives a status text from login, pbat, type and charge_status on its first call
 * and caches it in workStatus.
 */
package com.calvilia.vehicle.entity;

import java.io.Serializable;

public class Terminal implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Empty string means not yet computed; once getWorkStatus fills it, later setter changes to
     * login, pbat or charge_status do not alter the cached text.
     */
    private String workStatus = "";
    private String tid;
    private String sn;
    private String activate_code;
    private String type;
    private long activate_time;
    private long login_time;

    /**
     * Mode is a non-static inner class, so each Mode instance holds a reference to its Terminal;
     * the full constructor leaves this field null.
     */
    private Mode mode;
    private int gsm;
    private int gps;
    private int pbat;//0~100的电量
    private int login;//0是未登录,1是已登录
    private int status;
    private int charge_status;//0:未充电 1:正在充电


    public Terminal() {
        super();
    }

    /**
     * hardware, work_mode and track_time are accepted by this constructor but not stored in any
     * field.
     */
    public Terminal(String tid, String sn, String activate_code, String type, int hardware, String work_mode, long activate_time, long login_time, int gsm, int gps, int pbat,
                    int login, int status, int charge_status, long track_time) {
        super();
        this.tid = tid;
        this.sn = sn;
        this.activate_code = activate_code;
        this.type = type;
        this.activate_time = activate_time;
        this.login_time = login_time;
        this.gsm = gsm;
        this.gps = gps;
        this.pbat = pbat;
        this.login = login;
        this.status = status;
        this.charge_status = charge_status;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getActivate_code() {
        return activate_code;
    }

    public void setActivate_code(String activate_code) {
        this.activate_code = activate_code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getActivate_time() {
        return activate_time;
    }

    public void setActivate_time(long activate_time) {
        this.activate_time = activate_time;
    }

    public long getLogin_time() {
        return login_time;
    }

    public void setLogin_time(long login_time) {
        this.login_time = login_time;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public int getGsm() {
        return gsm;
    }

    public void setGsm(int gsm) {
        this.gsm = gsm;
    }

    public int getGps() {
        return gps;
    }

    public void setGps(int gps) {
        this.gps = gps;
    }

    public int getPbat() {
        return pbat;
    }

    public void setPbat(int pbat) {
        this.pbat = pbat;
    }

    public int getLogin() {
        return login;
    }

    public void setLogin(int login) {
        this.login = login;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCharge_status() {
        return charge_status;
    }

    public void setCharge_status(int charge_status) {
        this.charge_status = charge_status;
    }

    /**
     * Not logged in (login <= 0): pbat up to 5 gives "电量耗尽", above 5 "异常离线". Logged in: pbat under
     * 20 gives "电量低于20%"; otherwise a ZJ211 type is "工作正常" whatever its charge flag, and any other
     * type is "设备拔出" when charge_status is 0 and "工作正常" otherwise. Example: login 1, pbat 50, type
     * other, charge_status 0 gives "设备拔出"; pbat 19 gives "电量低于20%" first.
     */
    public String getWorkStatus() {
        if ("".equals(workStatus)) {
            if (login <= 0) {
                if (pbat <= 5) {
                    workStatus = "电量耗尽";
                } else {
                    workStatus = "异常离线";
                }
            } else {
                if (pbat < 20) {
                    workStatus = "电量低于20%";
                } else if ("ZJ211".equals(type)) {
                    workStatus = "工作正常";
                } else {
                    if (charge_status == 0) {
                        workStatus = "设备拔出";
                    } else {
                        workStatus = "工作正常";
                    }
                }
            }
        }

        return workStatus;
    }

    public boolean isZJ211() {
        return "ZJ211".equals(type);
    }

    /**
     * Its three settings start as empty strings rather than null.
     */
    public class Mode implements Serializable {
        private static final long serialVersionUID = 1L;
        private String terminal_mode = "";// 模式
        private String param_interval = "";
        private String gps_status = "";

        public String getTerminal_mode() {
            return terminal_mode;
        }

        public void setTerminal_mode(String terminal_mode) {
            this.terminal_mode = terminal_mode;
        }

        public String getParam_interval() {
            return param_interval;
        }

        public void setParam_interval(String param_interval) {
            this.param_interval = param_interval;
        }

        public String getGps_status() {
            return gps_status;
        }

        public void setGps_status(String gps_status) {
            this.gps_status = gps_status;
        }
    }


}
