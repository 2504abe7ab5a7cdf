/*
 * Gives criteria queries typed handles to the persistent attributes of VideoFile, on top of those
 * inherited from DeviceFile_, plus string constants that name the same attributes for lookups by
 * name.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

/**
 * JPA static metamodel for VideoFile, filled by the provider at startup.
 */
@StaticMetamodel(VideoFile.class)
public abstract class VideoFile_ extends DeviceFile_ {
    /**
     * Each handle is null until the provider assigns it; volatile makes that assignment visible to
     * threads that build queries later.
     */
    public static volatile SingularAttribute<VideoFile, String> urn;
    public static volatile SingularAttribute<VideoFile, String> folder;
    public static volatile SingularAttribute<VideoFile, UUID> mediaUuid;
    public static volatile SingularAttribute<VideoFile, UUID> recordingIdentifier;
    public static volatile SingularAttribute<VideoFile, Date> startTimeStamp;
    public static volatile SingularAttribute<VideoFile, Date> deletionRequestTimeStamp;
    public static volatile SingularAttribute<VideoFile, PssUserOrGroup> operator;
    public static volatile SingularAttribute<VideoFile, PssUserOrGroup> owner;
    public static volatile ListAttribute<VideoFile, AssetFile> files;
    /**
     * Keyed by custom field with a Variant value, so a query can join or filter on a single custom
     * field of a video.
     */
    public static volatile MapAttribute<VideoFile, CustomField, Variant> properties;
    public static volatile EntityType<VideoFile> class_;

    /**
     * Each constant must equal its attribute's name; if one drifts from a renamed VideoFile
     * property, lookups by it fail only when the query runs, not at compile time.
     */
    public static final String URN = "urn";
    public static final String FOLDER = "folder";
    public static final String MEDIA_UUID = "mediaUuid";
    public static final String RECORDING_IDENTIFIER = "recordingIdentifier";
    public static final String START_TIME_STAMP = "startTimeStamp";
    public static final String DELETION_REQUEST_TIME_STAMP = "deletionRequestTimeStamp";
    public static final String OPERATOR = "operator";
    public static final String OWNER = "owner";
    public static final String FILES = "files";
    public static final String PROPERTIES = "properties";
}
