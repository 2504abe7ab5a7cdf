/*
 * Holds seven boolean switches for preview features as one serializable value, with a nested user
 * type that maps it through JsonUserType. getDefault builds an instance with every switch off, and
 * equals and hashCode compare all seven flags, so two settings objects with the same switches
 * count as equal.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;

/**
 * Flags enabling preview features.
 */
public class PreviewFeatureSettings implements Serializable {

    private static final long serialVersionUID = 7161252086911492179L;

    /** Enables video reencoding. */
    public boolean enableVideoEncoder;

    /** Enables APX Radio integration. */
    public boolean enableApxRadioIntegration;

    /** Enables experimental UI. */
    public boolean enableExperimentalUi;

    /** Enable remote record. */
    public boolean enableWgRemoteRecord;

    /** Enables GCP storage. */
    public boolean enableGcpStorage;

    /** Enable media search on the map. */
    public boolean enableMediaSearchOnMap;

    /** Enable the assisted transcription settings. */
    public boolean enableAssistedTranscriptionSettings;

    /**
     * Binds the JSON mapping to this class by passing its class object to the superclass
     * constructor.
     */
    public static class PreviewFeatureSettingsUserType extends JsonUserType<PreviewFeatureSettings> {

        public PreviewFeatureSettingsUserType() {
            super(PreviewFeatureSettings.class);
        }

    }

    /**
     * Each flag is set to false, which is also Java's default for boolean fields, so a plain new
     * instance equals getDefault(); adding a flag means adding it here, in hashCode and in equals.
     */
    public static PreviewFeatureSettings getDefault() {
        PreviewFeatureSettings settings = new PreviewFeatureSettings();
        settings.enableVideoEncoder = false;
        settings.enableApxRadioIntegration = false;
        settings.enableExperimentalUi = false;
        settings.enableWgRemoteRecord = false;
        settings.enableGcpStorage = false;
        settings.enableMediaSearchOnMap = false;
        settings.enableAssistedTranscriptionSettings = false;
        return settings;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven flags that equals compares, so equal settings always give equal
        // hash codes.
        return ObjectUtil.hashCode(this.enableVideoEncoder, this.enableApxRadioIntegration, this.enableExperimentalUi, this.enableWgRemoteRecord,
            this.enableGcpStorage, this.enableMediaSearchOnMap, this.enableAssistedTranscriptionSettings);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check means an instance of a subclass never equals a
        // PreviewFeatureSettings, even with identical flags.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PreviewFeatureSettings that = (PreviewFeatureSettings)o;
        return this.enableVideoEncoder == that.enableVideoEncoder
            && this.enableApxRadioIntegration == that.enableApxRadioIntegration
            && this.enableExperimentalUi == that.enableExperimentalUi
            && this.enableWgRemoteRecord == that.enableWgRemoteRecord
            && this.enableGcpStorage == that.enableGcpStorage
            && this.enableMediaSearchOnMap == that.enableMediaSearchOnMap
            && this.enableAssistedTranscriptionSettings == that.enableAssistedTranscriptionSettings;
    }

}
