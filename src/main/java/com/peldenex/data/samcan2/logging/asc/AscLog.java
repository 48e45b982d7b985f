/*
 * Holds the fields of one parsed CAN log line. Values go in through the setters, and only the log
 * type, time stamp, CAN id and data bytes can be read back.
 */
package com.peldenex.data.samcan2.logging.asc;

import com.peldenex.data.enums.AscLogType;

/**
 * One parsed line of a CAN log file
 */
public class AscLog {

    /**
     * Starts as NONE, so a line whose type is never set still reports a type rather than null.
     */
    private AscLogType logType = AscLogType.NONE;
    private double timeStamp;
    private String canId;
    private byte[] data;
    private int channel;
    private String messageDirection;
    private int dlc;
    private String messageName;
    private int length;
    private int bitCount;

    public AscLogType getLogType() {
        return logType;
    }

    public void setLogType(AscLogType logType) {
        this.logType = logType;
    }

    public double getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(double timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getCanId() {
        return canId;
    }

    public void setCanId(String canId) {
        this.canId = canId;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later changes to that array also show
     * through getData.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setMessageDirection(String messageDirection) {
        this.messageDirection = messageDirection;
    }

    public void setDlc(int dlc) {
        this.dlc = dlc;
    }

    public void setMessageName(String messageName) {
        this.messageName = messageName;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
    }
}
