/*
 * Pairs each of 31 units with a numeric code from 0 to 30, matching its declaration order, and the
 * label text shown for it; NO_UNIT's label is a single space.
 */
package com.peldenex.data.enums;

/**
 * Enum class for units
 *
 *
 */

public enum UnitEnum {
    NO_UNIT(0, " "),
    HERTZ(1, "Hz"),
    REV_PER_MIN(2,"RPM"),
    PERCENT(3, "%"),
    VOLT_AC(4, "VAC"),
    VOLT_DC(5, "VDC"),
    AMP(6, "A"),
    SECOND(7, "Sec"),
    PPR(8, "PPR"),
    KILOWATT(9, "kW"),
    OHM(10, "Ohm"),
    MILLISECOND(11, "mS"),
    KILOHERTZ(12, "kHz"),
    POUND_SQUARE_INCH(13, "PSI"),
    MILE_PER_MIN(14, "MPM"),
    FEET_PER_MIN(15, "FPM"),
    HENRY(16, "H"),
    VOLT(17, "V"),
    /**
     * MS and MILLISECOND are separate codes, 18 and 11, whose labels differ only in case.
     */
    MS(18, "ms"),
    MINUTE(19, "min"),
    DEGREE(20, "deg"),
    WATT(21, "Watt"),
    MILLIHENRY(22, "mH"),
    KILOGRAM(23, "kg"),
    POUND(24, "lb"),
    TON(25, "ton"),
    CELSIUS(26, "°C"),
    KILOWATT_HOUR(27, "kWh"),
    PERCENT_S(28, "%//S"),
    AMP_HOUR(29, "Ah"),
    METER_HOUR(30, "m/hr");

    private final int unitValue;
    private final String unitString;

    UnitEnum(int unitValue, String unitString) {
        this.unitValue = unitValue;
        this.unitString = unitString;
    }

    public int getUnitValue() {
        return unitValue;
    }

    public String getUnitString() {
        return unitString;
    }
}
