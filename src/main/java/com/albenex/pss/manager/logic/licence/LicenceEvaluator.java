package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.manager.model.licence.PssLicence;
import com.albenex.pss.manager.model.licence.PssLicenceEnvelope;
import com.albenex.pss.manager.model.licence.PssLicenceMachineInfo;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Checks licences: the signature of a licence envelope, a licence's scope against this machine, and
 * the stored licences as a whole.
 */
public interface LicenceEvaluator {

    /**
     * What the stored licences add up to.
     */
    class EvaluationResult {

        private final GrantedFeatures grantedFeatures;

        private final GlobalLicenceExpiryState globalLicenceState;

        private final List<PssLicenceStatus> licences;

        private final List<PssLicenceRecord> licencesForSites;

        private final Date nextLicenceEvalTime;

        public EvaluationResult(GrantedFeatures grantedFeatures, GlobalLicenceExpiryState globalLicenceState,
                List<PssLicenceStatus> licences, List<PssLicenceRecord> licencesForSites, Date nextLicenceEvalTime) {
            this.grantedFeatures = grantedFeatures;
            this.globalLicenceState = globalLicenceState;
            this.licences = licences != null ? licences : new ArrayList<>();
            this.licencesForSites = licencesForSites != null ? licencesForSites : new ArrayList<>();
            this.nextLicenceEvalTime = nextLicenceEvalTime;
        }

        public GrantedFeatures getGrantedFeatures() {
            return grantedFeatures;
        }

        public GlobalLicenceExpiryState getGlobalLicenceState() {
            return globalLicenceState;
        }

        public List<PssLicenceStatus> getLicences() {
            return licences;
        }

        /** The valid licences to hand on to sites. */
        public List<PssLicenceRecord> getLicencesForSites() {
            return licencesForSites;
        }

        /** When the state changes next by itself (an expiry or the end of a grace period); null if never. */
        public Date getNextLicenceEvalTime() {
            return nextLicenceEvalTime;
        }
    }

    /** What licence scopes are compared with on this machine. */
    PssLicenceMachineInfo getMachineInfo(String customerName);

    /**
     * Verifies the envelope's signature and returns the licence it carries.
     */
    PssLicence verifyLicenseEnvelope(PssLicenceEnvelope envelope) throws InvalidLicenceException;

    /**
     * Checks the licence's scope against the machine and works out its validity and expiry.
     */
    ScopeCheckResult checkIfLicenseInScopeAndComputeExpiryDate(PssLicence licence, PssLicenceRecord record,
            PssLicenceMachineInfo machineInfo, boolean dryRun) throws InvalidLicenceException;

    /** Evaluates every stored licence. */
    EvaluationResult evaluateLicences();
}
