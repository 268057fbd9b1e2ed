package com.calvilia.vehicle.bean;

import java.io.Serializable;

/**
 * The corp group at the top of the group list, parsed from the "corp" object.
 */
public class Group implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String cname;//集团名称
    private long create_time;//创建时间，秒
    private int group_quantity;//车队数量
    private int car_quantity;//车辆数量

    public String getId() {
        return id;
    }

    public String getCname() {
        return cname;
    }

    /**
     * create_time is stored in seconds and returned in milliseconds, as Motorcade does.
     */
    public long getCreate_time() {
        return create_time * 1000;
    }

    public int getGroup_quantity() {
        return group_quantity;
    }

    public int getCar_quantity() {
        return car_quantity;
    }
}
