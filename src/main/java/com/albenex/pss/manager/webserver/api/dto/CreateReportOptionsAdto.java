/*
 * Plain holder of the options for creating a report, with no logic of its own: the date range,
 * default run time, report type, name, config and argument strings, and the report types, auto
 * fields and custom schedules on offer.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.reports.ReportType;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Web API JSON for the create report options.
 */
public class CreateReportOptionsAdto {

    public LocalDate startDate;
    public LocalDate endDate;
    public LocalTime defaultReportTime;
    public ReportType reportType;
    public String name;
    public String config;
    public boolean showAutoCopyFileEnabled;
    public List<ReportTypeAdto> reportTypes;
    public String args;
    public ArrayList<ReportAutoFieldAdto> autoFields;
    public List<CustomScheduleAdto> customSchedules;
}
