/*
 * One side of a comparison row: a drive name in display and canonical form, with location,
 * description and value. Static helpers build and split a "canonical||location" key used to match
 * rows.
 */
package com.peldenex.gui.tableHelpers;

public final class RowHalf {
	public String displayDriveName;
	public String canonicalDriveName;
	public String location;
	public String description;
	public String value;

	/**
	 * The name is trimmed, em and en dashes become hyphens, whitespace runs collapse to one space,
	 * and the result is uppercased; for example " Drive – a  1" becomes "DRIVE - A 1".
	 */
	private static String toCanonical(String s) {
		if (s == null) return "";
		return s.trim()
				.replace('—', '-')
				.replace('–', '-')
				.replaceAll("\\s+", " ")
				.toUpperCase();
	}

	public RowHalf(String driveName, String location, String description, String value) {
		this.displayDriveName = driveName == null ? "" : driveName.trim();
		this.canonicalDriveName = toCanonical(this.displayDriveName);
		this.location = location == null ? "" : location;
		this.description = description == null ? "" : description;
		this.value = value == null ? "" : value;
	}

	/**
	 * The round trip through fromKey holds only while canonicalDriveName contains no "||", because
	 * fromKey splits at each occurrence.
	 */
	public static String keyOf(String canonicalDriveName, String location) {
		return canonicalDriveName + "||" + location;
	}

	public static RowHalf fromKey(String key) {
		// With a limit of -1, trailing empty parts are kept, so "A||" splits into ["A", ""].
		String[] parts = key.split("\\|\\|", -1);
		String canonical = parts.length > 0 ? parts[0] : "";
		String loc = parts.length > 1 ? parts[1] : "";
		RowHalf rh = new RowHalf("", loc, "", "");
		// The canonical name is assigned after construction because the constructor would derive
		// it from the empty display name. The display name stays "".
		rh.canonicalDriveName = canonical;
		return rh;
	}
}
