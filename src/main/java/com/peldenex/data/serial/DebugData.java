/*
 * Holds one row of debug samples as JavaFX properties: a sample number, up to twelve raw integer
 * readings, the real value derived from each reading, and that real value rounded to three
 * decimals for display. Each constructor takes the readings as text along with parallel
 * calibration arrays of scales, offsets and shift counts. It parses every reading, converts it
 * through iqToReal, then rounds the result through roundValue3DecimalPlaces, so conversion must
 * come before rounding. The constructor chosen fixes how many columns are filled, and fields past
 * that count stay null. Accessors then expose the properties, and getRealValueByIndex looks up the
 * unrounded reals by position.
 */
package com.peldenex.data.serial;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * Instances are filled once, at construction. Changing a rawValue property later does not update
 * its real or rounded counterpart, because the derived properties are independent
 * SimpleDoubleProperty objects with no binding to the raw ones.
 */
public class DebugData {

	// sample number
	public IntegerProperty sample;
	
	// raw values
	public IntegerProperty rawValue1;
	/**
	 * No constructor assigns raw fields past the count it receives. A row built from three
	 * readings leaves rawValue4 through rawValue12 null, so their property accessors return null.
	 */
	public IntegerProperty rawValue2;
	public IntegerProperty rawValue3;
	public IntegerProperty rawValue4;
	public IntegerProperty rawValue5;
	public IntegerProperty rawValue6;
	public IntegerProperty rawValue7;
	public IntegerProperty rawValue8;
	public IntegerProperty rawValue9;
	public IntegerProperty rawValue10;
	public IntegerProperty rawValue11;
	public IntegerProperty rawValue12;
	
	// real values
	public DoubleProperty realValue1;
	/**
	 * Each realValueN is the calibrated result of rawValueN, computed with entry N+1 of the scale,
	 * offset and shift arrays. So realValue1 uses index 2 and realValue12 uses index 13.
	 */
	public DoubleProperty realValue2;
	public DoubleProperty realValue3;
	public DoubleProperty realValue4;
	public DoubleProperty realValue5;
	public DoubleProperty realValue6;
	public DoubleProperty realValue7;
	public DoubleProperty realValue8;
	public DoubleProperty realValue9;
	public DoubleProperty realValue10;
	public DoubleProperty realValue11;
	public DoubleProperty realValue12;
	// real values rounded to 3 decimal places for display
	public DoubleProperty realViewedValue1;
	/**
	 * Each realViewedValueN is realValueN rounded half-up to three decimals, for example 3.14159
	 * becomes 3.142. It is a separate property, so the unrounded value stays available through
	 * getRealValueN.
	 */
	public DoubleProperty realViewedValue2;
	public DoubleProperty realViewedValue3;
	public DoubleProperty realViewedValue4;
	public DoubleProperty realViewedValue5;
	public DoubleProperty realViewedValue6;
	public DoubleProperty realViewedValue7;
	public DoubleProperty realViewedValue8;
	public DoubleProperty realViewedValue9;
	public DoubleProperty realViewedValue10;
	public DoubleProperty realViewedValue11;
	public DoubleProperty realViewedValue12;
	
	/**
	 * Holds the same array the caller passed, not a copy, so later changes to that array show
	 * through getColumnTitles. Every constructor except the no-argument one sets it.
	 */
	public String[] columnTitles;
	
	/**
	 * Leaves every field null. toString then prints null for each field, while getSample, the
	 * getRealValueN methods and getRealValueByIndex for indexes 1 to 12 throw NullPointerException
	 * until the public fields are assigned directly.
	 */
	public DebugData(){
		
	}
	
	/**
	 * Single-reading form. It parses sample and rawValue1 as base-10 integers and converts
	 * rawValue1 with calibration entry 2, so scales, offsets and shiftValues each need at least
	 * three elements or ArrayIndexOutOfBoundsException is thrown. Text such as 12.5, a blank or a
	 * null string makes Integer.parseInt throw NumberFormatException, and no object is produced.
	 */
	public DebugData(String sample, String rawValue1, String[] columnTitles, String[] scales, String[] offsets, String[] shiftValues) {
		this.columnTitles = columnTitles;
		// The sample number takes part in no conversion. It is only stored and shown, and it must
		// still parse as an int.
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		// The reading is parsed here for the stored property and again inside iqToReal, and both
		// parses must succeed. An out-of-range value such as 3000000000 fails at this line first.
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
	}
	
	/**
	 * Two-reading form. Reading k is paired with calibration entry k+1, so the arrays need at
	 * least four elements. No constructor reads entries 0 and 1 of these arrays.
	 */
	public DebugData(String sample, String rawValue1, String rawValue2, String[] columnTitles, String[] scales, String[] offsets, String[] shiftValues) {
		this.columnTitles = columnTitles;
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		this.rawValue2 = new SimpleIntegerProperty(Integer.parseInt(rawValue2));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		// Worked conversion: a rawValue2 of 2048 with shiftValues[3] of 11, scales[3] of 3.3 and
		// offsets[3] of 0.5 gives 2048 / 2048 * 3.3 + 0.5, about 3.8.
		this.realValue2 = new SimpleDoubleProperty(iqToReal(rawValue2, scales[3], offsets[3], shiftValues[3]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
		// Rounding reads realValue2 through the property assigned just above. Moving these lines
		// before the real-value block would pass a null property and throw NullPointerException.
		this.realViewedValue2 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue2));
	}
	
	/**
	 * Three-reading form. The arrays need at least five elements, and entries 2, 3 and 4 are used
	 * in that order.
	 */
	public DebugData(String sample, String rawValue1, String rawValue2, String rawValue3, String[] columnTitles, String[] scales, String[] offsets, String[] shiftValues) {
		this.columnTitles = columnTitles;
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		this.rawValue2 = new SimpleIntegerProperty(Integer.parseInt(rawValue2));
		this.rawValue3 = new SimpleIntegerProperty(Integer.parseInt(rawValue3));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		this.realValue2 = new SimpleDoubleProperty(iqToReal(rawValue2, scales[3], offsets[3], shiftValues[3]));
		// The same offset of one between reading and calibration position holds here: rawValue3
		// uses index 4 of every calibration array, so the three arrays must stay aligned position
		// by position.
		this.realValue3 = new SimpleDoubleProperty(iqToReal(rawValue3, scales[4], offsets[4], shiftValues[4]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
		this.realViewedValue2 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue2));
		this.realViewedValue3 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue3));
	}
	
	/**
	 * Four-reading form. The calibration arrays need at least six elements; longer arrays are
	 * accepted and their extra entries are ignored.
	 */
	public DebugData(String sample, String rawValue1, String rawValue2, String rawValue3, String rawValue4, String[] columnTitles, String[] scales, String[] offsets, String[] shiftValues) {
		this.columnTitles = columnTitles;
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		this.rawValue2 = new SimpleIntegerProperty(Integer.parseInt(rawValue2));
		this.rawValue3 = new SimpleIntegerProperty(Integer.parseInt(rawValue3));
		this.rawValue4 = new SimpleIntegerProperty(Integer.parseInt(rawValue4));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		this.realValue2 = new SimpleDoubleProperty(iqToReal(rawValue2, scales[3], offsets[3], shiftValues[3]));
		this.realValue3 = new SimpleDoubleProperty(iqToReal(rawValue3, scales[4], offsets[4], shiftValues[4]));
		// A shift of 0 gives a divisor of 1, so the reading is only scaled and offset. For
		// example, raw 100 with scale 0.5 and offset -10 gives 100 * 0.5 - 10 = 40.0.
		this.realValue4 = new SimpleDoubleProperty(iqToReal(rawValue4, scales[5], offsets[5], shiftValues[5]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
		this.realViewedValue2 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue2));
		this.realViewedValue3 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue3));
		this.realViewedValue4 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue4));
	}
	
	/**
	 * Five-reading form. The arrays need at least seven elements, and fields from rawValue6 onward
	 * stay null.
	 */
	public DebugData(String sample, String rawValue1, String rawValue2, String rawValue3, String rawValue4, String rawValue5, String[] columnTitles, String[] scales, String[] offsets, String[] shiftValues) {
		this.columnTitles = columnTitles;
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		this.rawValue2 = new SimpleIntegerProperty(Integer.parseInt(rawValue2));
		this.rawValue3 = new SimpleIntegerProperty(Integer.parseInt(rawValue3));
		this.rawValue4 = new SimpleIntegerProperty(Integer.parseInt(rawValue4));
		this.rawValue5 = new SimpleIntegerProperty(Integer.parseInt(rawValue5));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		this.realValue2 = new SimpleDoubleProperty(iqToReal(rawValue2, scales[3], offsets[3], shiftValues[3]));
		this.realValue3 = new SimpleDoubleProperty(iqToReal(rawValue3, scales[4], offsets[4], shiftValues[4]));
		this.realValue4 = new SimpleDoubleProperty(iqToReal(rawValue4, scales[5], offsets[5], shiftValues[5]));
		// Scale and offset go through Double.parseDouble, so they may be decimal or exponent text
		// such as 1e-3. The shift must be an integer string.
		this.realValue5 = new SimpleDoubleProperty(iqToReal(rawValue5, scales[6], offsets[6], shiftValues[6]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
		this.realViewedValue2 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue2));
		this.realViewedValue3 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue3));
		this.realViewedValue4 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue4));
		this.realViewedValue5 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue5));
	}
	
	/**
	 * Six-reading form. The arrays need at least eight elements.
	 */
	public DebugData(String sample, String rawValue1, String rawValue2, String rawValue3, String rawValue4, String rawValue5, String rawValue6, String[] columnTitles, String[] scales, String[] offsets, String[] shiftValues) {
		this.columnTitles = columnTitles;
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		this.rawValue2 = new SimpleIntegerProperty(Integer.parseInt(rawValue2));
		this.rawValue3 = new SimpleIntegerProperty(Integer.parseInt(rawValue3));
		this.rawValue4 = new SimpleIntegerProperty(Integer.parseInt(rawValue4));
		this.rawValue5 = new SimpleIntegerProperty(Integer.parseInt(rawValue5));
		this.rawValue6 = new SimpleIntegerProperty(Integer.parseInt(rawValue6));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		this.realValue2 = new SimpleDoubleProperty(iqToReal(rawValue2, scales[3], offsets[3], shiftValues[3]));
		this.realValue3 = new SimpleDoubleProperty(iqToReal(rawValue3, scales[4], offsets[4], shiftValues[4]));
		this.realValue4 = new SimpleDoubleProperty(iqToReal(rawValue4, scales[5], offsets[5], shiftValues[5]));
		this.realValue5 = new SimpleDoubleProperty(iqToReal(rawValue5, scales[6], offsets[6], shiftValues[6]));
		// A negative shift makes the divisor a fraction. Shift -2 gives 0.25, so raw 10 with scale
		// 1 and offset 0 becomes 10 / 0.25 = 40.0.
		this.realValue6 = new SimpleDoubleProperty(iqToReal(rawValue6, scales[7], offsets[7], shiftValues[7]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
		this.realViewedValue2 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue2));
		this.realViewedValue3 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue3));
		this.realViewedValue4 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue4));
		this.realViewedValue5 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue5));
		this.realViewedValue6 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue6));
	}
	
	/**
	 * Seven-reading form. The arrays need at least nine elements.
	 */
	public DebugData(String sample, String rawValue1, String rawValue2, String rawValue3, String rawValue4, String rawValue5, String rawValue6, String rawValue7, String[] columnTitles, String[] scales, String[] offsets, String[] shiftValues) {
		this.columnTitles = columnTitles;
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		this.rawValue2 = new SimpleIntegerProperty(Integer.parseInt(rawValue2));
		this.rawValue3 = new SimpleIntegerProperty(Integer.parseInt(rawValue3));
		this.rawValue4 = new SimpleIntegerProperty(Integer.parseInt(rawValue4));
		this.rawValue5 = new SimpleIntegerProperty(Integer.parseInt(rawValue5));
		this.rawValue6 = new SimpleIntegerProperty(Integer.parseInt(rawValue6));
		this.rawValue7 = new SimpleIntegerProperty(Integer.parseInt(rawValue7));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		this.realValue2 = new SimpleDoubleProperty(iqToReal(rawValue2, scales[3], offsets[3], shiftValues[3]));
		this.realValue3 = new SimpleDoubleProperty(iqToReal(rawValue3, scales[4], offsets[4], shiftValues[4]));
		this.realValue4 = new SimpleDoubleProperty(iqToReal(rawValue4, scales[5], offsets[5], shiftValues[5]));
		this.realValue5 = new SimpleDoubleProperty(iqToReal(rawValue5, scales[6], offsets[6], shiftValues[6]));
		this.realValue6 = new SimpleDoubleProperty(iqToReal(rawValue6, scales[7], offsets[7], shiftValues[7]));
		// If a conversion produces NaN or an infinite value, for instance from a scale string of
		// NaN, the rounding step below throws NumberFormatException from BigDecimal.valueOf, and
		// the whole row fails.
		this.realValue7 = new SimpleDoubleProperty(iqToReal(rawValue7, scales[8], offsets[8], shiftValues[8]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
		this.realViewedValue2 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue2));
		this.realViewedValue3 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue3));
		this.realViewedValue4 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue4));
		this.realViewedValue5 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue5));
		this.realViewedValue6 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue6));
		this.realViewedValue7 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue7));
	}
	
	/**
	 * Eight-reading form. The arrays need at least ten elements.
	 */
	public DebugData(String sample, String rawValue1, String rawValue2, String rawValue3, String rawValue4, 
			String rawValue5, String rawValue6, String rawValue7, String rawValue8, String[] columnTitles, 
			String[] scales, String[] offsets, String[] shiftValues) {
		// Every constructor follows the same three phases: parse the raw values, convert them,
		// then round. The forms differ only in how many columns they touch.
		this.columnTitles = columnTitles;
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		this.rawValue2 = new SimpleIntegerProperty(Integer.parseInt(rawValue2));
		this.rawValue3 = new SimpleIntegerProperty(Integer.parseInt(rawValue3));
		this.rawValue4 = new SimpleIntegerProperty(Integer.parseInt(rawValue4));
		this.rawValue5 = new SimpleIntegerProperty(Integer.parseInt(rawValue5));
		this.rawValue6 = new SimpleIntegerProperty(Integer.parseInt(rawValue6));
		this.rawValue7 = new SimpleIntegerProperty(Integer.parseInt(rawValue7));
		this.rawValue8 = new SimpleIntegerProperty(Integer.parseInt(rawValue8));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		this.realValue2 = new SimpleDoubleProperty(iqToReal(rawValue2, scales[3], offsets[3], shiftValues[3]));
		this.realValue3 = new SimpleDoubleProperty(iqToReal(rawValue3, scales[4], offsets[4], shiftValues[4]));
		this.realValue4 = new SimpleDoubleProperty(iqToReal(rawValue4, scales[5], offsets[5], shiftValues[5]));
		this.realValue5 = new SimpleDoubleProperty(iqToReal(rawValue5, scales[6], offsets[6], shiftValues[6]));
		this.realValue6 = new SimpleDoubleProperty(iqToReal(rawValue6, scales[7], offsets[7], shiftValues[7]));
		this.realValue7 = new SimpleDoubleProperty(iqToReal(rawValue7, scales[8], offsets[8], shiftValues[8]));
		this.realValue8 = new SimpleDoubleProperty(iqToReal(rawValue8, scales[9], offsets[9], shiftValues[9]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
		this.realViewedValue2 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue2));
		this.realViewedValue3 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue3));
		this.realViewedValue4 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue4));
		this.realViewedValue5 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue5));
		this.realViewedValue6 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue6));
		this.realViewedValue7 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue7));
		this.realViewedValue8 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue8));
	}
	
	/**
	 * Nine-reading form. The arrays need at least eleven elements, and the last one read is index
	 * 10.
	 */
	public DebugData(String sample, String rawValue1, String rawValue2, String rawValue3, String rawValue4, 
			String rawValue5, String rawValue6, String rawValue7, String rawValue8, String rawValue9,
			String[] columnTitles, String[] scales, String[] offsets, String[] shiftValues) {
		this.columnTitles = columnTitles;
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		this.rawValue2 = new SimpleIntegerProperty(Integer.parseInt(rawValue2));
		this.rawValue3 = new SimpleIntegerProperty(Integer.parseInt(rawValue3));
		this.rawValue4 = new SimpleIntegerProperty(Integer.parseInt(rawValue4));
		this.rawValue5 = new SimpleIntegerProperty(Integer.parseInt(rawValue5));
		this.rawValue6 = new SimpleIntegerProperty(Integer.parseInt(rawValue6));
		this.rawValue7 = new SimpleIntegerProperty(Integer.parseInt(rawValue7));
		this.rawValue8 = new SimpleIntegerProperty(Integer.parseInt(rawValue8));
		this.rawValue9 = new SimpleIntegerProperty(Integer.parseInt(rawValue9));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		this.realValue2 = new SimpleDoubleProperty(iqToReal(rawValue2, scales[3], offsets[3], shiftValues[3]));
		this.realValue3 = new SimpleDoubleProperty(iqToReal(rawValue3, scales[4], offsets[4], shiftValues[4]));
		this.realValue4 = new SimpleDoubleProperty(iqToReal(rawValue4, scales[5], offsets[5], shiftValues[5]));
		this.realValue5 = new SimpleDoubleProperty(iqToReal(rawValue5, scales[6], offsets[6], shiftValues[6]));
		this.realValue6 = new SimpleDoubleProperty(iqToReal(rawValue6, scales[7], offsets[7], shiftValues[7]));
		this.realValue7 = new SimpleDoubleProperty(iqToReal(rawValue7, scales[8], offsets[8], shiftValues[8]));
		this.realValue8 = new SimpleDoubleProperty(iqToReal(rawValue8, scales[9], offsets[9], shiftValues[9]));
		this.realValue9 = new SimpleDoubleProperty(iqToReal(rawValue9, scales[10], offsets[10], shiftValues[10]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
		this.realViewedValue2 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue2));
		this.realViewedValue3 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue3));
		this.realViewedValue4 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue4));
		this.realViewedValue5 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue5));
		this.realViewedValue6 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue6));
		this.realViewedValue7 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue7));
		this.realViewedValue8 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue8));
		this.realViewedValue9 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue9));
	}
	
	/**
	 * Ten-reading form. The arrays need at least twelve elements.
	 */
	public DebugData(String sample, String rawValue1, String rawValue2, String rawValue3, String rawValue4, 
			String rawValue5, String rawValue6, String rawValue7, String rawValue8, String rawValue9,
			String rawValue10, String[] columnTitles, String[] scales, String[] offsets, String[] shiftValues) {
		this.columnTitles = columnTitles;
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		this.rawValue2 = new SimpleIntegerProperty(Integer.parseInt(rawValue2));
		this.rawValue3 = new SimpleIntegerProperty(Integer.parseInt(rawValue3));
		this.rawValue4 = new SimpleIntegerProperty(Integer.parseInt(rawValue4));
		this.rawValue5 = new SimpleIntegerProperty(Integer.parseInt(rawValue5));
		this.rawValue6 = new SimpleIntegerProperty(Integer.parseInt(rawValue6));
		this.rawValue7 = new SimpleIntegerProperty(Integer.parseInt(rawValue7));
		this.rawValue8 = new SimpleIntegerProperty(Integer.parseInt(rawValue8));
		this.rawValue9 = new SimpleIntegerProperty(Integer.parseInt(rawValue9));
		this.rawValue10 = new SimpleIntegerProperty(Integer.parseInt(rawValue10));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		this.realValue2 = new SimpleDoubleProperty(iqToReal(rawValue2, scales[3], offsets[3], shiftValues[3]));
		this.realValue3 = new SimpleDoubleProperty(iqToReal(rawValue3, scales[4], offsets[4], shiftValues[4]));
		this.realValue4 = new SimpleDoubleProperty(iqToReal(rawValue4, scales[5], offsets[5], shiftValues[5]));
		this.realValue5 = new SimpleDoubleProperty(iqToReal(rawValue5, scales[6], offsets[6], shiftValues[6]));
		this.realValue6 = new SimpleDoubleProperty(iqToReal(rawValue6, scales[7], offsets[7], shiftValues[7]));
		this.realValue7 = new SimpleDoubleProperty(iqToReal(rawValue7, scales[8], offsets[8], shiftValues[8]));
		this.realValue8 = new SimpleDoubleProperty(iqToReal(rawValue8, scales[9], offsets[9], shiftValues[9]));
		this.realValue9 = new SimpleDoubleProperty(iqToReal(rawValue9, scales[10], offsets[10], shiftValues[10]));
		this.realValue10 = new SimpleDoubleProperty(iqToReal(rawValue10, scales[11], offsets[11], shiftValues[11]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
		this.realViewedValue2 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue2));
		this.realViewedValue3 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue3));
		this.realViewedValue4 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue4));
		this.realViewedValue5 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue5));
		this.realViewedValue6 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue6));
		this.realViewedValue7 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue7));
		this.realViewedValue8 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue8));
		this.realViewedValue9 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue9));
		this.realViewedValue10 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue10));
	}
	
	/**
	 * Eleven-reading form. The arrays need at least thirteen elements.
	 */
	public DebugData(String sample, String rawValue1, String rawValue2, String rawValue3, String rawValue4, 
			String rawValue5, String rawValue6, String rawValue7, String rawValue8, String rawValue9,
			String rawValue10, String rawValue11, String[] columnTitles, String[] scales, String[] offsets, String[] shiftValues) {
		this.columnTitles = columnTitles;
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		this.rawValue2 = new SimpleIntegerProperty(Integer.parseInt(rawValue2));
		this.rawValue3 = new SimpleIntegerProperty(Integer.parseInt(rawValue3));
		this.rawValue4 = new SimpleIntegerProperty(Integer.parseInt(rawValue4));
		this.rawValue5 = new SimpleIntegerProperty(Integer.parseInt(rawValue5));
		this.rawValue6 = new SimpleIntegerProperty(Integer.parseInt(rawValue6));
		this.rawValue7 = new SimpleIntegerProperty(Integer.parseInt(rawValue7));
		this.rawValue8 = new SimpleIntegerProperty(Integer.parseInt(rawValue8));
		this.rawValue9 = new SimpleIntegerProperty(Integer.parseInt(rawValue9));
		this.rawValue10 = new SimpleIntegerProperty(Integer.parseInt(rawValue10));
		this.rawValue11 = new SimpleIntegerProperty(Integer.parseInt(rawValue11));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		this.realValue2 = new SimpleDoubleProperty(iqToReal(rawValue2, scales[3], offsets[3], shiftValues[3]));
		this.realValue3 = new SimpleDoubleProperty(iqToReal(rawValue3, scales[4], offsets[4], shiftValues[4]));
		this.realValue4 = new SimpleDoubleProperty(iqToReal(rawValue4, scales[5], offsets[5], shiftValues[5]));
		this.realValue5 = new SimpleDoubleProperty(iqToReal(rawValue5, scales[6], offsets[6], shiftValues[6]));
		this.realValue6 = new SimpleDoubleProperty(iqToReal(rawValue6, scales[7], offsets[7], shiftValues[7]));
		this.realValue7 = new SimpleDoubleProperty(iqToReal(rawValue7, scales[8], offsets[8], shiftValues[8]));
		this.realValue8 = new SimpleDoubleProperty(iqToReal(rawValue8, scales[9], offsets[9], shiftValues[9]));
		this.realValue9 = new SimpleDoubleProperty(iqToReal(rawValue9, scales[10], offsets[10], shiftValues[10]));
		this.realValue10 = new SimpleDoubleProperty(iqToReal(rawValue10, scales[11], offsets[11], shiftValues[11]));
		this.realValue11 = new SimpleDoubleProperty(iqToReal(rawValue11, scales[12], offsets[12], shiftValues[12]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
		this.realViewedValue2 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue2));
		this.realViewedValue3 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue3));
		this.realViewedValue4 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue4));
		this.realViewedValue5 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue5));
		this.realViewedValue6 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue6));
		this.realViewedValue7 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue7));
		this.realViewedValue8 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue8));
		this.realViewedValue9 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue9));
		this.realViewedValue10 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue10));
		this.realViewedValue11 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue11));
	}
	
	/**
	 * Twelve-reading form, which fills every field. The arrays need at least fourteen elements,
	 * with indexes 2 through 13 feeding realValue1 through realValue12. A thirteenth reading would
	 * need new fields, accessors, a toString entry and a branch in getRealValueByIndex.
	 */
	public DebugData(String sample, String rawValue1, String rawValue2, String rawValue3, String rawValue4, 
			String rawValue5, String rawValue6, String rawValue7, String rawValue8, String rawValue9,
			String rawValue10, String rawValue11, String rawValue12, String[] columnTitles, String[] scales, String[] offsets, String[] shiftValues) {
		this.columnTitles = columnTitles;
		this.sample = new SimpleIntegerProperty(Integer.parseInt(sample));
		this.rawValue1 = new SimpleIntegerProperty(Integer.parseInt(rawValue1));
		this.rawValue2 = new SimpleIntegerProperty(Integer.parseInt(rawValue2));
		this.rawValue3 = new SimpleIntegerProperty(Integer.parseInt(rawValue3));
		this.rawValue4 = new SimpleIntegerProperty(Integer.parseInt(rawValue4));
		this.rawValue5 = new SimpleIntegerProperty(Integer.parseInt(rawValue5));
		this.rawValue6 = new SimpleIntegerProperty(Integer.parseInt(rawValue6));
		this.rawValue7 = new SimpleIntegerProperty(Integer.parseInt(rawValue7));
		this.rawValue8 = new SimpleIntegerProperty(Integer.parseInt(rawValue8));
		this.rawValue9 = new SimpleIntegerProperty(Integer.parseInt(rawValue9));
		this.rawValue10 = new SimpleIntegerProperty(Integer.parseInt(rawValue10));
		this.rawValue11 = new SimpleIntegerProperty(Integer.parseInt(rawValue11));
		this.rawValue12 = new SimpleIntegerProperty(Integer.parseInt(rawValue12));
		// setting real values
		this.realValue1 = new SimpleDoubleProperty(iqToReal(rawValue1, scales[2], offsets[2], shiftValues[2]));
		this.realValue2 = new SimpleDoubleProperty(iqToReal(rawValue2, scales[3], offsets[3], shiftValues[3]));
		this.realValue3 = new SimpleDoubleProperty(iqToReal(rawValue3, scales[4], offsets[4], shiftValues[4]));
		this.realValue4 = new SimpleDoubleProperty(iqToReal(rawValue4, scales[5], offsets[5], shiftValues[5]));
		this.realValue5 = new SimpleDoubleProperty(iqToReal(rawValue5, scales[6], offsets[6], shiftValues[6]));
		this.realValue6 = new SimpleDoubleProperty(iqToReal(rawValue6, scales[7], offsets[7], shiftValues[7]));
		this.realValue7 = new SimpleDoubleProperty(iqToReal(rawValue7, scales[8], offsets[8], shiftValues[8]));
		this.realValue8 = new SimpleDoubleProperty(iqToReal(rawValue8, scales[9], offsets[9], shiftValues[9]));
		this.realValue9 = new SimpleDoubleProperty(iqToReal(rawValue9, scales[10], offsets[10], shiftValues[10]));
		this.realValue10 = new SimpleDoubleProperty(iqToReal(rawValue10, scales[11], offsets[11], shiftValues[11]));
		this.realValue11 = new SimpleDoubleProperty(iqToReal(rawValue11, scales[12], offsets[12], shiftValues[12]));
		// Index 13 is the highest calibration entry any constructor reads.
		this.realValue12 = new SimpleDoubleProperty(iqToReal(rawValue12, scales[13], offsets[13], shiftValues[13]));
		// setting real values viewed
		this.realViewedValue1 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue1));
		this.realViewedValue2 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue2));
		this.realViewedValue3 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue3));
		this.realViewedValue4 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue4));
		this.realViewedValue5 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue5));
		this.realViewedValue6 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue6));
		this.realViewedValue7 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue7));
		this.realViewedValue8 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue8));
		this.realViewedValue9 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue9));
		this.realViewedValue10 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue10));
		this.realViewedValue11 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue11));
		this.realViewedValue12 = new SimpleDoubleProperty(roundValue3DecimalPlaces(realValue12));
	}
	
	/**
	 * Unboxes the property value and boxes it again as an Integer. Throws NullPointerException for
	 * a row built with the no-argument constructor, since sample is then null.
	 */
	public Integer getSample() {
		return sample.get();
	}

	/**
	 * Returns the live property itself, so a caller that sets it changes this row. The sample
	 * number is the only value offered both as a getter and as a property accessor.
	 */
	public IntegerProperty sampleProperty() {
		return sample;
	}

	/**
	 * The rawValueNProperty accessors return the stored property, or null when the constructor
	 * took fewer readings than N. They follow the JavaFX nameProperty naming pattern.
	 */
	public IntegerProperty rawValue1Property() {
		return rawValue1;
	}

	public IntegerProperty rawValue2Property() {
		return rawValue2;
	}

	public IntegerProperty rawValue3Property() {
		return rawValue3;
	}

	public IntegerProperty rawValue4Property() {
		return rawValue4;
	}

	public IntegerProperty rawValue5Property() {
		return rawValue5;
	}

	public IntegerProperty rawValue6Property() {
		return rawValue6;
	}

	public IntegerProperty rawValue7Property() {
		return rawValue7;
	}
	
	public IntegerProperty rawValue8Property() {
		return rawValue8;
	}
	
	public IntegerProperty rawValue9Property() {
		return rawValue9;
	}
	
	public IntegerProperty rawValue10Property() {
		return rawValue10;
	}
	
	public IntegerProperty rawValue11Property() {
		return rawValue11;
	}

	/**
	 * Non-null only for rows built with the twelve-reading constructor.
	 */
	public IntegerProperty rawValue12Property() {
		return rawValue12;
	}
	
	/**
	 * The getRealValueN methods return the unrounded calibrated value. Unlike the property
	 * accessors, they throw NullPointerException instead of returning null when that column was
	 * not filled.
	 */
	public Double getRealValue1() {
		return realValue1.get();
	}
	
	public Double getRealValue2() {
		return realValue2.get();
	}

	public Double getRealValue3() {
		return realValue3.get();
	}

	public Double getRealValue4() {
		return realValue4.get();
	}
	
	public Double getRealValue5() {
		return realValue5.get();
	}

	public Double getRealValue6() {
		return realValue6.get();
	}
	
	public Double getRealValue7() {
		return realValue7.get();
	}
	
	public Double getRealValue8() {
		return realValue8.get();
	}
	
	public Double getRealValue9() {
		return realValue9.get();
	}
	
	public Double getRealValue10() {
		return realValue10.get();
	}
	
	public Double getRealValue11() {
		return realValue11.get();
	}
	
	public Double getRealValue12() {
		return realValue12.get();
	}
	
	/**
	 * The realViewedValueN accessors expose the three-decimal values. No accessor exposes
	 * realValueN as a property, and none offers a plain getter for the rounded values.
	 */
	public DoubleProperty realViewedValue1Property() {
		return realViewedValue1;
	}
	
	public DoubleProperty realViewedValue2Property() {
		return realViewedValue2;
	}
	
	public DoubleProperty realViewedValue3Property() {
		return realViewedValue3;
	}
	
	public DoubleProperty realViewedValue4Property() {
		return realViewedValue4;
	}
	
	public DoubleProperty realViewedValue5Property() {
		return realViewedValue5;
	}
	
	public DoubleProperty realViewedValue6Property() {
		return realViewedValue6;
	}
	
	public DoubleProperty realViewedValue7Property() {
		return realViewedValue7;
	}
	
	public DoubleProperty realViewedValue8Property() {
		return realViewedValue8;
	}
	
	public DoubleProperty realViewedValue9Property() {
		return realViewedValue9;
	}
	
	public DoubleProperty realViewedValue10Property() {
		return realViewedValue10;
	}
	
	public DoubleProperty realViewedValue11Property() {
		return realViewedValue11;
	}
	
	public DoubleProperty realViewedValue12Property() {
		return realViewedValue12;
	}
	
	/**
	 * Returns the stored array itself, or null for a row built with the no-argument constructor.
	 */
	public String[] getColumnTitles(){
		return columnTitles;
	}

	/**
	 * Renders three blocks separated by dashed lines: the sample plus all twelve raw properties,
	 * then the twelve real properties, then the sample again with the twelve rounded properties.
	 * Each slot uses the property's own toString, and unset fields print as null, so a
	 * three-reading row shows nine nulls in each block.
	 */
	@Override
	public String toString() {
		return 
				sample+" "+rawValue1+" "+rawValue2+" "+rawValue3+" "+rawValue4+" "+rawValue5+" "+rawValue6+" "+rawValue7+" "+rawValue8+" "+rawValue9+" "+rawValue10+" "+rawValue11+" "+rawValue12+" \n-------------------------\n"+
				realValue1+" "+realValue2+" "+realValue3+" "+realValue4+" "+realValue5+" "+realValue6+" "+realValue7+" "+realValue8+" "+realValue9+" "+realValue10+" "+realValue11+" "+realValue12+" \n------------------------->\n"+
				sample+" "+realViewedValue1+" "+realViewedValue2+" "+realViewedValue3+" "+realViewedValue4+" "+realViewedValue5+" "+realViewedValue6+" "+realViewedValue7+" "+realViewedValue8+" "+realViewedValue9+" "+realViewedValue10+" "+realViewedValue11+" "+realViewedValue12+" \n------------------------->>>\n";
	}
	
	
	// PRIVATE
	// converts a fixed-point raw value: raw / 2^shift * scale + offset
	private double iqToReal(String rawValue, String scale, String offset, String shiftValue){
		// Parsed as an int and widened to double, so the division below is floating-point. With
		// integer division, 3 / 2 would give 1 instead of 1.5.
		double raw = Integer.parseInt(rawValue);
		int shift = Integer.parseInt(shiftValue);
		// Math.pow gives 2048 for a shift of 11 and 0.5 for -1. A shift of 1024 or more gives
		// infinity, so the quotient becomes 0 and only the offset remains. A shift such as -1100
		// gives 0, making the quotient infinite or NaN, which the later rounding step rejects.
		double shiftDivisor = Math.pow(2, shift);
		double scaleFactor = Double.parseDouble(scale);
		double offsetAmount = Double.parseDouble(offset);
		
		// Evaluates left to right as ((raw / divisor) * scale) + offset. For example, raw -512
		// with shift 9, scale 2 and offset 1 gives -1 * 2 + 1 = -1.0.
		return raw / shiftDivisor*scaleFactor+offsetAmount;
	}
	
	/**
	 * BigDecimal.valueOf starts from the double's shortest decimal text, so a value printed as
	 * 1.0005 rounds to 1.001 regardless of the exact binary value behind it. HALF_UP rounds ties
	 * away from zero, so -2.0005 becomes -2.001 and 2.0004 becomes 2.0. The result goes back
	 * through doubleValue, so the stored value is the nearest double to the three-decimal figure.
	 */
	private Double roundValue3DecimalPlaces(DoubleProperty p) {
	    BigDecimal bd = BigDecimal.valueOf(p.get());
	    bd = bd.setScale(3, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}

	/**
	 * Maps positions 1 to 12 onto realValue1 to realValue12 and returns the unrounded value. Any
	 * other index, such as 0, -1 or 13, matches no branch and returns the 0.0 default, which is
	 * indistinguishable from a reading that converts to exactly 0.0.
	 */
	public Double getRealValueByIndex(int rawValueIndex) {
		Double result = 0.0;
		
		// Positions count from 1, matching the field numbering rather than array indexing. An
		// index from 1 to 12 whose column the constructor did not fill throws
		// NullPointerException, because getValue is called on a null field.
		if (rawValueIndex==1){
			result = realValue1.getValue();
		}else if(rawValueIndex==2){
			result = realValue2.getValue();
		}else if(rawValueIndex==3){
			result = realValue3.getValue();
		}else if(rawValueIndex==4){
			result = realValue4.getValue();
		}else if(rawValueIndex==5){
			result = realValue5.getValue();
		}else if(rawValueIndex==6){
			result = realValue6.getValue();
		}else if(rawValueIndex==7){
			result = realValue7.getValue();
		}else if(rawValueIndex==8){
			result = realValue8.getValue();
		}else if(rawValueIndex==9){
			result = realValue9.getValue();
		}else if(rawValueIndex==10){
			result = realValue10.getValue();
		}else if(rawValueIndex==11){
			result = realValue11.getValue();
		}else if(rawValueIndex==12){
			result = realValue12.getValue();
		}
		
		// The result is a boxed Double that is never null when this line is reached. An unmatched
		// index yields 0.0.
		return result;
	}

}
