/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): the classic CAN bit rates.
 */
package peak.can.basic;

public enum TPCANBaudrate {
    PCAN_BAUD_500K(500_000),
    PCAN_BAUD_250K(250_000);

    private final int bitsPerSecond;

    TPCANBaudrate(int bitsPerSecond) {
        this.bitsPerSecond = bitsPerSecond;
    }

    public int getBitsPerSecond() {
        return bitsPerSecond;
    }
}
