/*
 * Declares an empty result class that holds no fields and has no behaviour.
 */
package com.calvilia.vehicle.net.result;

public class GroupListResult {
}
