package com.albenex.pss.manager.logic.tvm;

/**
 * One event shown on the TVM event panel, for example a device starting to record or an alert
 * input turning on. The id is given by the TvmEventLog when the event is logged.
 */
public class TvmEvent {
    public final long id;
    public final long time;
    public final String type;
    public final String deviceId;
    public final String deviceName;
    public final String message;
    public final TvmEventSeverity severity;

    public TvmEvent(long id, long time, String type, String deviceId, String deviceName, String message, TvmEventSeverity severity) {
        this.id = id;
        this.time = time;
        this.type = type;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.message = message;
        this.severity = severity;
    }

    @Override
    public String toString() {
        return "TvmEvent[" + id + " " + type + " " + deviceId + " " + severity + " " + message + "]";
    }
}
