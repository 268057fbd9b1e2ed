/*
 * Nearby WiFi access point: MAC, signal strength and an associated position.
 */
package com.calvilia.vehicle.bean;

public class WifiNearby {

	public String mac;
	public int rssi;
	public Vehicle.Position location;
}
