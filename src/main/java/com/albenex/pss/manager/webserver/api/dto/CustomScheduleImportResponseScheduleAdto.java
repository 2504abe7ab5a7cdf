package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class CustomScheduleImportResponseScheduleAdto {
    public CustomScheduleImportResponseScheduleAdto() {
    }
    public CustomScheduleImportResponseScheduleAdto(java.lang.String p0) {
    }
}
