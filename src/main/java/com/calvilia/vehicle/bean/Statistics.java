/*
 * Summary item for one device-state count: itemName is a key such as "offline" or "low_power",
 * current is the count and fluctuate its change, and the key selects both a display name and a
 * fixed slot from top to bottom.
 */
package com.calvilia.vehicle.bean;

public class Statistics {

    private String itemName;
    public int current;
    public int fluctuate;

    public Statistics() {
    }

    public Statistics(String itemName, int current, int fluctuate) {
        this.itemName = itemName;
        this.current = current;
        this.fluctuate = fluctuate;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * Only four keys are recognized; a null or unknown itemName gives the empty string.
     */
    public String getStatisticsName() {

        String name = "";
        if (itemName != null) {
            switch (itemName) {
                case "offline":
                    name = "离线设备";
                    break;
                case "connect_off":
                    name = "设备拔出";
                    break;
                case "low_power":
                    name = "低电状态";
                    break;
                case "abnormal_mode":
                    name = "紧急模式";
                    break;
            }
        }
        return name;
    }

    // 代表从上到下位置
    public int getPosition() {

        // Slots run 1 to 4 in key order; a null or unknown key also gets 1, the same slot as
        // "offline".
        int position = 1;
        if (itemName != null) {
            switch (itemName) {
                case "offline":
                    position = 1;
                    break;
                case "connect_off":
                    position = 2;
                    break;
                case "low_power":
                    position = 3;
                    break;
                case "abnormal_mode":
                    position = 4;
                    break;
            }
        }
        return position;
    }

    @Override
    public String toString() {
        // Returns the slot as text, so itemName "abnormal_mode" gives "4".
        return String.valueOf(getPosition());
    }
}
