package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class ExportRecordingAdto {
    public H3T.ExportRecordingAdto_jobState jobState;
    public ExportRecordingAdto() {
    }
}
