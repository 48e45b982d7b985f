/*
 * Maps four access levels to integer values 0 to 3, in rising order of declaration, and to display
 * labels that need not match the constant names, for example PLANT_USER shows "Basic".
 */
package com.peldenex.data.enums;

/**
 * Enum class for access levels
 *
 *
 */

public enum AccessLevelEnum {
    MONITOR_ONLY(0, "Monitor Only"),
    PLANT_USER(1, "Basic"),
    ENGINEER(2,"Advanced"),
    FACTORY(3, "Factory");

    private final int accessLevelValue;
    private final String accessLevelString;

    AccessLevelEnum(int accessLevelValue, String accessLevelString) {
        this.accessLevelValue = accessLevelValue;
        this.accessLevelString = accessLevelString;
    }

    public int getAccessLevelValue() { return accessLevelValue;}

    public String getAccessLevelString() { return accessLevelString;}
}
