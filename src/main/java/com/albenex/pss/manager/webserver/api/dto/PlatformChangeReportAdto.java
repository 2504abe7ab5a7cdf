package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class PlatformChangeReportAdto {
    public H3T.PlatformChangeReportAdto_resultMessage resultMessage;
    public H3T.PlatformChangeReportAdto_outputZip outputZip;
    public H3T.PlatformChangeReportAdto_downloadFileName downloadFileName;
    public PlatformChangeReportAdto() {
    }
}
