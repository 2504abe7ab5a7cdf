/*
 * Adds audit-entry report filters to ReportConfigAdto: a date range, run time, history length, and
 * matches on devices, event types, users, message, client, server, incident, video, export job,
 * location and language. It holds data only; every field is a reference type and starts null.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

public class AuditEntryReportConfigAdto extends ReportConfigAdto {

    public LocalDate startDate;
    public LocalDate endDate;
    public LocalTime reportTime;
    public Integer historyDays;
    public List<String> deviceNames;
    public String[] eventTypes;
    public List<String> usernames;
    public String sigOrUserText;
    public String messageLikeText;
    public Long incidentId;
    public String videoUrn;
    public Long exportJobId;
    public String clientLikeText;
    public String serverLikeText;
    public String videoDigest;
    public String location;
    public String languageCode;
}
