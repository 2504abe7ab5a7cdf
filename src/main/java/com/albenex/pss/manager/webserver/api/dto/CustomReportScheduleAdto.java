/*
 * Wraps a list of stored custom report schedules, converting each one to its API form through the
 * CustomScheduleAdto constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.CustomReportSchedule;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Web API JSON listing the custom report schedules.
 */
public class CustomReportScheduleAdto {

    public List<CustomScheduleAdto> schedules;

    public CustomReportScheduleAdto() {
    }

    public CustomReportScheduleAdto(List<CustomReportSchedule> schedules) {
        // Keeps the input order; the list must not be null, and an empty list gives an empty list.
        this.schedules = schedules.stream().map(CustomScheduleAdto::new).collect(Collectors.toList());
    }
}
