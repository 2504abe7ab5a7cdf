package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.manager.model.licence.PssLicenceRecord;

import java.util.Date;

/**
 * The outcome of checking a licence's scope against this machine: whether it is valid (or in its
 * grace period), since when it is invalid, and its expiry.
 */
public class ScopeCheckResult {

    public PssLicenceRecord.LicenceValidityState validity = PssLicenceRecord.LicenceValidityState.INVALID;

    /** When the licence became invalid; null while valid. */
    public Date invalidDate;

    public boolean expired;

    /** When the licence expires; null if it does not. */
    public Date expiryDate;

    /** True if the scope names public web addresses. */
    public boolean hasWebAddressScope;

    public boolean isValid() {
        return validity == PssLicenceRecord.LicenceValidityState.VALID;
    }
}
