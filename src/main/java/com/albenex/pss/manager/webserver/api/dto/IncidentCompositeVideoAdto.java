package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class IncidentCompositeVideoAdto {
    public H3T.IncidentCompositeVideoAdto_clips clips;
    public IncidentCompositeVideoAdto() {
    }
}
