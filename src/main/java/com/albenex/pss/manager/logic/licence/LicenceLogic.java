/*
 * Keeps this process's in-memory licensing state: which optional features are licensed and
 * running, the capacities, the device counts, the breach flags and the global expiry state. On a
 * non-worker instance, evaluateLicences asks the LicenceEvaluator for an evaluation result.
 * setLicensedFeatures then copies that result into the fields, compares it with the previous
 * state, fires listener events, updates the system warning and schedules a forced restart or the
 * next re-evaluation. Grid workers skip evaluation and mirror a WorkerLicenceState produced by
 * getWorkerLicenceState through applyWorkerLicenceState. Imports, deletions and central-manager
 * licence sets change PssLicenceRecord rows inside a database context, commit, and then
 * re-evaluate. Setters for live usage recompute the breach flags and fire events only when a flag
 * changes.
 */
package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.licence.PssLicence;
import com.albenex.pss.manager.model.licence.PssLicenceEnvelope;
import com.albenex.pss.manager.model.licence.PssLicenceGrant;
import com.albenex.pss.manager.model.licence.PssLicenceMachineInfo;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.grid.dto.WorkerLicenceState;
import com.albenex.pss.manager.metadata.CvmLicenceValidationMetadata;
import com.albenex.pss.manager.metadata.CvmLicencesMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;
import com.albenex.pss.manager.model.monitor.LicenceSystemWarning;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Uses logic, listeners and getReadOnlyContext from BaseLogic; the constructor is private, so
 * instances come only from create.
 */
public class LicenceLogic extends BaseLogic {
  static final Log LOG = Log.makeLog();

  /**
   * Delay before the scheduled restart runs once the restart state becomes WILL_RESTART; with 1,
   * logic.restart() runs about one minute after the evaluation that removed a restart-requiring
   * feature.
   */
  private static final int FORCE_RESTART_TIME_MINS = 1;
  private final LicenceEvaluator licenceEvaluator;
  private final PssServerListener.ConfigChangeListener listener;
  /**
   * Assigned by readSoftwareAssuranceHintsFile after the constructor returns, so it is still null
   * while the constructor's evaluation runs; shutdown dereferences it.
   */
  private InstallerSwAssuranceHintFileManager swaHintFile;

  // The running features are those active in this process. Features which require a restart are not added to or removed from the running set until
  // the process restarts; other features follow the licensing state immediately.
  // The licensed features are those currently granted by the licences, which may differ from the running set.
  private HashSet<PssOptionalFeature> runningFeatures = new HashSet<>();
  /**
   * On a non-worker instance this is replaced by the evaluator's feature set; on a worker it is a
   * copy of the mirrored running features.
   */
  private HashSet<PssOptionalFeature> licensedFeatures = new HashSet<>();

  // The evaluated device counts implied by licences
  private Map<PssDeviceLicenceGroup, Integer> deviceLicences = new HashMap<>();
  /**
   * Both values are copied from the granted features on each evaluation; for asset import users,
   * -1 means unlimited and 0 still permits one user, as isAssetImportUserBreach applies.
   */
  private long objectStorageCapacity, assetImportUserCapacity;
  /**
   * May be null; getDaysUntilSoftwareAssuranceExpires then reports 0.
   */
  private Date softwareAssuranceEndDate;

  /**
   * True only while the constructor runs; during that time setLicensedFeatures takes the licensed
   * features as running with no restart handling and fires no listener events, and
   * checkForLicenceBreaches does nothing after recomputing.
   */
  private boolean startingUp;
  /**
   * The published expiry state; it is replaced only when GlobalLicenceExpiryState.areEqual reports
   * a difference from the newly built state.
   */
  private GlobalLicenceExpiryState expiryState = new GlobalLicenceExpiryState();
  /**
   * Per-licence statuses from the last evaluation; the list is replaced, not edited, by each
   * evaluation.
   */
  private List<PssLicenceStatus> licences = new ArrayList<>();
  /**
   * Compared by CvmLicencesMetadata hash across evaluations to detect changes in the licences
   * offered to sites.
   */
  private List<PssLicenceRecord> licencesForSites = new ArrayList<>();

  // Pending forced restart and licence re-evaluation tasks (null if not scheduled)
  private ScheduledFuture<?> forceRestartTimer, evalLicencesTimer;
  /**
   * The public web address read at the last evaluation; the config listener compares it with the
   * current setting to decide whether to re-evaluate.
   */
  private String publicWebUri;
  /**
   * Assigned only in setLicensedFeatures, which runs only on non-worker instances.
   */
  private GrantedFeatures grantedFeatures;
  /**
   * Guards only cachedAssetImportUserCapacityUsed; the synchronized methods use the object's own
   * monitor instead.
   */
  private final Object mutex = new Object();

  // Used to diff the dynamic components of the licence state.
  private long objectStorageSpaceUsed; // Set externally but stored here as the live state is stored here
  /**
   * Each breach flag holds the last value computed by recomputeLicenceBreaches; the matching
   * inputs (isCentralManager, streamingEnabled and the like) are pushed in by the setters below.
   */
  private boolean objectStorageBreach, isCentralManager, centralManagerBreach;
  private boolean streamingEnabled, streamingBreach, clearanceExportEnabled, clearanceExportBreach, deviceCountExceeded, deviceLicenceBreach;
  private boolean middlewareExportEnabled, middlewareExportBreach;
  /**
   * Null means not yet computed; it is cleared whenever users or roles change.
   */
  private Long cachedAssetImportUserCapacityUsed;


  private LicenceLogic(Logic logic, PssServerListenerSet listeners, LicenceEvaluator licenceEvaluator) {
    super(logic, listeners);

    this.licenceEvaluator = licenceEvaluator;
    // Set before the first evaluation so that all licensed features start as running and no events
    // fire while construction is incomplete.
    startingUp = true;
    // Only non-worker instances evaluate licences; a worker instead takes its initial state from
    // the grid.
    if (!logic.gridLogic().isWorker()) {
      evaluateLicences();
    } else {
      setWorkerLicenceState();
    }

    // Cleared after the first evaluation so that later evaluations apply the restart rules to
    // feature changes.
    startingUp = false;
    listener = changes -> {
      // Locks the same monitor as the synchronized methods, so a settings-triggered re-evaluation
      // cannot interleave with addLicence, deleteLicence or the CVM updates.
      synchronized(this) {
        if (changes.vdsServerSettingsUpdated) {
          if (!StringUtil.areEqual(publicWebUri, logic.getSettings().getPublicWebUriOrNull())) {
            // Needed in case public address options changed
            evaluateLicences();
          }
        }
        // Changes to users or roles can change how many users hold the ASSET_IMPORT permission, so
        // the cached count is dropped and recomputed on the next read.
        if (changes.usersUpdated || changes.rolesUpdated) {
          clearCachedAssetImportUserCapacityUsed();
        }
      }
    };
    listeners.addServerListener(listener);
  }

  private void readSoftwareAssuranceHintsFile() throws FileNotFoundException {
    // The manager receives this fully constructed instance; a FileNotFoundException thrown here
    // propagates out of create.
    swaHintFile = new InstallerSwAssuranceHintFileManager(logic, this);
  }

  public static LicenceLogic create(Logic logic, PssServerListenerSet listeners) throws FileNotFoundException {
    // Uses the default evaluator bound to the same logic.
    return create(logic, listeners, new LicenceEvaluatorImpl(logic));
  }

  /**
   * Constructs the instance (which evaluates or mirrors licences) before reading the hint file, so
   * the hint manager always sees an instance whose state is already initialised.
   */
  public static LicenceLogic create(Logic logic, PssServerListenerSet listeners, LicenceEvaluator licenceEvaluator) throws FileNotFoundException {
    LicenceLogic licenceLogic = new LicenceLogic(logic, listeners, licenceEvaluator);
    licenceLogic.readSoftwareAssuranceHintsFile();
    return licenceLogic;
  }

  public void shutdown() {
    swaHintFile.shutdown();

    if (listener != null) {
      // Removes the listener registered by the constructor so that settings changes no longer
      // trigger evaluation after shutdown.
      listeners.removeServerListener(listener);
    }
  }

  public PssLicenceMachineInfo getMachineInfo(String customerName) {
    return licenceEvaluator.getMachineInfo(customerName);
  }

  public List<PssLicenceStatus> getLicences() {
    // Returns the field itself; because each evaluation assigns a new list, a caller holding this
    // reference keeps the earlier evaluation.
    return licences;
  }

  public List<PssLicenceRecord> getLicencesForSites() {
    return licencesForSites;
  }

  public Set<PssOptionalFeature> getLicencedFeatures() {
    return licensedFeatures;
  }

  public Set<PssOptionalFeature> getIncompatibleFeatures() { return grantedFeatures.incompatibleFeatures; }

  public Map<PssDeviceLicenceGroup, Integer> getDeviceLicences() {
    return deviceLicences;
  }

  public Map<PssDeviceLicenceGroup, PssDeviceLicenceCount> getDeviceLicenceCounts() {
    // Contains a breakdown of the device licence state
    return grantedFeatures.deviceLicences;
  }

  public boolean inConnectMode() {
    // Connect mode holds when the granted device licence state is ONLY_CONNECT_DEVICE_LICENCES.
    return grantedFeatures.deviceLicenceState == GrantedFeatures.DeviceLicenceState.ONLY_CONNECT_DEVICE_LICENCES;
  }

  public Map<String, PssDeviceLicenceCount> getUnknownDeviceLicences() {
    // Contains counts for device licence groups which are not recognised
    return grantedFeatures.unknownDeviceLicences;
  }

  public long getObjectStorageCapacity() {
    return objectStorageCapacity;
  }

  public long getAssetImportUserCapacity() {
    return assetImportUserCapacity;
  }

  public long getObjectStorageSpaceUsed() {
    return objectStorageSpaceUsed;
  }

  public long getAssetImportUserCapacityUsed() {
    // The first caller after a clear runs the user count query under the mutex; later callers
    // reuse the cached value until clearCachedAssetImportUserCapacityUsed runs.
    synchronized(mutex) {
      if (cachedAssetImportUserCapacityUsed == null) {
        computeAssetImportUserCapacityUsed();
      }
      return cachedAssetImportUserCapacityUsed;
    }
  }

  public void clearCachedAssetImportUserCapacityUsed() {
    synchronized(mutex) {
      cachedAssetImportUserCapacityUsed = null;
    }
  }

  public Date getSoftwareAssuranceEndDate() {
    return softwareAssuranceEndDate;
  }

  public boolean getCentralManagerBreach() {
    return centralManagerBreach;
  }

  public boolean getStreamingBreach() {
    return streamingBreach;
  }

  public GlobalLicenceExpiryState getGlobalLicenceExpiryState() {
    return expiryState;
  }

  /**
   * Stores the total and recomputes breaches; for example, with a capacity of 100 and 150 in use,
   * objectStorageBreach turns true and events fire if it was previously false.
   */
  public synchronized void setObjectStorageSpaceUsed(long totalObjectStorageMaxSize) {
    objectStorageSpaceUsed = totalObjectStorageMaxSize;
    checkForLicenceBreaches();
  }

  public boolean getObjectStorageSpaceBreach() {
    return objectStorageBreach;
  }

  public boolean isAssetImportUserBreach() {
    // Only counts as a breach while ASSET_IMPORT is running; for example, a capacity of 3 with 4
    // users is a breach, and a capacity of 0 with 1 user is not.
    if (!runningFeatures.contains(PssOptionalFeature.ASSET_IMPORT)) {
      return false;
    }
    if (assetImportUserCapacity == -1) {
      // Interpret 'unlimited' as never in breach
      return false;
    }
    if (assetImportUserCapacity == 0) {
      // A capacity of 0 still allows a single user, so in breach if more than one in use
      return getAssetImportUserCapacityUsed() > 1;
    }
    return getAssetImportUserCapacityUsed() > assetImportUserCapacity;
  }

  /**
   * Each of these setters stores its input and calls checkForLicenceBreaches, which acts only on a
   * DbCore instance.
   */
  public void setIsCentralManager(boolean isCentralManager) {
    this.isCentralManager = isCentralManager;
    checkForLicenceBreaches();
  }

  public void setStreamingEnabled(boolean streamingEnabled) {
    this.streamingEnabled = streamingEnabled;
    checkForLicenceBreaches();
  }

  public void setDeviceLicenceViolation(boolean deviceCountExceeded) {
    this.deviceCountExceeded = deviceCountExceeded;
    checkForLicenceBreaches();
  }

  public void setClearanceExportEnabled(boolean clearanceExportEnabled) {
    this.clearanceExportEnabled = clearanceExportEnabled;
    checkForLicenceBreaches();
  }

  public void setMiddlewareExportEnabled(boolean middlewareExportEnabled) {
    this.middlewareExportEnabled = middlewareExportEnabled;
    checkForLicenceBreaches();
  }

  public boolean willChangingPublicAddressAffectLicencing() {
    // True if any valid, unexpired licence is scoped to the web address, because re-evaluation
    // with a new address could change its validity.
    return getLicences().stream().anyMatch(l -> l.valid && !l.expired && l.hasWebAddressScope);
  }

  public final synchronized void applyWorkerLicenceState(WorkerLicenceState sls) {
    // A null state is ignored; the storage breach flag is always copied.
    if (sls != null) {
      objectStorageBreach = sls.objectStorageBreach;
      // The feature sets and the static feature state in PssOptionalFeature are rebuilt only when
      // the mirrored set differs; on a worker, the licensed set equals the running set.
      if (!runningFeatures.equals(sls.runningFeatures)){
        runningFeatures = new HashSet<>(sls.runningFeatures);
        licensedFeatures = new HashSet<>(sls.runningFeatures);
        PssOptionalFeature.initLicencedFeatures(runningFeatures);
        PssOptionalFeature.initEnabledFeatures(runningFeatures);
      }
    }
  }

  public WorkerLicenceState getWorkerLicenceState() {
    WorkerLicenceState sls = new WorkerLicenceState();
    sls.objectStorageBreach = objectStorageBreach;
    // Only features flagged replicateToGridWorkers are sent to workers, so a worker's running set
    // is a subset of the DbCore's running set.
    sls.runningFeatures = runningFeatures.stream().filter(f -> f.replicateToGridWorkers).collect(Collectors.toSet());
    return sls;
  }

  /**
   * Validates an envelope, then finds, creates or restores its record and checks its scope, all in
   * one context; a dry run or an unimportable result is rolled back, otherwise the record is saved
   * and audited and licences are re-evaluated.
   */
  public synchronized PssLicenceStatus addLicence(String licenceEnvelopeStr, String customerName, boolean dryRun, AuditSession auditSession) {
    if (!logic.gridLogic().isDbCore()) {
      throw new IllegalStateException("Cannot addLicence() on grid worker");
    }
    PssLicence licence = null;
    PssLicenceStatus result;

    try(PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
      PssLicenceRecord licenceRecord = null;
      ScopeCheckResult scr = null;
      InvalidLicenceReason invalidReason = null;
      List<String> invalidReasonArgs = null;

      try {
        // The caller signals an oversized file by passing this reason's name in place of the
        // envelope text.
        if (licenceEnvelopeStr.equals(InvalidLicenceReason.FILE_TOO_LARGE.toString())) {
          throw new InvalidLicenceException(InvalidLicenceReason.FILE_TOO_LARGE, "File exceeds maximum license size", List.of("1048576"));
        }

        PssLicenceEnvelope licenceEnvelope;
        try {
          // Any failure while parsing, including runtime errors, is reported as INVALID_FILE.
          licenceEnvelope = MetadataGsonBuilder.createSimpleGson().fromJson(licenceEnvelopeStr, PssLicenceEnvelope.class);

        } catch (Throwable t) {
          throw new InvalidLicenceException(InvalidLicenceReason.INVALID_FILE, "Invalid licence file");
        }

        // If verification throws InvalidLicenceException, licence stays null and the preview below
        // is computed with no grant.
        licence = licenceEvaluator.verifyLicenseEnvelope(licenceEnvelope);

        licenceRecord = ctxt.db.pssLicenceRecords.findById(licence.id);
        // An existing record leads to ALREADY_USED if expired, ID_ALREADY_IMPORTED if the envelope
        // text differs, or ALREADY_IMPORTED if it comes from the CVM or is not deleted; only a
        // soft-deleted record with the same envelope is restored.
        if(licenceRecord == null) {
          // No existing licence, so make a new one.
          licenceRecord = new PssLicenceRecord();
          licenceRecord.setLicenceId(licence.id);
          licenceRecord.setLicenceEnvelope(licenceEnvelopeStr);
          licenceRecord.setImportDate(DateUtil.getNow());
          licenceRecord.setCustomerName(StringUtil.defaultIfEmpty(customerName, ""));
        } else if (licenceRecord.isExpired()) {
          throw new InvalidLicenceException(InvalidLicenceReason.ALREADY_USED, "This licence has already been used and has expired");
        } else if(!StringUtil.areEqual(licenceRecord.getLicenceEnvelope(), licenceEnvelopeStr)) {
          throw new InvalidLicenceException(InvalidLicenceReason.ID_ALREADY_IMPORTED, "A licence with this ID has already been imported");
        } else if (licenceRecord.isFromCvm()) {
          throw new InvalidLicenceException(InvalidLicenceReason.ALREADY_IMPORTED, "This licence is imported at the central manager");
        } else if (licenceRecord.getDeletionDate() == null) {
          throw new InvalidLicenceException(InvalidLicenceReason.ALREADY_IMPORTED, "This licence has already been imported");
        }
        else {
          // The user deleted the licence previously but now has decided not to. Bring it back
          licenceRecord.setDeletionDate(null);
          licenceRecord.setInvalidDate(null);

          // The customer name of the existing record is kept in this case
        }

        // For a restored record this uses the kept customer name, not the customerName argument.
        PssLicenceMachineInfo machineInfo = getMachineInfo(licenceRecord.getCustomerName());
        scr = licenceEvaluator.checkIfLicenseInScopeAndComputeExpiryDate(licence, licenceRecord, machineInfo, dryRun);
        licenceRecord.setValidity(scr.validity);
        licenceRecord.setInvalidDate(scr.invalidDate);
        if (scr.expired) {
          licenceRecord.setExpired(true);
          licenceRecord.setExpiryDate(scr.expired ? null : scr.expiryDate);
        }
      } catch (InvalidLicenceException e) {
        // The INVALID state is set only inside this context, which the forced dry run below rolls
        // back.
        if (licenceRecord != null) {
          licenceRecord.setValidity(PssLicenceRecord.LicenceValidityState.INVALID);
        }

        invalidReason = e.reason;
        invalidReasonArgs = e.invalidReasonArgs;
      }

      PssLicenceGrant grant = licence == null ? null : licence.grant;
      // Works on a clone so the live grantedFeatures stay unchanged; the new grant's features are
      // evaluated against the combined grant and the current grant.
      GrantedFeatures globalGrantedFeatures = grantedFeatures.clone();
      if (grant != null) {
        globalGrantedFeatures.addGrant(grant, false);
      }
      GrantedFeatures newGrantedFeatures = GrantedFeatures.create(grant, false);
      newGrantedFeatures.evaluateFromGlobal(globalGrantedFeatures, grantedFeatures);

      result = new PssLicenceStatus(licenceRecord, licence, scr, invalidReason, invalidReasonArgs, newGrantedFeatures, grant == null ? null : grant.type);

      // Any result that cannot be imported is forced into a dry run, so rejected records are never
      // stored.
      if (!result.canImport()) {
        dryRun = true;
      }

      // Unless a dry run, now store the licence in the db
      if(dryRun) {
        ctxt.rollback();
      } else {
        // Update hash
        LicenceEvaluatorImpl.updateLicenseRowHash(licenceRecord);
        // A record loaded by findById is already attached to the context, so only a new record
        // needs an explicit save.
        if (licenceRecord.isTransient()) {
          ctxt.db.pssLicenceRecords.save(licenceRecord);
        }
        logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
            AuditTemplateType.LICENCE_IMPORT, licence.id);
        ctxt.commit();
      }
    }

    // Re-evaluation runs after the context is closed; the stored status is returned when the new
    // list contains this licence ID, and the preview result otherwise.
    if (!dryRun) {
      evaluateLicences();
      // Return the evaluated status of this licence if available
      String licenceId = licence.id;
      result = licences.stream().filter(ls -> StringUtil.areEqual(licenceId, ls.licenceId)).findFirst().orElse(result);
    }

    return result;
  }

  public synchronized void deleteLicence(long id, AuditSession auditSession) {
    // Must run on the DbCore; a missing or already-deleted record commits and returns without
    // re-evaluating.
    if (!logic.gridLogic().isDbCore()) {
      throw new Error("Cannot deleteLicence() on grid worker");
    }
    try (PssHibernateThreadContext ctxt = logic.getContext()) {
      PssLicenceRecord r = ctxt.db.pssLicenceRecords.getLocked(id);
      if (r == null) {
        // Not a problem.
        ctxt.commit();
        return;
      }
      if (r.getDeletionDate() != null) {
        ctxt.commit();
        return;
      }

      // Soft delete by marking the date, so the same licence can be imported again later
      r.setDeletionDate(DateUtil.getNow());
      
      // A record that came from the central manager also resets the CVM licences in the replicated
      // configuration.
      if (r.isFromCvm()) {
        logic.replicationLogic().updateConfiguration((cfg, context) -> cfg.resetCvmLicences());
      }

      logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
          AuditTemplateType.LICENCE_DELETE, r.getLicenceId());
      // The hash is updated after the deletion date is set, so it covers the soft delete.
      LicenceEvaluatorImpl.updateLicenseRowHash(r);
      ctxt.commit();
    }


    evaluateLicences();
  }

  /**
   * Apply the cvm licences. If null or not set then clear the cvm licences. If set then decode and evaluate them.
   */
  public synchronized void applyCvmLicences(CvmLicencesMetadata cvmLicences, CvmLicenceValidationMetadata cvmLicenceValidation) {
    Gson gson = MetadataGsonBuilder.createSimpleGson();
    try(PssHibernateThreadContext ctxt = logic.getContext()) {
      // Existing CVM records keyed by licence ID; Collectors.toMap throws if two of them share an
      // ID.
      List<PssLicenceRecord> oldLicences = ctxt.db.pssLicenceRecords.getCvmLicences();
      Map<String, PssLicenceRecord> oldLicencesById = oldLicences.stream().collect(Collectors.toMap(PssLicenceRecord::getLicenceId, l -> l));

      // Create records for each licence, using the licence ID to match with old records
      if (cvmLicences != null && cvmLicences.licences != null && cvmLicenceValidation != null &&
          cvmLicenceValidation.dateCreated != null) {

        for (CvmLicencesMetadata.Entry e : cvmLicences.licences) {
          PssLicenceEnvelope le;
          try {
            // A decode failure skips the entry; its old record stays in the map and is therefore
            // deleted by the purge loop.
            le = gson.fromJson(e.envelope, PssLicenceEnvelope.class);
          } catch (Throwable t) {
            // Log the error but don't throw it on - use whatever is correctly read in
            LOG.error(t, "Failed to decode CVM licence");
            continue;
          }

          // Removing the matched record from the map keeps it out of the purge loop below.
          PssLicenceRecord r = oldLicencesById.remove(le.licenceId);
          if (r == null) {
            // Perform this check again incase the licence has been imported locally
            r = ctxt.db.pssLicenceRecords.findById(le.licenceId);
            if (r == null) {
              r = new PssLicenceRecord();
              r.setLicenceId(le.licenceId);
            }
          }
          r.setLicenceEnvelope(e.envelope);
          r.setCustomerName(e.customerName);
          r.setValidity(PssLicenceRecord.LicenceValidityState.VALID);
          r.setInvalidDate(null);
          r.setExpired(false);
          r.setImportDate(e.importDate);
          r.setExpiryDate(e.expiryDate);
          r.setDeletionDate(null);
          r.setFromCvm(true);
          // Uses the entry's own validation info when present, otherwise the whole validation
          // metadata serialised as JSON.
          r.setCvmValidationInfo(e.cvmValidationInfo != null ? e.cvmValidationInfo : gson.toJson(cvmLicenceValidation));
          LicenceEvaluatorImpl.updateLicenseRowHash(r);
          if (r.isTransient()) {
            ctxt.db.pssLicenceRecords.save(r);
          }
        }
      }

      // Now purge the rest
      for (PssLicenceRecord r : oldLicencesById.values()) {
        // CVM records that are no longer listed are hard-deleted, unlike the soft delete in
        // deleteLicence.
        ctxt.db.pssLicenceRecords.delete(r);
      }

      ctxt.commit();
    }

    evaluateLicences();
  }

  /**
   * Overwrites the validation info on every CVM record, refreshes each hash, then re-evaluates so
   * the new validation takes effect.
   */
  public synchronized void applyCvmLicenceValidationInfo(CvmLicenceValidationMetadata cvmLicenceValidation) {
    Gson gson = MetadataGsonBuilder.createSimpleGson();
    try(PssHibernateThreadContext ctxt = logic.getContext()) {
      List<PssLicenceRecord> licences = ctxt.db.pssLicenceRecords.getCvmLicences();
      for (PssLicenceRecord r : licences) {
        r.setCvmValidationInfo(gson.toJson(cvmLicenceValidation));
        LicenceEvaluatorImpl.updateLicenseRowHash(r);
      }

      ctxt.commit();
    }

    evaluateLicences();
  }

  /**
   * Evaluate the licences and get the aggregated licencing details from the evaluator.
   */
  private void evaluateLicences() {
    if (logic.gridLogic().isWorker()) {
      // Workers mirror the licence state of the DbCore instead
      return;
    }

    // Records the address before evaluating so the config listener compares against the address
    // this evaluation used.
    publicWebUri = logic.getSettings().getPublicWebUriOrNull();
    setLicensedFeatures(licenceEvaluator.evaluateLicences());
  }

  /**
   * Set the overall licencing state from the evaluation result.
   */
  private synchronized void setLicensedFeatures(LicenceEvaluator.EvaluationResult evaluationResult) {
    // Update the in memory state
    grantedFeatures = evaluationResult.getGrantedFeatures();
    // This local state from the result is given restart and breach information before it is
    // compared with the expiryState field.
    GlobalLicenceExpiryState expiryState = evaluationResult.getGlobalLicenceState();
    boolean dynamicLicenceStateChange = false;

    licences = evaluationResult.getLicences();
    // Each licence's features are evaluated against the new global grant.
    licences.forEach(l -> l.features.evaluateFromGlobal(grantedFeatures, null));
    licensedFeatures = grantedFeatures.features;

    // Changes in the assurance end date, the device licences or the site licence hash count as a
    // dynamic change and fire an event after startup.
    if (!DateUtil.areEqual(softwareAssuranceEndDate, grantedFeatures.softwareAssuranceEndDate)) {
      dynamicLicenceStateChange = true;
    }
    softwareAssuranceEndDate = grantedFeatures.softwareAssuranceEndDate;

    objectStorageCapacity = grantedFeatures.objectStorageCapacity;
    assetImportUserCapacity = grantedFeatures.assetImportUserCapacity;

    if (!ObjectUtil.areEqual(deviceLicences, grantedFeatures.deviceLicences)) {
      dynamicLicenceStateChange = true;
    }
    deviceLicences = grantedFeatures.getEvaluatedDeviceLicences();

    if (!StringUtil.areEqual(new CvmLicencesMetadata(licencesForSites).getHash(),
        new CvmLicencesMetadata(evaluationResult.getLicencesForSites()).getHash())) {
      dynamicLicenceStateChange = true;
    }
    licencesForSites = evaluationResult.getLicencesForSites();

    if (startingUp) {
      runningFeatures = grantedFeatures.features;
    } else {
      boolean addedFeaturesWhichRequireRestart = false;
      boolean removedFeaturesWhichRequireRestart = false;

      // For example, a newly licensed feature that needs a restart stays out of the running set
      // and sets RESTART_REQUIRED; a lost one sets WILL_RESTART, which takes precedence; features
      // that need no restart change at once.
      for (PssOptionalFeature f : PssOptionalFeature.values()) {
        boolean licensed = licensedFeatures.contains(f);
        if (licensed != runningFeatures.contains(f)) {
          // Called for both gained and lost features.
          handleNewLicencedFeatures(f);
          if (f.getRequiresRestart()) {
            if (licensed) {
              addedFeaturesWhichRequireRestart = true;
            } else {
              removedFeaturesWhichRequireRestart = true;
            }
          } else {
            // Feature not related to restart, so make available now
            if (licensed) {
              runningFeatures.add(f);
            } else {
              runningFeatures.remove(f);
            }
            dynamicLicenceStateChange = true;
          }
        }
      }

      if (removedFeaturesWhichRequireRestart) {
        expiryState.restartState = GlobalLicenceRestartState.WILL_RESTART;
      } else if (addedFeaturesWhichRequireRestart) {
        expiryState.restartState = GlobalLicenceRestartState.RESTART_REQUIRED;
      }
    }
    PssOptionalFeature.initLicencedFeatures(runningFeatures);

    // Runs after licensedFeatures is updated, because the central manager, streaming and
    // middleware breaches depend on it.
    if (recomputeLicenceBreaches()) {
      dynamicLicenceStateChange = true;
    }

    addBreachesToExpiryState(expiryState);

    // The change event is suppressed during startup, but the system warning is still updated.
    if (!GlobalLicenceExpiryState.areEqual(expiryState, this.expiryState)) {
      this.expiryState = expiryState;
      if (!startingUp) {
        listeners.fireGlobalLicenceExpiryStateChanged(expiryState);
      }

      updateSystemWarning();
    }
    if(dynamicLicenceStateChange && !startingUp) {
      // Something in the licences state has changed so fire an event
      listeners.fireDynamicLicenceStateChanged();
    }

    // Permission visibility and settings-dependent permissions are refreshed on every evaluation.
    PssPermission.setVisibilityBasedOnLicensedFeatures();

    PssPermissions.updateForSettings(logic.getSettings().get());

    LOG.info("Global licencing status: %s [%s]", expiryState, StringUtil.cList(grantedFeatures.features));

    // The restart task is scheduled only once; it is cancelled if a later evaluation leaves
    // WILL_RESTART.
    if (expiryState.restartState == GlobalLicenceRestartState.WILL_RESTART) {
      if (forceRestartTimer == null) {
        LOG.info("Licence system will force a restart in %s mins", FORCE_RESTART_TIME_MINS);
        forceRestartTimer = logic.scheduleLongTask(() -> {
          LOG.info("Licence system forcing a restart");
          logic.restart();
        }, FORCE_RESTART_TIME_MINS, TimeUnit.MINUTES);
      }
    } else if (forceRestartTimer != null) {
      forceRestartTimer.cancel(false);
      forceRestartTimer = null;
    }

    // When null, any existing re-evaluation timer is left as it is.
    Date nextLicenceEvalTime = evaluationResult.getNextLicenceEvalTime();
    if (nextLicenceEvalTime != null) {
      if (evalLicencesTimer != null) {
        evalLicencesTimer.cancel(false);
      }

      Date now = DateUtil.getNow();
      // Add buffer time so the re-evaluation happens after the evaluation time has been passed, never on it
      long msToReval = 5000 + (nextLicenceEvalTime.getTime() - now.getTime());
      LOG.info("%s hours to next licence evaluation", msToReval / 3600_000d);
      evalLicencesTimer = logic.scheduleLongTask(() -> {
        synchronized(this) {
          // Cleared under the lock before re-evaluating, because evaluation may schedule a new
          // timer.
          evalLicencesTimer = null;
          evaluateLicences();
        }
      }, Math.max(5000, msToReval), TimeUnit.MILLISECONDS);

    }
  }

  private void handleNewLicencedFeatures(PssOptionalFeature feature) {
    // Only ROUTINE_RECORDING has an action, and it runs whether the feature was gained or lost.
    if(feature == PssOptionalFeature.ROUTINE_RECORDING) {
      logic.customFieldsLogic().updateMediaStatusFieldOnRoutineRecordingLicence();
    }
  }

  /**
   * Set the worker instance licence state by mirroring the running features of the DbCore instance.
   */
  private synchronized void setWorkerLicenceState() {
    licensedFeatures.clear();
    if (startingUp) {
      runningFeatures.clear();
      PssOptionalFeature.initLicencedFeatures(runningFeatures);
      PssOptionalFeature.initEnabledFeatures(runningFeatures);
    }
    applyWorkerLicenceState(logic.gridLogic().getWorkerInitialLicenceState());
  }

  /** Diffs the state in order to determine if a dynamic licencing event has occurred which matters and sets the internal field to the latest state */
  private boolean recomputeLicenceBreaches() {
    if (!logic.gridLogic().isDbCore()) {
      return false;
    }
    boolean result = false;
    if (objectStorageBreach != (objectStorageBreach = objectStorageSpaceUsed > objectStorageCapacity)) {
      // Changed
      result = true;
    }
    if (centralManagerBreach != (centralManagerBreach = isCentralManager && !licensedFeatures.contains(PssOptionalFeature.CENTRAL_MANAGER))) {
      result = true;
    }
    if (streamingBreach != (streamingBreach = streamingEnabled && !licensedFeatures.contains(PssOptionalFeature.STREAMING))) {
      result = true;
    }
    if (clearanceExportBreach != (clearanceExportBreach = clearanceExportEnabled && !licensedFeatures.contains(PssOptionalFeature.STREAMING))) {
      result = true;
    }
    if (deviceLicenceBreach != (deviceLicenceBreach = deviceCountExceeded)) {
      result = true;
    }
    if (middlewareExportBreach != (middlewareExportBreach = middlewareExportEnabled && !licensedFeatures.contains(PssOptionalFeature.MIDDLEWARE_EXPORT))) {
      result = true;
    }
    return result;
  }

  /**
   * Clones the published state so the object already handed to listeners is not changed; the
   * dynamic event fires whenever any breach flag changed.
   */
  private void checkForLicenceBreaches() {
    if (!logic.gridLogic().isDbCore()) {
      return;
    }
    if (recomputeLicenceBreaches() && !startingUp) {
      // Something in the breach state has changed so build a new expiry state
      GlobalLicenceExpiryState newExpiryState = expiryState;
      if (newExpiryState != null) {
        newExpiryState = newExpiryState.clone();
        addBreachesToExpiryState(newExpiryState);
        // If it differs from the current one, store it and fire the change event
        if (!GlobalLicenceExpiryState.areEqual(newExpiryState, expiryState)) {
          expiryState = newExpiryState;
          listeners.fireGlobalLicenceExpiryStateChanged(newExpiryState);
        }
      }

      updateSystemWarning();
      listeners.fireDynamicLicenceStateChanged();
    }
  }

  private void updateSystemWarning() {
    // Adds at most one licence warning, and clears every licence warning once the state has none.
    List<LicenceSystemWarning> licenceWarnings = logic.getWarnings(LicenceSystemWarning.class);
    if (expiryState.hasWarnings()) {
      if (licenceWarnings.isEmpty()) {
        logic.addWarning(new LicenceSystemWarning(UiBundle.Key.SystemWarningLicenceSystemTitle, UiBundle.Key.SystemWarningLicenceSystemDesc));
      }
    } else {
      for(LicenceSystemWarning warning: licenceWarnings) {
        logic.clearWarning(warning);
      }
    }
  }

  private void addBreachesToExpiryState(GlobalLicenceExpiryState expiryState) {
    expiryState.objectStorageBreach = objectStorageBreach;
    expiryState.centralManagerBreach = centralManagerBreach;
    expiryState.streamingBreach = streamingBreach;
    expiryState.clearanceExportBreach = clearanceExportBreach;
    // The state's device count breach takes the device licence breach flag.
    expiryState.deviceCountBreach = deviceLicenceBreach;
    expiryState.middlewareExportBreach = middlewareExportBreach;
  }

  public Long getDaysUntilSoftwareAssuranceExpires(){
    if (softwareAssuranceEndDate == null) {
      return 0L;
    }

    LocalDateTime now = DateUtil.getLocalDateTime();
    LocalDateTime endDate = DateUtil.UtcDateToLocalDateTime(softwareAssuranceEndDate);
    // Counts whole days, so 36 hours left gives 1; a past end date gives 0.
    long daysLeft = now.until(endDate, ChronoUnit.DAYS);
    if (daysLeft < 0) {
      return 0L;
    }
    return daysLeft;
  }

  public Long getDaysUntilNextLicenseExpires() {
    if (licences == null || licences.isEmpty()) {
      return 0L;
    }

    List<LocalDateTime> licencesNotExpired = new ArrayList<>();
    LocalDateTime now = DateUtil.getLocalDateTime();
    // Only expiries after now are kept; for example, licences expiring in 3 and 10 days give 3.
    for (PssLicenceStatus licence : licences) {
      LocalDateTime licenceExpiry = DateUtil.UtcDateToLocalDateTime(licence.expiryDate);
      if (licenceExpiry != null && now.isBefore(licenceExpiry)) {
        licencesNotExpired.add(licenceExpiry);
      }
    }

    if (licencesNotExpired.isEmpty()) {
      return 0L;
    }

    // Find the earliest date
    return now.until(licencesNotExpired.stream().min(LocalDateTime::compareTo).get(), ChronoUnit.DAYS);
  }

  /**
   * Does not take the mutex itself; getAssetImportUserCapacityUsed calls it while holding the
   * mutex, and it runs the count inside a read-only context.
   */
  public void computeAssetImportUserCapacityUsed() {
    try (PssHibernateThreadContext readOnlyContext = getReadOnlyContext()) {
      cachedAssetImportUserCapacityUsed = (long)logic.userAndGroupLogic().countUsersWithPermissions(PssPermission.ASSET_IMPORT);
    }
  }

  /**
   * Re-evaluates the licences after a licence state change at the active core and notifies listeners.
   */
  public void licenceStateChangeAtActiveCore() {
    evaluateLicences();
    // Fires the dynamic event even when evaluation found no change, since setLicensedFeatures
    // fires it only on a change.
    listeners.fireDynamicLicenceStateChanged();
  }

  /**
   * These test hooks overwrite the fields directly, with no re-evaluation and no events.
   */
  public void unitTest_adjustDeviceLicences(HashMap<PssDeviceLicenceGroup, Integer> counts) {
    deviceLicences = counts;
  }

  public void unitTest_adjustAssetImportCapacity(long assetImportUserCapacity) {
    this.assetImportUserCapacity = assetImportUserCapacity;
  }
}
