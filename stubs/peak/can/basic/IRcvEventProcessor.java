/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): the receiver of receive events.
 */
package peak.can.basic;

public interface IRcvEventProcessor {
    void processRcvEvent(TPCANHandle handle);
}
