/*
 * Fleet-group entry that extends BaseVehicle with a creation time and two quantity strings, and
 * hands itself back as a BaseVehicle for mixed lists.
 */
package com.calvilia.vehicle.bean;

import java.io.Serializable;

public class Motorcade extends BaseVehicle implements Serializable {

    private static final long serialVersionUID = 1L;

    private long create_time;

    private String group_quantity;
    private String car_quantity;

    /**
     * Returns the stored value times 1000 while the setter stores it unscaled, so
     * setCreateTime(1500) followed by this call gives 1500000.
     */
    public long getCreateTime() {
        return create_time * 1000;
    }

    public void setCreateTime(long create_time) {
        this.create_time = create_time;
    }

    public String getGroupQuantity() {
        return group_quantity;
    }

    public void setGroupQuantity(String group_quantity) {
        this.group_quantity = group_quantity;
    }

    public String getCarQuantity() {
        return car_quantity;
    }

    public void setCarQuantity(String car_quantity) {
        this.car_quantity = car_quantity;
    }

    public BaseVehicle getBaseVehicle() {
        return this;
    }
}
