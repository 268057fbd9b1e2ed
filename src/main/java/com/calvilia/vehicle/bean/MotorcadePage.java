/*
 * One level of a group tree: a page holds child groups and vehicles in two maps keyed by string,
 * and links to the page above it through parent, so moving upward follows the parent chain until
 * hasParent returns false. getList flattens both maps into one list for display.
 */
package com.calvilia.vehicle.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MotorcadePage {

    private String id;
    private String name;

    private Map<String, Motorcade> motorcades = new HashMap<>();
    private Map<String, Vehicle> vehicles = new HashMap<>();

    private MotorcadePage parent;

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

    public Map<String, Motorcade> getMotorcades() {
        return motorcades;
    }

    public void setMotorcades(Map<String, Motorcade> motorcades) {
        this.motorcades = motorcades;
    }

    public Map<String, Vehicle> getVehicles() {
        return vehicles;
    }

    public void setVehicles(Map<String, Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    public MotorcadePage getParent() {
        return parent;
    }

    public void setParent(MotorcadePage parent) {
        this.parent = parent;
    }

    /**
     * Builds a new list on each call with groups first, then vehicles; the order within each part
     * follows HashMap iteration, which is unspecified. init() is called on each vehicle before it
     * is added, every time this runs.
     */
    public List<BaseVehicle> getList() {
        List<BaseVehicle> list = new ArrayList<>();
        if (motorcades.size() > 0) {
            for (Motorcade vehicle : motorcades.values()) {
                list.add(vehicle.getBaseVehicle());
            }
        }
        if (vehicles.size() > 0) {
            for (Vehicle vehicle : vehicles.values()) {
                vehicle.init();
                list.add(vehicle.getBaseVehicle());
            }
        }
        return list;
    }

    public boolean hasParent() {
        return parent != null;
    }
}
