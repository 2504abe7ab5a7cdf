/*
 * Contract for turning a device profile's metadata JSON into password compliance flags.
 */
package com.albenex.pss.manager.logic.device.fips;

public interface DeviceProfileComplianceChecker {

    PasswordComplianceResult checkPasswordCompliance(String metadataJson);
}
