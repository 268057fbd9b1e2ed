package com.calvilia.vehicle.net.result;

/**
 * Reply type of ApiManager's update check. Nothing calls that method; the app's update check
 * reads a JsonObject instead.
 */
public class CheckUpdateResult {
}
