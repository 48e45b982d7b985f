/*
 * Lists log file formats plus UNKNOWN; isPeakTrc returns true only for the three PEAK_TRC
 * constants, falling through the switch to false for all others.
 */
package com.peldenex.data.enums;

public enum LogFileFormat {
    UNKNOWN,
    VECTOR_ASC_V7_0,
    VECTOR_ASC_V8_1,
    VECTOR_ASC_V9_0,
    VECTOR_ASC_V11_0,
    KVASER_VECTOR_ASC,
    SAVVYCAN_VECTOR_ASC,
    PEAK_TRC_V1_1,
    PEAK_TRC_V1_3,
    PEAK_TRC_V2_0;

    public boolean isPeakTrc() {
        switch (this) {
            case PEAK_TRC_V1_1:
            case PEAK_TRC_V1_3:
            case PEAK_TRC_V2_0:
                return true;
        }
        return false;
    }
}
