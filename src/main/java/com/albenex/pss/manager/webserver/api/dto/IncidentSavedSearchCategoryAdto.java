package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the incident saved search category.
 */
public class IncidentSavedSearchCategoryAdto {

    public String name;
    public List<IncidentSavedSearchAdto> searches;
}
