/*
 * Table row model that puts a parameter as it currently is on a drive beside its counterpart from
 * a CSV file. Each half is held as four JavaFX string properties for table columns to bind to.
 */
package com.peldenex.gui.tableHelpers;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class CurCsvRow {
	/**
	 * Each property starts as an empty string, so a missing half shows blank cells instead of
	 * null.
	 */
	private final StringProperty curDrive = new SimpleStringProperty("");
	private final StringProperty curLoc = new SimpleStringProperty("");
	private final StringProperty curDesc = new SimpleStringProperty("");
	private final StringProperty curVal = new SimpleStringProperty("");

	private final StringProperty csvDrive = new SimpleStringProperty("");
	private final StringProperty csvLoc = new SimpleStringProperty("");
	private final StringProperty csvDesc = new SimpleStringProperty("");
	private final StringProperty csvVal = new SimpleStringProperty("");

	/**
	 * Either half may be null, for example for a parameter found on only one side, and then that
	 * side's four cells stay "". RowHalf's constructor turns null text into "", so halves built
	 * through it never put null into these cells.
	 */
	public CurCsvRow(RowHalf cur, RowHalf csv) {
		if (cur != null) {
			curDrive.set(cur.displayDriveName);
			curLoc.set(cur.location);
			curDesc.set(cur.description);
			curVal.set(cur.value);
		}
		if (csv != null) {
			csvDrive.set(csv.displayDriveName);
			csvLoc.set(csv.location);
			csvDesc.set(csv.description);
			csvVal.set(csv.value);
		}
	}

	/**
	 * These accessors return the live property objects, so a binding or an editable column reads
	 * and changes this row directly.
	 */
	public StringProperty curDriveProperty() { return curDrive; }
	public StringProperty curLocProperty() { return curLoc; }
	public StringProperty curDescProperty() { return curDesc; }
	public StringProperty curValProperty() { return curVal; }

	public StringProperty csvDriveProperty() { return csvDrive; }
	public StringProperty csvLocProperty() { return csvLoc; }
	public StringProperty csvDescProperty() { return csvDesc; }
	public StringProperty csvValProperty() { return csvVal; }
}
