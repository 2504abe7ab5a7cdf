package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the custom schedule import response.
 */
public class CustomScheduleImportResponseAdto {

    public List<CustomScheduleImportResponseScheduleAdto> deleted;
    public List<CustomScheduleImportResponseScheduleAdto> edited;
}
