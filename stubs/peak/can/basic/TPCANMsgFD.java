/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): a CAN FD frame; the virtual channel carries no FD frames.
 */
package peak.can.basic;

public class TPCANMsgFD {

    private int id;
    private final byte[] data = new byte[64];

    public int getID() {
        return id;
    }

    public byte[] getData() {
        return data;
    }
}
