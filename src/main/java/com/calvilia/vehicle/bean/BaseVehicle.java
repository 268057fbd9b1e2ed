package com.calvilia.vehicle.bean;

import java.io.Serializable;

/**
 * The part a motorcade and a vehicle share in the mixed vehicle list. vehicleStatus 0 means a
 * motorcade row; vehicles set 1..4 in their init. Subclasses are filled by Gson, so no field here
 * may share a name with a field of a subclass.
 */
public class BaseVehicle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    protected String name;
    private int vehicleIcon;
    private int vehicleStatus = 0;

    public BaseVehicle() {
        super();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVehicleIcon() {
        return vehicleIcon;
    }

    public void setVehicleIcon(int vehicleIcon) {
        this.vehicleIcon = vehicleIcon;
    }

    public int getVehicleStatus() {
        return vehicleStatus;
    }

    public void setVehicleStatus(int vehicleStatus) {
        this.vehicleStatus = vehicleStatus;
    }
}
