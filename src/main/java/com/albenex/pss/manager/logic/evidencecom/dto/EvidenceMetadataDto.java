package com.albenex.pss.manager.logic.evidencecom.dto;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata of an evidence item sent at creation and completion: owner, external id, title,
 * recording time (ISO-8601 UTC), categories, tags, points of interest and free key/value metadata.
 */
public class EvidenceMetadataDto {
    public String owner;
    public String externalId;
    public String title;
    public String recordedOn;
    public List<String> categories;
    public List<String> tags;
    public List<PoiDto> pois;
    public Map<String, String> metadata;

    /** A point of interest: a location, with the time it was taken when known. */
    public static class PoiDto {
        public double latitude;
        public double longitude;
        public Long timestamp;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addCategory(String category) {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        categories.add(category);
    }

    public void addTag(String tag) {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        tags.add(tag);
    }

    /** Adds the location of a GPS fix entry; an entry without a fix adds nothing. */
    public void addPoi(GeoFixEntry entry) {
        GeoFix fix = entry.getFix();
        if (fix == null) {
            return;
        }
        PoiDto poi = new PoiDto();
        poi.latitude = fix.getLat();
        poi.longitude = fix.getLng();
        poi.timestamp = entry.getTimeStamp() != null ? entry.getTimeStamp().getTime() : null;
        if (pois == null) {
            pois = new ArrayList<>();
        }
        pois.add(poi);
    }

    public void addMetadata(String key, String value) {
        if (metadata == null) {
            metadata = new LinkedHashMap<>();
        }
        metadata.put(key, value);
    }
}
