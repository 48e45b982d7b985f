/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): the channel settings the program changes.
 */
package peak.can.basic;

public enum TPCANParameter {
    PCAN_ALLOW_ERROR_FRAMES,
    PCAN_BUSOFF_AUTORESET,
    PCAN_RECEIVE_EVENT,
    PCAN_ALLOW_ECHO_FRAMES,
    PCAN_TRACE_LOCATION,
    PCAN_TRACE_CONFIGURE,
    PCAN_TRACE_SIZE,
    PCAN_TRACE_STATUS
}
