/*
 * Parses device profile metadata JSON with a simple Gson and checks the admin and mobile-admin
 * passwords of two device sections, V700 and SVX. checkPasswordCompliance deserializes into
 * BwcComplianceFields and runs the admin and the mobile-admin checks. Each of these calls
 * checkPasswordField once per section and merges the two tri-state answers. The user-password slot
 * of the result is always left null here.
 */
package com.albenex.pss.manager.logic.device.fips;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.common.base.Strings;

public class WGBwcDeviceProfileComplianceChecker implements DeviceProfileComplianceChecker {
    @Override
    public PasswordComplianceResult checkPasswordCompliance(String metadataJson) {
        BwcComplianceFields complianceFields = MetadataGsonBuilder.createSimpleGson().fromJson(metadataJson, BwcComplianceFields.class);
        // A null parse result, or neither section present, yields an all-null result, which
        // isFullyCompliant treats as passing.
        if (complianceFields == null || (complianceFields.V700 == null && complianceFields.SVX == null)) {
            return new PasswordComplianceResult(null, null, null);
        }

        Boolean scAdminCompliant = checkAdminPasswordCompliance(complianceFields.V700, complianceFields.SVX);
        Boolean scMobileAdminCompliant = checkMobileAdminPasswordCompliance(complianceFields.V700, complianceFields.SVX);

        return new PasswordComplianceResult(scAdminCompliant, scMobileAdminCompliant, null);
    }

    /**
     * Merges the two admin answers: any false wins, otherwise true if at least one section
     * applies, else null. For example, V700 true with SVX absent gives true, V700 false with SVX
     * true gives false, and both null gives null.
     */
    private static Boolean checkAdminPasswordCompliance(DeviceComplianceFields V700, DeviceComplianceFields SVX) {
        Boolean V700AdminPasswordCompliant = checkPasswordField(V700, true);
        Boolean SVXAdminPasswordCompliant = checkPasswordField(SVX, true);

        // Only an explicit false counts as non-compliant; null means not applicable
        if (!Boolean.FALSE.equals(V700AdminPasswordCompliant) && !Boolean.FALSE.equals(SVXAdminPasswordCompliant)) {
            if (V700AdminPasswordCompliant == null && SVXAdminPasswordCompliant == null) {
                return null;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same merge rule as the admin check, applied to the mobile security switch and the mobile
     * admin password.
     */
    private static Boolean checkMobileAdminPasswordCompliance(DeviceComplianceFields V700, DeviceComplianceFields SVX) {
        Boolean V700MobileAdminPasswordCompliant = checkPasswordField(V700, false);
        Boolean SV7000MobileAdminPasswordCompliant = checkPasswordField(SVX, false);

        if (!Boolean.FALSE.equals(V700MobileAdminPasswordCompliant) && !Boolean.FALSE.equals(SV7000MobileAdminPasswordCompliant)) {
            if (V700MobileAdminPasswordCompliant == null && SV7000MobileAdminPasswordCompliant == null) {
                return null;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the section is missing or its selected security switch is off. Otherwise
     * it returns true exactly when the matching V2 password is non-empty. The plain password
     * fields are never consulted. The same helper serves both sections.
     */
    private static Boolean checkPasswordField(DeviceComplianceFields v700, boolean checkAdmin) {
        if (v700 == null) {
            return null;
        }
        // These are primitive booleans, so a switch absent from the JSON stays false and the
        // section counts as not applicable.
        boolean securityEnabled = checkAdmin ? v700.scSecurityEnabled : v700.scMobileSecurityEnabled;
        if (!securityEnabled) {
            return null;
        }

        String passwordV2 = checkAdmin ? v700.scAdminPasswordV2 : v700.scMobileAdminPasswordV2;
        if (!Strings.isNullOrEmpty(passwordV2)) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("unused")
    private static class BwcComplianceFields {
        /**
         * Either section stays null when its key is absent from the JSON.
         */
        DeviceComplianceFields V700;
        DeviceComplianceFields SVX;
    }

    @SuppressWarnings({"checkstyle:VisibilityModifier"})
    private static class DeviceComplianceFields {
        boolean scSecurityEnabled;
        String scAdminPassword;
        String scAdminPasswordV2;

        boolean scMobileSecurityEnabled;
        String scMobileAdminPassword;
        String scMobileAdminPasswordV2;
    }
}
