/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): the hardware types of non plug-and-play adapters.
 */
package peak.can.basic;

public enum TPCANType {
    PCAN_TYPE_NONE
}
