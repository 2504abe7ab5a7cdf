package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class ReportAutoFieldAdto {
    public ReportAutoFieldAdto() {
    }
    public ReportAutoFieldAdto(java.lang.String p0, java.lang.String p1) {
    }
}
