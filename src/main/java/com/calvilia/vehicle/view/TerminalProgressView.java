/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.calvilia.vehicle.view;

public class TerminalProgressView {
}
