package com.peldenex.data.samcan2;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Object class that holds the error signals sent from the device over CAN bus.
 */
public class CanErrorSignal {

    private final StringProperty dir = new SimpleStringProperty();
    private final StringProperty seg0ToSeg4 = new SimpleStringProperty();
    private final StringProperty rxErr = new SimpleStringProperty();
    private final StringProperty txErr = new SimpleStringProperty();

    /**
     * Constructor for CanErrorSignal.
     * @param msgData - error signal information sent from CAN device.
     */
    public CanErrorSignal(byte[] msgData) {

        // The byte array needs at least 4 elements; shorter input throws
        // ArrayIndexOutOfBoundsException.
        this.parseErrorSignal(msgData);

    }

    /**
     * Parses the information from the error signal into the associated fields.
     * @param errorSignal - error signal information sent from CAN device.
     */
    public void parseErrorSignal(byte[] errorSignal) {

        // Masking with 0xFF reads each signed Java byte as an unsigned value 0-255, e.g. byte -1
        // becomes 255.
        int mask = 0xFF;

        // Byte 0 is the direction: 0 means transmission and 1 means reception. Other values are
        // shown as plain numbers.
        int dir = errorSignal[0] & mask;

        switch(dir) {

            case 0:
                this.dir.setValue("Transmission error");
                break;

            case 1:
                this.dir.setValue("Reception error");
                break;

            default:
                // The numeric fallback means an unexpected code still shows up in the table and
                // does not throw.
                this.dir.setValue(String.valueOf(dir));
                break;

        }

        // Byte 1 is the frame segment code. Codes without a case below fall through to their
        // decimal text.
        int segment = errorSignal[1] & mask;

        switch(segment) {

            case 2:
                this.seg0ToSeg4.setValue("ID.28 to ID.21");
                break;

            case 3:
                this.seg0ToSeg4.setValue("Start of frame");
                break;

            case 4:
                this.seg0ToSeg4.setValue("Bit SRTR");
                break;

            case 5:
                this.seg0ToSeg4.setValue("Bit IDE");
                break;

            case 6:
                this.seg0ToSeg4.setValue("ID.20 to ID.18");
                break;

            case 7:
                this.seg0ToSeg4.setValue("ID.17 to ID.13");
                break;

            case 8:
                this.seg0ToSeg4.setValue("CRC sequence");
                break;

            case 9:
                this.seg0ToSeg4.setValue("Reserved bit 0");
                break;

            case 10:
                this.seg0ToSeg4.setValue("Data field");
                break;

            case 11:
                this.seg0ToSeg4.setValue("Data length code");
                break;

            case 12:
                this.seg0ToSeg4.setValue("Bit RTR");
                break;

            case 13:
                this.seg0ToSeg4.setValue("Reserved Bit 1");
                break;

            case 14:
                this.seg0ToSeg4.setValue("ID.4 to ID.0");
                break;

            case 15:
                this.seg0ToSeg4.setValue("ID.12 to ID.5");
                break;

            case 17:
                this.seg0ToSeg4.setValue("Active error flag");
                break;

            case 18:
                this.seg0ToSeg4.setValue("Intermission");
                break;

            case 19:
                this.seg0ToSeg4.setValue("Tolerate dominant bits");
                break;

            case 22:
                this.seg0ToSeg4.setValue("Passive error flag");
                break;

            case 23:
                this.seg0ToSeg4.setValue("Error delimiter");
                break;

            case 24:
                this.seg0ToSeg4.setValue("CRC delimiter");
                break;

            case 25:
                this.seg0ToSeg4.setValue("Acknowledge slot");
                break;

            case 26:
                this.seg0ToSeg4.setValue("End of frame");
                break;

            case 27:
                this.seg0ToSeg4.setValue("Acknowledge limiter");
                break;

            case 28:
                this.seg0ToSeg4.setValue("Overload flag");
                break;

            default:
                this.seg0ToSeg4.setValue(String.valueOf(segment));
                break;

        }

        // Byte 2 is the RX error counter, shown as an unsigned decimal value from 0 to 255.
        int rxErr = errorSignal[2] & mask;
        this.rxErr.setValue(String.valueOf(rxErr));

        // Byte 3 is the TX error counter, shown the same way as the RX counter.
        int txErr = errorSignal[3] & mask;
        this.txErr.setValue(String.valueOf(txErr));

    }

    /**
     * Gets the direction of communication when the error signal is sent.
     * @return - returns the direction of communication when the error signal is sent.
     */
    public StringProperty dirProperty() {
        return dir;
    }

    /**
     * Gets the current CAN message segment when the error occurred
     * @return - returns the current CAN message segment when the error occurred.
     */
    public StringProperty seg0ToSeg4Property() {
        return seg0ToSeg4;
    }

    /**
     * Gets the CAN RX error counter.
     * @return - returns the CAN RX error counter.
     */
    public StringProperty rxErrProperty() {
        return rxErr;
    }

    /**
     *  Gets the CAN TX error counter.
     * @return - returns the CAN TX error counter.
     */
    public StringProperty txErrProperty() {
        return txErr;
    }

}
