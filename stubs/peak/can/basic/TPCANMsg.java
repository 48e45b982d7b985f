/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): a classic CAN frame.
 */
package peak.can.basic;

public class TPCANMsg {

    private int id;
    private byte type;
    private byte length;
    private final byte[] data = new byte[8];

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public byte getType() {
        return type;
    }

    public void setType(TPCANMessageType type) {
        this.type = type.getValue();
    }

    void setType(byte type) {
        this.type = type;
    }

    public byte getLength() {
        return length;
    }

    public void setLength(byte length) {
        this.length = length;
    }

    /**
     * Always the 8-byte data array.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data, byte length) {
        System.arraycopy(data, 0, this.data, 0, Math.min(length, 8));
    }
}
