package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One incident as replicated from a site to its centre. The centre finds its copy by basestation
 * and signature; owner, clips and custom field values travel as their metadata, the shares as user
 * names (null: the site sent no share list, so the centre keeps its own). The site's control state
 * tells the centre who controls the incident. Custom field values are carried as a list of field
 * and value pairs (a map keyed by an object does not survive JSON).
 */
public class IncidentMetadata {

    private String signature;
    private BasestationMetadata basestation;
    private DeviceOperatorMetadata owner;
    private GeoLocation location;
    private Date creationTimeStamp;
    private Date editTimeStamp;
    private boolean restricted;
    private IncidentControlState siteControlState;
    private List<IncidentVideoClipMetadata> clips;
    private List<CustomFieldValueMetadata> customFields;
    private List<String> shares;

    /** One custom field value of the incident. */
    public static class CustomFieldValueMetadata {
        private CustomFieldMetadata field;
        private Variant value;

        protected CustomFieldValueMetadata() {
        }

        public CustomFieldValueMetadata(CustomFieldMetadata field, Variant value) {
            this.field = field;
            this.value = value;
        }

        public CustomFieldMetadata getField() {
            return field;
        }

        public Variant getValue() {
            return value;
        }
    }

    protected IncidentMetadata() {
    }

    public IncidentMetadata(Incident incident, MetadataBuilder metadataBuilder) {
        this.signature = incident.getSignature();
        this.basestation = metadataBuilder.getBasestationMetadata(incident.getBasestation());
        this.owner = metadataBuilder.getDeviceOperatorMetadata(incident.getOwner());
        this.location = incident.getLocation();
        this.creationTimeStamp = incident.getCreationTimeStamp();
        this.editTimeStamp = incident.getEditTimeStamp();
        this.restricted = incident.isRestricted();
        this.siteControlState = incident.getControlState();
        this.clips = new ArrayList<>();
        for (IncidentVideoClip clip : incident.getClips()) {
            clips.add(new IncidentVideoClipMetadata(clip, metadataBuilder));
        }
        this.customFields = new ArrayList<>();
        for (Map.Entry<CustomField, Variant> e : incident.getProperties().entrySet()) {
            customFields.add(new CustomFieldValueMetadata(new CustomFieldMetadata(e.getKey()), e.getValue()));
        }
        this.shares = new ArrayList<>();
        for (PssUserOrGroup user : incident.getShares().keySet()) {
            shares.add(user.getUsername());
        }
    }

    /** Makes the lists a site may leave out empty (the share list stays null: see the class comment). */
    public void normalize() {
        if (clips == null) {
            clips = new ArrayList<>();
        }
        if (customFields == null) {
            customFields = new ArrayList<>();
        }
    }

    public String getSignature() {
        return signature;
    }

    public BasestationMetadata getBasestation() {
        return basestation;
    }

    public DeviceOperatorMetadata getOwner() {
        return owner;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public Date getEditTimeStamp() {
        return editTimeStamp;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public IncidentControlState getSiteControlState() {
        return siteControlState;
    }

    public List<IncidentVideoClipMetadata> getClips() {
        return clips;
    }

    /** The custom field values in the order sent; entries without a field are left out. */
    public Map<CustomFieldMetadata, Variant> getCustomFieldsMap() {
        Map<CustomFieldMetadata, Variant> map = new LinkedHashMap<>();
        if (customFields != null) {
            for (CustomFieldValueMetadata v : customFields) {
                if (v.getField() != null) {
                    map.put(v.getField(), v.getValue());
                }
            }
        }
        return map;
    }

    public List<String> getShares() {
        return shares;
    }
}
