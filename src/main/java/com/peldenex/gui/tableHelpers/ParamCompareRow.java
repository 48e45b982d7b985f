/*
 * Row model for comparing one parameter location across several drives. The location is fixed at
 * construction, and the description and value for each drive id sit in maps of string properties
 * that are created on first use.
 */
package com.peldenex.gui.tableHelpers;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class ParamCompareRow {
	private final StringProperty location = new SimpleStringProperty();
	private final Map<Integer, StringProperty> descByDrive = new HashMap<>();
	private final Map<Integer, StringProperty> valByDrive  = new HashMap<>();

	/**
	 * A null location is stored as "".
	 */
	public ParamCompareRow(String loc) { location.set(loc == null ? "" : loc); }

	public StringProperty locationProperty() { return location; }

	/**
	 * An existing property for the drive is reused, so cells already bound to it show the new
	 * text. desc and val are stored as given, null included.
	 */
	public void setForDrive(int driveId, String desc, String val) {
		descByDrive.computeIfAbsent(driveId, k -> new SimpleStringProperty()).set(desc);
		valByDrive.computeIfAbsent(driveId, k -> new SimpleStringProperty()).set(val);
	}

	/**
	 * Reading creates an empty property for a drive with no data and adds it to the map. A later
	 * setForDrive then updates that same property.
	 */
	public StringProperty getDescProperty(int driveId) {
		return descByDrive.computeIfAbsent(driveId, k -> new SimpleStringProperty(""));
	}

	public StringProperty getValueProperty(int driveId) {
		return valByDrive.computeIfAbsent(driveId, k -> new SimpleStringProperty(""));
	}
}
