package com.albenex.pss.manager.metadata;

import com.albenex.pss.util.ObjectUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Serialised wifi profiles plus the default profile's UUID, sorted by UUID so the hash is stable.
 */
@XmlRootElement
public class WifiProfileConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    @XmlElementWrapper
    @XmlElement(name = "profile")
    private List<WifiProfileMetadata> profiles;

    @XmlElement
    private UUID defaultProfileUuid;

    protected WifiProfileConfigurationMetadata() {
    }

    /** Sorts the caller's list in place. */
    public static WifiProfileConfigurationMetadata create(List<WifiProfileMetadata> profiles, UUID defaultProfileUuid) {
        WifiProfileConfigurationMetadata metadata = new WifiProfileConfigurationMetadata();
        metadata.profiles = profiles;
        metadata.defaultProfileUuid = defaultProfileUuid;
        metadata.profiles.sort(Comparator.comparing(p -> p.uuid));
        metadata.recomputeHash();
        return metadata;
    }

    public List<WifiProfileMetadata> getProfiles() {
        return profiles;
    }

    /** True when both UUIDs are null, as for vehicle network profiles. */
    public boolean isDefaultProfile(WifiProfileMetadata md) {
        return ObjectUtil.areEqual(md.uuid, defaultProfileUuid);
    }
}
