/*
 * Serializable BaseVehicle subtype for a fleet, adding its creation time and string counts of
 * sub-fleets and vehicles.
 */
package com.calvilia.vehicle.entity;

import com.calvilia.vehicle.bean.BaseVehicle;

import java.io.Serializable;

public class Motorcade extends BaseVehicle implements Serializable {
    private static final long serialVersionUID = 1L;

    private long create_time;// 车队创建时间
    private String group_quantity;// 车队的子车队数量
    private String car_quantity;// 车队下车的数量

    public long getCreate_time() {
        // Returns the stored value times 1000, e.g. 1500 becomes 1500000; passing that back to the
        // setter would scale it again.
        return create_time * 1000;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getGroup_quantity() {
        return group_quantity;
    }

    public void setGroup_quantity(String group_quantity) {
        this.group_quantity = group_quantity;
    }

    public String getCar_quantity() {
        return car_quantity;
    }

    public void setCar_quantity(String car_quantity) {
        this.car_quantity = car_quantity;
    }

    /**
     * Returns this object typed as BaseVehicle, so MotorcadePage.getList can mix fleets and
     * vehicles in one list.
     */
    public BaseVehicle getBaseVehicle() {
        return this;
    }
}
