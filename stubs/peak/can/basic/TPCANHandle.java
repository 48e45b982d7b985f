/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): the channel handles.
 */
package peak.can.basic;

public enum TPCANHandle {
    PCAN_USBBUS1
}
