/*
 * Holds vehicle network profiles and the default profile's UUID as a JAXB root element, with a
 * hash kept by the parent class. Building goes through create, which sorts the profiles by UUID
 * and hashes the result. isDefaultProfile then picks out the default by comparing a profile's UUID
 * with the stored default.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.util.ObjectUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

@XmlRootElement
public class VehicleNetworkProfileConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    @XmlElementWrapper
    @XmlElement(name = "profile")
    private List<VehicleNetworkProfileMetadata> profiles;

    @XmlElement
    private UUID defaultProfileUuid;

    protected VehicleNetworkProfileConfigurationMetadata() {
    }

    /**
     * Private, so create is the only way to build a filled instance. It sorts the caller's list in
     * place with UUID.compareTo, which throws if any profile's uuid is null, and it already
     * computes the hash once.
     */
    private VehicleNetworkProfileConfigurationMetadata(List<VehicleNetworkProfileMetadata> profiles,
            UUID defaultProfileUuid) {
        this.profiles = profiles;
        this.defaultProfileUuid = defaultProfileUuid;
        Collections.sort(this.profiles, new Comparator<VehicleNetworkProfileMetadata>() {
            @Override
            public int compare(VehicleNetworkProfileMetadata o1, VehicleNetworkProfileMetadata o2) {
                return o1.uuid.compareTo(o2.uuid);
            }
        });
        recomputeHash();
    }

    public static VehicleNetworkProfileConfigurationMetadata create(List<VehicleNetworkProfileMetadata> profiles,
            UUID defaultProfileUuid) {
        VehicleNetworkProfileConfigurationMetadata vehicleNetworkProfileConfigurationMetadata = new VehicleNetworkProfileConfigurationMetadata(
                profiles, defaultProfileUuid);
        vehicleNetworkProfileConfigurationMetadata.recomputeHash();
        return vehicleNetworkProfileConfigurationMetadata;
    }

    public List<VehicleNetworkProfileMetadata> getProfiles() {
        return this.profiles;
    }

    /**
     * Compares only UUIDs, so any metadata carrying the default's UUID counts as the default,
     * whatever its other fields hold.
     */
    public boolean isDefaultProfile(VehicleNetworkProfileMetadata md) {
        return ObjectUtil.areEqual(md.uuid, defaultProfileUuid);
    }
}
