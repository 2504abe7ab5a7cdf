/*
 * Copies a stored import profile into an XML value bound by field access, so JAXB reads and writes
 * the private fields directly and the getters take no part in binding. The constructor takes every
 * value from the entity, and nothing here changes them afterwards. The no-argument constructor
 * leaves every field unset until the XML reader fills it.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.profile.ImportProfileAdto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * An asset import profile as replicated between sites, matched on the receiving site by name.
 * The profile's key and secret for a recording source are site specific and are not replicated.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ImportProfileMetadata {

    /**
     * The receiving site matches its local profile on this value, so it decides which profile an
     * update lands on.
     */
    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    private ImportProfileAdto profile;

    @XmlElement
    private boolean automatic;

    @XmlElement
    private String commitFilePathTemplate;

    @XmlElement
    private String confirmFilePathTemplate;

    @XmlElement
    private String confirmFileTemplate;

    // For XML deserialization only
    protected ImportProfileMetadata() {
    }

    /**
     * A null importProfile throws NullPointerException at the first getter. No key or secret is
     * read from the entity, so none can leave the site through this object.
     */
    public ImportProfileMetadata(ImportProfile importProfile) {
        this.name = importProfile.getName();
        this.description = importProfile.getDescription();
        this.profile = importProfile.getProfile();
        this.automatic = importProfile.isAutomatic();
        this.commitFilePathTemplate = importProfile.getCommitFilePathTemplate();
        this.confirmFilePathTemplate = importProfile.getConfirmFilePathTemplate();
        this.confirmFileTemplate = importProfile.getConfirmFileTemplate();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ImportProfileAdto getProfile() {
        return profile;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public String getCommitFilePathTemplate() {
        return commitFilePathTemplate;
    }

    public String getConfirmFilePathTemplate() {
        return confirmFilePathTemplate;
    }

    public String getConfirmFileTemplate() {
        return confirmFileTemplate;
    }
}
