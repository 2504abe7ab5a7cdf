/*
 * Holds the import profile list as one hashed snapshot. The create factory sorts the caller's list
 * in place by profile name and then recomputes the hash over that sorted order.
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Comparator;
import java.util.List;

/**
 * Metadata for import profiles.
 */
@XmlRootElement
public class ImportProfileConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    @XmlElementWrapper
    @XmlElement(name = "profile")
    private List<ImportProfileMetadata> profiles;

    protected ImportProfileConfigurationMetadata() {
    }

    private ImportProfileConfigurationMetadata(List<ImportProfileMetadata> profiles) {
        this.profiles = profiles;
        // A null list throws here, as does a null name during comparison, and the caller's list
        // must be modifiable.
        this.profiles.sort(Comparator.comparing(ImportProfileMetadata::getName));
    }

    /**
     * Hashing follows the sort, so input order does not change the resulting list order.
     */
    public static ImportProfileConfigurationMetadata create(List<ImportProfileMetadata> profiles) {
        ImportProfileConfigurationMetadata importProfileConfigurationMetadata =
            new ImportProfileConfigurationMetadata(profiles);
        importProfileConfigurationMetadata.recomputeHash();
        return importProfileConfigurationMetadata;
    }

    public List<ImportProfileMetadata> getProfiles() {
        return profiles;
    }
}
