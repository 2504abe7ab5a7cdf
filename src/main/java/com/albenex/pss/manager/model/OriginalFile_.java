/*
 * Typed attribute handles for OriginalFile, adding its two own properties to those inherited from
 * DeviceFile_.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for OriginalFile, filled by the provider at startup.
 */
@StaticMetamodel(OriginalFile.class)
public abstract class OriginalFile_ extends DeviceFile_ {
    public static volatile SingularAttribute<OriginalFile, VideoFile> videoFile;
    public static volatile SingularAttribute<OriginalFile, Integer> audioStreamIndex;
    public static volatile EntityType<OriginalFile> class_;

    /**
     * These are the plain string names of the same attributes, for APIs that take names. They must
     * match the entity's property names.
     */
    public static final String VIDEO_FILE = "videoFile";
    public static final String AUDIO_STREAM_INDEX = "audioStreamIndex";
}
