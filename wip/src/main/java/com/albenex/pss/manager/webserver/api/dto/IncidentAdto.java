package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the incident.
 */
public class IncidentAdto {

    public long clonedFromId;
    public UserNameAdto owner;
    public List<IncidentVideoClipAdto> clips;
    public List<IncidentAdto> children;
    public String mgroupid;
}
