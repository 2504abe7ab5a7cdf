package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the schedule date.
 */
public class ScheduleDateAdto {

    public int startMonth;
    public int endMonth;
    public int startDay;
    public int endDay;
}
