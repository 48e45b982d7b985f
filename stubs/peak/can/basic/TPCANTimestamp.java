/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): the receive time of a frame, in ms since the channel was initialized.
 */
package peak.can.basic;

public class TPCANTimestamp {

    private long millis;

    public long getMillis() {
        return millis;
    }

    void setMillis(long millis) {
        this.millis = millis;
    }
}
