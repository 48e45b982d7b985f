/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): the status codes the calls return.
 */
package peak.can.basic;

public enum TPCANStatus {
    PCAN_ERROR_OK("No error"),
    PCAN_ERROR_QRCVEMPTY("The receive queue is empty"),
    PCAN_ERROR_ILLHW("No adapter answers: no peer listens at the pcan.peer address"),
    PCAN_ERROR_INITIALIZE("The channel is not initialized, or already is"),
    PCAN_ERROR_ILLPARAMTYPE("The setting is not supported");

    private final String text;

    TPCANStatus(String text) {
        this.text = text;
    }

    String getText() {
        return text;
    }
}
