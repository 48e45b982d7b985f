package com.peldenex.pcan.device;

import peak.can.basic.TPCANHandle;

/**
 * One PCAN USB channel: its handle, whether it is a CAN FD device and whether it came up
 */
public class PCANUsbDevice {

    private final TPCANHandle handle;
    private final boolean isCanFD;
    private boolean isWorking;

    public PCANUsbDevice(TPCANHandle handle, boolean isCanFD) {
        this.handle = handle;
        this.isCanFD = isCanFD;
    }

    public TPCANHandle getHandle() {
        return handle;
    }

    public boolean getIsCanFD() {
        return isCanFD;
    }

    public boolean getIsWorking() {
        return isWorking;
    }

    public void setIsWorking(boolean isWorking) {
        this.isWorking = isWorking;
    }
}
