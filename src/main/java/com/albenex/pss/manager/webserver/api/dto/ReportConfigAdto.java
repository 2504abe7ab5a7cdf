package com.albenex.pss.manager.webserver.api.dto;

/**
 * Base of the configurations (JSON) that report jobs and schedules carry; each kind of report
 * extends it with its own options.
 */
public class ReportConfigAdto {

    public ReportConfigAdto() {
    }
}
