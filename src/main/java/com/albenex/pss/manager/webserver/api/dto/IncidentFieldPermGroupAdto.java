package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the incident field perm group.
 */
public class IncidentFieldPermGroupAdto {

    public int id;
    public String name;
}
