/*
 * Holds, with no logic of its own, the defaults for a new export of one incident: the DVD media
 * and whether it may be changed, the incident's recordings and clips, and the export profiles on
 * offer.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportJob;
import java.util.List;

/**
 * Web API JSON for the export template.
 */
public class ExportTemplateAdto {

    public ExportJob.ExportDvdMedia dvdMedia;
    public boolean canOverrideMedia;
    public String description;
    public boolean isLocal;
    public boolean hasRestrictedClips;
    public long incidentId;
    public List<IncidentRecordingAdto> incidentRecordings;
    public List<IncidentVideoClipAdto> incidentClips;
    public List<ExportProfileAdto> profiles;
}
