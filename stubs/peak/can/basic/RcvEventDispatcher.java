/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): holds the one receive event listener.
 */
package peak.can.basic;

public class RcvEventDispatcher {

    private static volatile IRcvEventProcessor listener;

    public static void setListener(IRcvEventProcessor listener) {
        RcvEventDispatcher.listener = listener;
    }

    static void dispatch(TPCANHandle handle) {
        IRcvEventProcessor current = listener;
        if (current != null) {
            current.processRcvEvent(handle);
        }
    }
}
