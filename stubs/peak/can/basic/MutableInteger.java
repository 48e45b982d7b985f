/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): an int the caller hands in as a setting value.
 */
package peak.can.basic;

public class MutableInteger {

    private final int value;

    public MutableInteger(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
