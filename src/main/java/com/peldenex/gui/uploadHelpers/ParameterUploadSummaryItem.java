/*
 * Immutable record of one parameter's upload outcome: its status, drive, location and description,
 * the value before, the value requested, the value after, and notes. The constructor sets each
 * field once, and getters read them, for example to fill summary table columns.
 */
package com.peldenex.gui.uploadHelpers;

public class ParameterUploadSummaryItem {
    private final String status;
    private final String driveName;
    private final String location;
    private final String description;
    private final String originalValue;
    private final String requestedValue;
    private final String finalValue;
    private final String notes;

    /**
     * Arguments are stored as passed, nulls included. Because all eight are Strings, swapping
     * originalValue, requestedValue and finalValue still compiles.
     */
    public ParameterUploadSummaryItem( String status, String driveName, String location, String description, String originalValue, String requestedValue, String finalValue, String notes ) {
        this.status = status;
        this.driveName = driveName;
        this.location = location;
        this.description = description;
        this.originalValue = originalValue;
        this.requestedValue = requestedValue;
        this.finalValue = finalValue;
        this.notes = notes;
    }

    public String getStatus() { return status; }
    public String getDriveName() { return driveName; }
    public String getLocation() { return location; }
    public String getDescription() { return description; }
    public String getOriginalValue() { return originalValue; }
    public String getRequestedValue() { return requestedValue; }
    public String getFinalValue() { return finalValue; }
    public String getNotes() { return notes; }
}
