/*
 * Parses profile metadata JSON and checks only the M500 section's user password, reporting it in
 * the user slot of the result with both admin slots null. A missing section, or mobile security
 * switched off, leaves the user flag null, which isFullyCompliant treats as passing.
 */
package com.albenex.pss.manager.logic.device.fips;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.common.base.Strings;

public class WGM500DeviceProfileComplianceChecker implements DeviceProfileComplianceChecker {
    @Override
    public PasswordComplianceResult checkPasswordCompliance(String metadataJson) {
        IcvComplianceFields complianceFields = MetadataGsonBuilder.createSimpleGson().fromJson(metadataJson, IcvComplianceFields.class);
        if (complianceFields == null || complianceFields.M500 == null) {
            return new PasswordComplianceResult(null, null, null);
        }

        Boolean userPasswordCompliant = checkUserPassword(complianceFields.M500);
        return new PasswordComplianceResult(null, null, userPasswordCompliant);
    }

    /**
     * m500 is non-null here because the caller returns early otherwise. The result is true only
     * when scUserPasswordV2 is non-empty; scUserPassword is not consulted.
     */
    private static Boolean checkUserPassword(DeviceComplianceFields m500) {
        if (!m500.scMobileSecurityEnabled) {
            return null;
        }

        if (!Strings.isNullOrEmpty(m500.scUserPasswordV2)) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("unused")
    private static class IcvComplianceFields {
        DeviceComplianceFields M500;
    }

    @SuppressWarnings("CheckstyleVisibilityModifier")
    private static class DeviceComplianceFields {
        boolean scMobileSecurityEnabled;
        String scUserPassword;
        String scUserPasswordV2;
    }
}
