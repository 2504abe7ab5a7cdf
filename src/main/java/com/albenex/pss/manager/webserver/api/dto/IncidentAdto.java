package com.albenex.pss.manager.webserver.api.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions;
import com.albenex.pss.manager.webserver.auth.PssVisit;

/**
 * Web API JSON for the incident: either the full incident (with its fields, clips and recordings
 * worked out by the resource) or a row of an incident list built from an incident summary.
 */
public class IncidentAdto {

    public Long id;
    public String signature;
    public Date creationTime;
    public Date editTime;
    public Date deletionTime;
    public UserNameAdto owner;
    /** Where the incident happened; shown to a caller who may view the location. */
    public GeoLocationAdto location;
    public boolean restricted;
    public IncidentControlState controlState;
    public int clipCount;
    /** True for a child (nested) incident. */
    public boolean isChild;
    public List<CustomFieldAdto> customFields;
    public List<IncidentVideoClipAdto> clips;
    public List<IncidentRecordingAdto> recordings;
    public List<IncidentAdto> children;
    /** What the caller may do (IncidentAllowedActions.asString). */
    public String allowedActions;
    public boolean canSeeShares;
    public boolean canViewAttachments;
    public boolean canViewEmptyCustomFields;
    public Long clonedFromId;
    public String mgroupid;

    public IncidentAdto() {
    }

    /** The full incident with the parts the resource has worked out. */
    public IncidentAdto(Incident incident, boolean isChild, List<CustomFieldAdto> customFields, List<IncidentVideoClipAdto> clips,
            List<IncidentRecordingAdto> recordings, boolean canSeeShares, boolean canViewAttachments, boolean canViewEmptyCustomFields,
            IncidentAllowedActions actions, boolean hasCentre, boolean isCvm) {
        this.id = incident.getId();
        this.signature = incident.getSignature();
        this.creationTime = incident.getCreationTimeStamp();
        this.editTime = incident.getEditTimeStamp();
        this.deletionTime = incident.getDeletionTimeStamp();
        this.owner = UserNameAdto.convert(incident.getOwner());
        this.location = actions.canViewLocation() ? GeoLocationAdto.fromLocation(incident.getLocation()) : null;
        this.restricted = incident.isRestricted();
        this.controlState = incident.getControlState();
        this.clipCount = clips == null ? incident.getClipCount() : clips.size();
        this.isChild = isChild;
        this.customFields = customFields;
        this.clips = clips;
        this.recordings = recordings;
        this.canSeeShares = canSeeShares;
        this.canViewAttachments = canViewAttachments;
        this.canViewEmptyCustomFields = canViewEmptyCustomFields;
        this.allowedActions = actions.asString(isChild, hasCentre, isCvm);
    }

    /**
     * A row of an incident list: the summary's values and the live fields the caller may see,
     * in the order given (empty ones only when the caller may view empty fields).
     */
    public IncidentAdto(IncidentSummary incident, List<CustomField> liveCustomFields, IncidentAllowedActions actions, PssVisit visit,
            boolean hasCentre, boolean isCvm, CFLocale locale) {
        this.id = incident.id;
        this.signature = incident.signature;
        this.creationTime = incident.creationTimeStamp;
        this.editTime = incident.editTimeStamp;
        this.deletionTime = incident.deletionTimeStamp;
        this.owner = incident.ownerUsername == null ? null : UserNameAdto.forUserName(incident.ownerUsername);
        if (this.owner != null) {
            this.owner.displayName = incident.ownerDisplayName;
        }
        this.restricted = incident.restricted;
        this.controlState = incident.controlState;
        this.clipCount = incident.numClips;
        this.canSeeShares = actions.canSeeShares();
        this.canViewAttachments = actions.canViewAttachments();
        this.canViewEmptyCustomFields = actions.canViewEmptyCustomFields();
        this.customFields = new ArrayList<>();
        if (liveCustomFields != null) {
            for (CustomField field : liveCustomFields) {
                if (!actions.isVisibleCustomField(field)) {
                    continue;
                }
                Variant value = incident.fieldValues.get(field.getName());
                if (field.isEmpty(value) && !canViewEmptyCustomFields) {
                    continue;
                }
                customFields.add(CustomFieldAdto.create(field, visit, value, locale, true));
            }
        }
        this.allowedActions = actions.asString(false, hasCentre, isCvm);
    }
}
