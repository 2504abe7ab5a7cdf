package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the incident share reason.
 */
public class IncidentShareReasonAdto {

    public List<CustomFieldAdto> fieldValues;
}
