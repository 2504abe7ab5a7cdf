package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.CustomScheduleDatePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Web API JSON for a custom report schedule: its name, the date ranges it covers and whether it
 * is deleted. The same form is used to export and import schedules.
 */
public class CustomScheduleAdto {

    public Long id;
    public String name;
    public List<ScheduleDateAdto> scheduleDates;
    public boolean isDeleted;

    public CustomScheduleAdto() {
    }

    public CustomScheduleAdto(CustomReportSchedule schedule) {
        this.id = schedule.getId();
        this.name = schedule.getName();
        this.isDeleted = schedule.getDeletionTimestamp() != null;
        this.scheduleDates = new ArrayList<>();
        if (schedule.getCustomReportConfiguration() != null && schedule.getCustomReportConfiguration().getDatePairs() != null) {
            for (CustomScheduleDatePair pair : schedule.getCustomReportConfiguration().getDatePairs()) {
                ScheduleDateAdto date = new ScheduleDateAdto();
                date.startMonth = pair.getStartMonth();
                date.startDay = pair.getStartDay();
                date.endMonth = pair.getEndMonth();
                date.endDay = pair.getEndDay();
                scheduleDates.add(date);
            }
        }
    }
}
