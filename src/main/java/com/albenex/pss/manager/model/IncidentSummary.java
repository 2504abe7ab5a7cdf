package com.albenex.pss.manager.model;

import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.model.custom_fields.CustomField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of the incident summary query: the incident's id, signature, times, owner, clip count,
 * restriction, control state and the user's relationship to it, to which the custom field values
 * (by field name) and the clips' operators and start times can be added.
 */
public class IncidentSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Long id;
    public final String signature;
    public final Date creationTimeStamp;
    public final Date editTimeStamp;
    public final Date deletionTimeStamp;
    public final String ownerUsername;
    public final String ownerDisplayName;
    public final int numClips;
    public final boolean restricted;
    public final IncidentControlState controlState;
    public final int userRelationship;
    public final Map<String, Variant> fieldValues = new HashMap<>();
    public final List<IncidentDao.IncidentClipRow> clips = new ArrayList<>();

    /**
     * Takes the columns of the summary query in order.
     */
    public IncidentSummary(Number id, String signature, Date creationTimeStamp, Date editTimeStamp,
            Date deletionTimeStamp, String ownerUsername, String ownerDisplayName, Number numClips, Boolean restricted,
            Number controlState, Number userRelationship) {
        this.id = id.longValue();
        this.signature = signature;
        this.creationTimeStamp = creationTimeStamp;
        this.editTimeStamp = editTimeStamp;
        this.deletionTimeStamp = deletionTimeStamp;
        this.ownerUsername = ownerUsername;
        this.ownerDisplayName = ownerDisplayName;
        this.numClips = (numClips == null) ? 0 : numClips.intValue();
        this.restricted = Boolean.TRUE.equals(restricted);
        this.controlState = (controlState == null) ? null : IncidentControlState.values()[controlState.intValue()];
        this.userRelationship = (userRelationship == null) ? 0 : userRelationship.intValue();
    }

    public void addFieldValue(String fieldName, Variant value) {
        fieldValues.put(fieldName, value);
    }

    public void addClip(IncidentDao.IncidentClipRow clip) {
        clips.add(clip);
    }

    /**
     * The value of the field; null if the incident has none.
     */
    public Variant getFieldValue(CustomField field) {
        return fieldValues.get(field.getName());
    }
}
