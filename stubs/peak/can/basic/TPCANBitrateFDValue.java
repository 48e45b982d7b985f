/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): the CAN FD bit rate strings.
 */
package peak.can.basic;

public enum TPCANBitrateFDValue {
    PCAN_BR_CLOCK("f_clock");

    private final String value;

    TPCANBitrateFDValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
