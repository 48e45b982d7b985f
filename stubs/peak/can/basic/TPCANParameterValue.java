/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): setting values; the trace file flags are bits that may be combined.
 */
package peak.can.basic;

public enum TPCANParameterValue {
    PCAN_PARAMETER_OFF(0),
    PCAN_PARAMETER_ON(1),
    TRACE_FILE_SEGMENTED(0x01),
    TRACE_FILE_DATE(0x02),
    TRACE_FILE_TIME(0x04);

    private final int value;

    TPCANParameterValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
