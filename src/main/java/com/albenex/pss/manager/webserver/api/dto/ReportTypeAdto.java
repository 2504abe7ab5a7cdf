package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.reports.ReportType;

/**
 * Web API JSON describing a kind of report, for the report creation form: its names, what it
 * covers, the periods it supports and whether it is shown on this server.
 */
public class ReportTypeAdto {

    public ReportType type;
    public String name;
    public String shortName;
    public boolean hasDateRange;
    public boolean isCsv;
    public boolean cvmOnly;
    public boolean deviceOnly;
    public boolean incidentOnly;
    public boolean hasPrecalculatedDataRange;
    public boolean supportsHourlyPeriod;
    public boolean supportsHourlyFrequency;
    public boolean supportsFrequencyInMinutes;
    public boolean visible;

    public ReportTypeAdto() {
    }

    public ReportTypeAdto(ReportType type, InitSettings initSettings) {
        this.type = type;
        this.name = type.toString();
        this.shortName = type.shortName;
        this.hasDateRange = type.hasDateRange;
        this.isCsv = type.isCsv;
        this.cvmOnly = type.cvmOnly;
        this.deviceOnly = type.deviceOnly;
        this.incidentOnly = type.incidentOnly;
        this.hasPrecalculatedDataRange = type.hasPrecalculatedDataRange();
        this.supportsHourlyPeriod = type.supportsHourlyPeriod();
        this.supportsHourlyFrequency = type.supportsHourlyFrequency();
        this.supportsFrequencyInMinutes = type.supportsFrequencyInMinutes();
        this.visible = type.isVisible(initSettings);
    }
}
