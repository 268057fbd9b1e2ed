/*
 * One level of a fleet tree: sub-fleets and vehicles kept in maps keyed by string id, plus a link
 * to the parent level for walking back up. getList flattens both maps into one BaseVehicle list
 * for display.
 */
package com.calvilia.vehicle.entity;

import com.calvilia.vehicle.bean.BaseVehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MotorcadePage {

    private String id;
    private String name;
    private Map<String, Motorcade> motorcades = new HashMap<String, Motorcade>();// 车队集合
    private Map<String, Vehicle> vehicles = new HashMap<String, Vehicle>();// 车辆集合

    /**
     * Null at the top level; hasParent reports exactly that.
     */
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
     * Fleets always come before vehicles, but within each group the order follows HashMap
     * iteration, not insertion; two empty maps give an empty list.
     */
    public List<BaseVehicle> getList() {
        List<BaseVehicle> list = new ArrayList<BaseVehicle>();

        if (motorcades.size() > 0) {
            Iterator<Motorcade> iterator = motorcades.values().iterator();
            while (iterator.hasNext()) {
                Motorcade motorcade = iterator.next();
                list.add(motorcade.getBaseVehicle());
            }
        }

        if (vehicles.size() > 0) {
            Iterator<Vehicle> iterator = vehicles.values().iterator();
            while (iterator.hasNext()) {
                Vehicle vehicle = iterator.next();
                // init is called on every vehicle each time getList runs, before its BaseVehicle
                // view is taken.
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
