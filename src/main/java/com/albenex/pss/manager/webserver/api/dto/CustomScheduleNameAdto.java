package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.CustomReportSchedule;

/**
 * Web API JSON naming a custom report schedule by id and name.
 */
public class CustomScheduleNameAdto {

    public Long id;
    public String name;

    public CustomScheduleNameAdto() {
    }

    public CustomScheduleNameAdto(CustomReportSchedule schedule) {
        this.id = schedule.getId();
        this.name = schedule.getName();
    }
}
