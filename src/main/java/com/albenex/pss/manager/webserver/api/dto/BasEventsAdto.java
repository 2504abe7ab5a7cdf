package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the bas events.
 */
public class BasEventsAdto {

    public List<BasEventAdto> events;
    public String did;
    public String agentId;
}
