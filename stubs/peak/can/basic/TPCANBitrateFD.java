/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): a CAN FD bit rate definition.
 */
package peak.can.basic;

public class TPCANBitrateFD {

    private final String value;

    public TPCANBitrateFD(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
