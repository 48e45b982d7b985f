package com.peldenex.data.enums;

/**
 * Enum definitions for different line types
 */
public enum AscLogType {
    CAN_MESSAGE,
    ERROR_FRAME,
    OVERLOAD_FRAME,
    CAN_ERROR,
    BUS_STATISTIC,
    MEASUREMENT_START,
    LOGGING_TRIGGER,
    TRIGGER_START,
    TRIGGER_END,
    OVERLOAD,
    NONE
}
