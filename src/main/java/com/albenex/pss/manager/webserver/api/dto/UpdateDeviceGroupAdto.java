/*
 * Holds the editable fields of a DeviceGroup for update requests: its id, its name and the id of
 * its bandwidth rule. equals and hashCode use those three values, so two instances describing the
 * same update compare equal.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.DeviceGroup;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;
import java.util.Optional;

/**
 * UpdateDeviceGroupAdto is used to map a DeviceGroup for the purpose of updating the device group.
 */
public class UpdateDeviceGroupAdto {
    @Schema(description = "Device group ID")
    public Long id;

    @Schema(description = "Device group name")
    public String name;

    @Schema(description = "Bandwidth rule ID associated with the device group")
    public Long bandwidthRuleId;

    public UpdateDeviceGroupAdto() {
    }

    public UpdateDeviceGroupAdto(Long id, String name, Long bandwidthRuleId) {
        this.id = id;
        this.name = name;
        this.bandwidthRuleId = bandwidthRuleId;
    }

    /**
     * Creates a new UpdateDeviceGroupAdto instance from a DeviceGroup.
     *
     * @param deviceGroup The DeviceGroup from which to create the update device group object.
     * @return A new UpdateDeviceGroupAdto instance containing the relevant fields from the DeviceGroup.
     */
    public static UpdateDeviceGroupAdto fromDeviceGroup(DeviceGroup deviceGroup) {
        // A device group with no bandwidth rule yields a null rule id instead of calling getId on
        // a null entity.
        Long bandwidthRuleId = Optional.ofNullable(deviceGroup.getVdsSiteBandwidthRule())
                .map(SerializableHibernateEntity::getId)
                .orElse(null);

        return new UpdateDeviceGroupAdto(
                deviceGroup.getId(),
                deviceGroup.getName(),
                bandwidthRuleId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any object that is not an UpdateDeviceGroupAdto, including null, is unequal. A match
        // binds it as that for the field checks.
        if (!(o instanceof UpdateDeviceGroupAdto that)) return false;
        // id, name and bandwidthRuleId may each be null on either side. For example, (1, "A", null)
        // equals (1, "A", null) but not (1, "A", 5).
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(bandwidthRuleId, that.bandwidthRuleId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal instances always share a hash
        // code.
        return Objects.hash(id, name, bandwidthRuleId);
    }
}
