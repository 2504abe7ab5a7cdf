package com.albenex.pss.manager.logic.export;

/**
 * Why exports cannot use hardware encoding although it was asked for: the hardware is not
 * usable, or it allows fewer encode sessions than there are export runners. errorLog holds the
 * details reported by the check.
 */
public class HardwareAccelerationError {

    public enum HardwareAccelerationErrorType {
        UNSUPPORTED,
        NOT_ENOUGH_SESSIONS
    }

    public final HardwareAccelerationErrorType type;
    public final String errorLog;

    public HardwareAccelerationError(HardwareAccelerationErrorType type, String errorLog) {
        this.type = type;
        this.errorLog = errorLog;
    }

    @Override
    public String toString() {
        return type + (errorLog != null ? ": " + errorLog : "");
    }
}
