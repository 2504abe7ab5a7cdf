/*
 * Holds three tri-state password compliance flags and folds them into one overall verdict, where
 * null means that check did not apply.
 */
package com.albenex.pss.manager.logic.device.fips;

public class PasswordComplianceResult {

    public final Boolean scAdminPasswordCompliant;
    public final Boolean scMobileAdminPasswordCompliant;
    public final Boolean scUserPasswordCompliant;

    public PasswordComplianceResult(Boolean scAdminPasswordCompliant,
                                    Boolean scMobileAdminPasswordCompliant,
                                    Boolean scUserPasswordCompliant) {
        this.scAdminPasswordCompliant = scAdminPasswordCompliant;
        this.scMobileAdminPasswordCompliant = scMobileAdminPasswordCompliant;
        this.scUserPasswordCompliant = scUserPasswordCompliant;
    }

    /**
     * Only an explicit FALSE fails, so a result of all nulls counts as fully compliant. The
     * reference comparison matches autoboxed false, because autoboxing yields Boolean.FALSE.
     */
    public boolean isFullyCompliant() {
        return scAdminPasswordCompliant != Boolean.FALSE && scMobileAdminPasswordCompliant != Boolean.FALSE && scUserPasswordCompliant != Boolean.FALSE;
    }
}
