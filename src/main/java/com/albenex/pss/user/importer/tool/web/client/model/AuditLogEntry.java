package com.albenex.pss.user.importer.tool.web.client.model;

/**
 * An audit log entry the tool adds on the server (POST /api/auditlogs).
 */
public class AuditLogEntry {

    private String machineName;
    private long timeStamp;
    private String eventType;
    private String message;

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
