/*
 * Checks the M500E section's user password the same way as the M500 checker, except that
 * enablement comes from the smart control integration option when it is present. Only the user
 * slot of the result is filled; both admin slots stay null, and a missing section gives all nulls.
 */
package com.albenex.pss.manager.logic.device.fips;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileM500EConfigAdto;
import com.google.common.base.Strings;

public class WGM500EDeviceProfileComplianceChecker implements DeviceProfileComplianceChecker {
    @Override
    public PasswordComplianceResult checkPasswordCompliance(String metadataJson) {
        IcvComplianceFields complianceFields = MetadataGsonBuilder.createSimpleGson().fromJson(metadataJson, IcvComplianceFields.class);
        if (complianceFields == null || complianceFields.M500E == null) {
            return new PasswordComplianceResult(null, null, null);
        }

        Boolean userPasswordCompliant = checkUserPassword(complianceFields.M500E);
        return new PasswordComplianceResult(null, null, userPasswordCompliant);
    }

    /**
     * When set, the integration option overrides scMobileSecurityEnabled, and any value other than
     * DISABLED enables the check. For example, option null, scMobileSecurityEnabled true and an
     * empty scUserPasswordV2 give false. Option DISABLED gives null whatever the boolean says.
     */
    private static Boolean checkUserPassword(DeviceComplianceFields m500e) {
        boolean smartControlEnabled;
        if (m500e.smartControlIntegrationOptions == null) {
            smartControlEnabled = m500e.scMobileSecurityEnabled;
        } else {
            smartControlEnabled = m500e.smartControlIntegrationOptions != DeviceProfileM500EConfigAdto.SmartControlIntegrationOptions.DISABLED;
        }
        if (!smartControlEnabled) {
            return null;
        }
        if (!Strings.isNullOrEmpty(m500e.scUserPasswordV2)) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("unused")
    private static class IcvComplianceFields {
        DeviceComplianceFields M500E;
    }

    @SuppressWarnings("checkstyle:VisibilityModifier")
    private static class DeviceComplianceFields {
        /**
         * Stays null when absent from the JSON, which routes the enablement decision to
         * scMobileSecurityEnabled.
         */
        DeviceProfileM500EConfigAdto.SmartControlIntegrationOptions smartControlIntegrationOptions;
        boolean scMobileSecurityEnabled;
        String scUserPassword;
        String scUserPasswordV2;
    }
}
