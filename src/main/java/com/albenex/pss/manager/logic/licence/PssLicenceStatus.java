package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.manager.model.licence.PssDeviceLicenceType;
import com.albenex.pss.manager.model.licence.PssLicence;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;

import java.util.Date;
import java.util.List;

/**
 * One licence as shown to the user: its record, the decoded licence if it could be verified, the
 * result of the scope check, why it is invalid, and what it grants.
 */
public class PssLicenceStatus {

    public final PssLicenceRecord record;

    public final PssLicence licence;

    public final String licenceId;

    public final boolean valid;

    public final boolean expired;

    public final Date expiryDate;

    public final boolean hasWebAddressScope;

    public final InvalidLicenceReason invalidReason;

    public final List<String> invalidReasonArgs;

    public final GrantedFeatures features;

    public final PssDeviceLicenceType type;

    public PssLicenceStatus(PssLicenceRecord record, PssLicence licence, ScopeCheckResult scopeCheckResult,
            InvalidLicenceReason invalidReason, List<String> invalidReasonArgs, GrantedFeatures features, PssDeviceLicenceType type) {
        this.record = record;
        this.licence = licence;
        this.licenceId = licence != null ? licence.id : record != null ? record.getLicenceId() : null;
        this.invalidReason = invalidReason;
        this.invalidReasonArgs = invalidReasonArgs;
        this.valid = invalidReason == null && scopeCheckResult != null && scopeCheckResult.isValid();
        this.expired = scopeCheckResult != null && scopeCheckResult.expired;
        this.expiryDate = scopeCheckResult != null ? scopeCheckResult.expiryDate : null;
        this.hasWebAddressScope = licence != null && licence.scope != null && licence.scope.hasWebAddressScope();
        this.features = features != null ? features : new GrantedFeatures();
        this.type = type;
    }

    /**
     * A licence can be imported only if it could be read and verified and is valid here.
     */
    public boolean canImport() {
        return licence != null && valid && !expired;
    }
}
