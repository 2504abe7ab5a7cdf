/*
 * Holds the export profile list as one hashed snapshot. The create factory sorts the list in place
 * by profile name and then recomputes the hash over that order.
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Comparator;
import java.util.List;

/**
 * Metadata for export profiles. (See {@link ExportProfile}).
 */
@XmlRootElement
public class ExportProfileConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    @XmlElementWrapper
    @XmlElement(name = "profile")
    private List<ExportProfileMetadata> profiles;

    protected ExportProfileConfigurationMetadata() {
    }

    private ExportProfileConfigurationMetadata(List<ExportProfileMetadata> profiles) {
        this.profiles = profiles;
        // Unlike the device profile metadata, there is no null check here, so a null list throws.
        // The caller's list is reordered in place, and a null name also throws inside
        // Comparator.comparing.
        this.profiles.sort(Comparator.comparing(ExportProfileMetadata::getName));
    }

    /**
     * The hash is computed only after the sort, so the same profiles given in any order produce
     * the same list.
     */
    public static ExportProfileConfigurationMetadata create(List<ExportProfileMetadata> profiles) {
        ExportProfileConfigurationMetadata exportProfileConfigurationMetadata =
            new ExportProfileConfigurationMetadata(profiles);
        exportProfileConfigurationMetadata.recomputeHash();
        return exportProfileConfigurationMetadata;
    }

    public List<ExportProfileMetadata> getProfiles() {
        return profiles;
    }
}
