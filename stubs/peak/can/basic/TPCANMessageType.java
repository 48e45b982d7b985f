/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): frame type flags, one bit each.
 */
package peak.can.basic;

public enum TPCANMessageType {
    PCAN_MESSAGE_STANDARD((byte) 0x00),
    PCAN_MESSAGE_RTR((byte) 0x01),
    PCAN_MESSAGE_EXTENDED((byte) 0x02),
    PCAN_MESSAGE_FD((byte) 0x04),
    PCAN_MESSAGE_STATUS((byte) 0x08),
    PCAN_MESSAGE_ERRFRAME((byte) 0x10);

    private final byte value;

    TPCANMessageType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
