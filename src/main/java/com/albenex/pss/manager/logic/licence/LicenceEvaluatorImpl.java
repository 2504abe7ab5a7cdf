/*
 * Evaluation runs per stored record in a fixed order: row hash check, parse of the stored envelope
 * JSON, signature verification, then a scope and expiry check against this machine's info. Each
 * record gets a status. Only statuses that are valid and not expired add their grant to one shared
 * GrantedFeatures. The others set the invalid or expired flag of the global state. Any code that
 * changes a hashed field of a record must call updateLicenseRowHash afterwards, or the next
 * evaluation refuses that record. Since verifyLicenseEnvelope throws for every envelope,
 * evaluateLicences never reaches the scope check.
 */
package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.licence.PssLicence;
import com.albenex.pss.manager.model.licence.PssLicenceEnvelope;
import com.albenex.pss.manager.model.licence.PssLicenceMachineInfo;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;
import com.albenex.pss.manager.model.licence.PssLicenceScope;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Evaluates the licence records stored in the database. A licence counts only if its envelope's
 * signature verifies against the licence issuer's verification key, its row is unchanged (row
 * hash), and its scope and dates hold on this machine. This build holds no verification key, so no
 * envelope verifies: imports are refused and stored licences grant nothing.
 */
public class LicenceEvaluatorImpl implements LicenceEvaluator {

    private static final Log LOG = Log.makeLog();

    /**
     * Supplies the settings, the read-only database context and the production mode flag.
     */
    private final Logic logic;

    public LicenceEvaluatorImpl(Logic logic) {
        this.logic = logic;
    }

    /**
     * Stores the hash over the record's fields, so that a row changed outside the server is seen.
     */
    public static void updateLicenseRowHash(PssLicenceRecord record) {
        // Call this after setting any hashed field; evaluateLicences recomputes the hash and
        // refuses a record whose stored hash differs.
        record.setRowHash(computeRowHash(record));
    }

    static String computeRowHash(PssLicenceRecord r) {
        // The fields are joined in a fixed order, with newlines between them. The row hash itself
        // is left out, so storing it does not change the result. Null strings append as "null" and
        // null dates as empty text. Reordering fields or changing these forms would make every
        // stored hash mismatch.
        StringBuilder sb = new StringBuilder();
        sb.append(r.getLicenceId()).append('\n')
                .append(r.getLicenceEnvelope()).append('\n')
                .append(r.getCustomerName()).append('\n')
                .append(time(r.getImportDate())).append('\n')
                .append(r.getValidity()).append('\n')
                .append(time(r.getInvalidDate())).append('\n')
                .append(r.isExpired()).append('\n')
                .append(time(r.getExpiryDate())).append('\n')
                .append(time(r.getDeletionDate())).append('\n')
                .append(r.isFromCvm()).append('\n')
                .append(r.getCvmValidationInfo());
        try {
            // Every Java platform must support SHA-256, so this Error is not expected in practice.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return StringUtil.toHex(md.digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e);
        }
    }

    /**
     * Dates enter the hash as epoch milliseconds, so time zone and formatting cannot change it.
     */
    private static String time(Date d) {
        return d == null ? "" : Long.toString(d.getTime());
    }

    @Override
    public PssLicenceMachineInfo getMachineInfo(String customerName) {
        PssLicenceMachineInfo info = new PssLicenceMachineInfo();
        info.level = PssLicenceScope.CURRENT_SCOPE_LEVEL;
        info.version = Version.getApplicationVersionLabel();
        info.effectiveBuildDate = Version.getSoftwareAssuranceEffectiveBuildDate();
        info.hardwareId = OsUtil.computeHardwareId();
        info.publicWebAddress = logic.getSettings().getPublicWebUriOrNull();
        info.customerName = customerName;
        info.basestationId = Basestation.LOCAL.getUuid();
        info.dateCreated = DateUtil.getNow();
        // Outside production mode dev is true, which lets licences scoped to development be in
        // scope.
        info.dev = !logic.productionMode();
        return info;
    }

    /**
     * Refuses every envelope: the key that licence signatures are checked with is not part of
     * this build.
     */
    @Override
    public PssLicence verifyLicenseEnvelope(PssLicenceEnvelope envelope) throws InvalidLicenceException {
        // A stored text that parses to a null envelope is refused as an invalid file.
        if (envelope == null) {
            throw new InvalidLicenceException(InvalidLicenceReason.INVALID_FILE, "Invalid licence file");
        }
        // Every non-null envelope ends here, so each record in evaluateLicences fails before its
        // scope check.
        LOG.warn("Licence %s refused: no licence verification key is available to check its signature", envelope.licenceId);
        throw new InvalidLicenceException(InvalidLicenceReason.INVALID_FILE, "The licence signature cannot be verified");
    }

    @Override
    public ScopeCheckResult checkIfLicenseInScopeAndComputeExpiryDate(PssLicence licence, PssLicenceRecord record,
            PssLicenceMachineInfo machineInfo, boolean dryRun) throws InvalidLicenceException {
        ScopeCheckResult scr = new ScopeCheckResult();
        PssLicenceScope scope = licence.scope;
        Date now = DateUtil.getNow();
        // A licence without a scope is refused outright rather than treated as unrestricted.
        if (scope == null) {
            throw new InvalidLicenceException(InvalidLicenceReason.INVALID_FILE, "Licence has no scope");
        }
        scr.hasWebAddressScope = scope.hasWebAddressScope();
        // All conditions must hold. A list scope is unrestricted when it is null or empty. The dev
        // flag restricts only when it is true. A start date still in the future makes the licence
        // out of scope, not expired.
        boolean inScope = matches(scope.hardwareIds, machineInfo.hardwareId)
                && matches(scope.publicWebAddresses, machineInfo.publicWebAddress)
                && matches(scope.basestationIds, machineInfo.basestationId)
                && matches(scope.platformSerials, machineInfo.platformSerial)
                && (StringUtil.isEmpty(scope.customerName) || StringUtil.areEqual(scope.customerName, machineInfo.customerName))
                && (scope.dev == null || !scope.dev || Boolean.TRUE.equals(machineInfo.dev))
                && (scope.startDate == null || !now.before(scope.startDate));
        Date expiry = scope.expiryDate;
        // Days count in whole 24-hour periods from the import date. For example, an import at 1000
        // ms with validForDays 2 gives 1000 + 172800000 = 172801000 ms. The earlier of this and
        // the fixed expiry date is used.
        if (scope.validForDays != null && record != null && record.getImportDate() != null) {
            Date byDays = new Date(record.getImportDate().getTime() + scope.validForDays * 24L * 3600_000L);
            expiry = expiry == null || byDays.before(expiry) ? byDays : expiry;
        }
        scr.expiryDate = expiry;
        // Expiry takes effect at the exact expiry instant: a now equal to the expiry already
        // counts as expired.
        scr.expired = expiry != null && !now.before(expiry);
        if (inScope) {
            scr.validity = PssLicenceRecord.LicenceValidityState.VALID;
        } else {
            scr.validity = PssLicenceRecord.LicenceValidityState.INVALID;
            // A previously recorded invalid date is kept, so repeated evaluations do not move it
            // forward; otherwise now is used.
            scr.invalidDate = record != null && record.getInvalidDate() != null ? record.getInvalidDate() : now;
        }
        return scr;
    }

    private static boolean matches(List<String> allowed, String value) {
        // A null machine value never matches a non-empty list. For example, hardwareIds [A]
        // against null gives false.
        return allowed == null || allowed.isEmpty() || (value != null && allowed.contains(value));
    }

    @Override
    public EvaluationResult evaluateLicences() {
        GrantedFeatures granted = new GrantedFeatures();
        GlobalLicenceExpiryState state = new GlobalLicenceExpiryState();
        List<PssLicenceStatus> statuses = new ArrayList<>();
        List<PssLicenceRecord> forSites = new ArrayList<>();
        List<PssLicenceRecord> records;
        // The context closes before the loop, so the evaluation work below runs without holding
        // it.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            records = ctxt.db.pssLicenceRecords.findVisible();
        }
        for (PssLicenceRecord record : records) {
            PssLicence licence = null;
            ScopeCheckResult scr = null;
            InvalidLicenceReason reason = null;
            List<String> reasonArgs = null;
            try {
                // The hash is checked before parsing, so a row edited outside the server is
                // refused even if its envelope would verify.
                if (!StringUtil.areEqual(record.getRowHash(), computeRowHash(record))) {
                    throw new InvalidLicenceException(InvalidLicenceReason.INVALID_FILE, "Licence record has been changed");
                }
                PssLicenceEnvelope envelope = MetadataGsonBuilder.createSimpleGson().fromJson(record.getLicenceEnvelope(), PssLicenceEnvelope.class);
                licence = verifyLicenseEnvelope(envelope);
                scr = checkIfLicenseInScopeAndComputeExpiryDate(licence, record, getMachineInfo(record.getCustomerName()), false);
            } catch (InvalidLicenceException e) {
                reason = e.reason;
                reasonArgs = e.invalidReasonArgs;
            } catch (RuntimeException e) {
                LOG.error(e, "Failed to read licence %s", record.getLicenceId());
                reason = InvalidLicenceReason.INVALID_FILE;
            }
            // This is built even for refused licences, from a null grant and so empty, so that
            // each status carries what that licence itself grants.
            GrantedFeatures own = GrantedFeatures.create(licence == null ? null : licence.grant, record.isFromCvm());
            PssLicenceStatus status = new PssLicenceStatus(record, licence, scr, reason, reasonArgs, own,
                    licence == null || licence.grant == null ? null : licence.grant.type);
            statuses.add(status);
            // Invalidity takes precedence: only a valid licence can count as expired, and only a
            // valid and current one adds its grant.
            if (status.valid && !status.expired) {
                granted.addGrant(licence.grant, record.isFromCvm());
                if (licence.grant.shouldReplicateToSite()) {
                    forSites.add(record);
                }
            } else if (!status.valid) {
                state.invalidLicence = true;
            } else {
                state.expiredLicence = true;
            }
        }
        // No next evaluation time is worked out here, so null is passed, and the expiry state
        // stays OK.
        return new EvaluationResult(granted, state, statuses, forSites, null);
    }
}
