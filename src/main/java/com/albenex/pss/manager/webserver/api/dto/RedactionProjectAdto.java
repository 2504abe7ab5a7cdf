package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class RedactionProjectAdto {
    public H3T.RedactionProjectAdto_originalIncidentClipId originalIncidentClipId;
    public H3T.RedactionProjectAdto_composedClipId composedClipId;
    public H3T.RedactionProjectAdto_projectId projectId;
    public H3T.RedactionProjectAdto_projectName projectName;
    public H3T.RedactionProjectAdto_projectStatus projectStatus;
    public H3T.RedactionProjectAdto_latestRedactedClipId latestRedactedClipId;
    public H3T.RedactionProjectAdto_owner owner;
    public H3T.RedactionProjectAdto_incidentId incidentId;
    public H3T.RedactionProjectAdto_id id;
    public RedactionProjectAdto() {
    }
}
