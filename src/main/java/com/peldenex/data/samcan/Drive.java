package com.peldenex.data.samcan;

import java.util.ArrayList;

/**
 * One drive on the CAN bus: its name, its index on the bus, its id, the password read from its
 * Password parameter and the parameters read from it
 */
public class Drive {

    private final String driveName;
    private final int driveIndex;
    private final String driveId;
    private final ArrayList<Parameter> parameters = new ArrayList<>();
    /**
     * "0" until the drive's Password parameter has been read.
     */
    private String password = "0";

    public Drive(String driveName, int driveIndex, String driveId) {
        this.driveName = driveName;
        this.driveIndex = driveIndex;
        this.driveId = driveId;
    }

    public String getDriveName() {
        return driveName;
    }

    public int getDriveIndex() {
        return driveIndex;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "0" : password;
    }

    public ArrayList<Parameter> getParameters() {
        return parameters;
    }
}
