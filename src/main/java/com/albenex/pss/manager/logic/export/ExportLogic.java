/*
 * Manages the export-job lifecycle on the node whose grid role reports isDbCore: it seeds export
 * profiles, creates the local runners and hands them to an ExportJobScheduler, and records every
 * add, update, retry, delete and confirmation in the database and the audit log. The scheduler and
 * listeners are told about each change, usually after commit. Nodes that are not the core send job
 * and clip-status updates to the core through GridLogic. A second part checks offsite-service
 * profile settings from the web API: it swaps a placeholder for the stored secrets, encrypts new
 * secrets and unlocks uploaded certificates held in the HTTP session. start must run before
 * initComplete, because the runners need the scheduler that start creates.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.i18n.LocaleUtil;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.export.TargetVideoFormat;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.model.ExportProfileBoxConfig;
import com.albenex.pss.manager.model.ExportProfileCryptshareConfig;
import com.albenex.pss.manager.model.ExportProfileEvidenceComConfig;
import com.albenex.pss.manager.model.ExportProfileJustizboxConfig;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.lock.LockException;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.manager.model.monitor.ExportFailWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.CertificateResourceUtil;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.mediaserver.CodecHardwareCapabilities;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.hibernate.Hibernate;

/**
 * Shared by all callers of the node's logic; its mutable state is the scheduler reference and the
 * hardware-acceleration results. Writes to ExportJob rows go through doUpdateExportJob, mostly
 * under exportLock, and scheduler and listener notification happens outside that lock.
 */
public class ExportLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();


    /**
     * This lock is obtained whenever an ExportJob is changed in the database.
     * It should be used whenever an ExportJob is potentially accessed by more than one thread.
     */
    private final Object exportLock = new Object();

    /**
     * Builds the default job description from an incident and a profile; set once in the
     * constructor and only read afterwards.
     */
    private ExportDescriptionGenerator descriptionGenerator;
    /**
     * Stays null on nodes that are not the database core, because only start creates it and only
     * in that case. addExportRunner, exportRunnerGone, shutdown and findExportJobs check for null;
     * the other methods that use it assume the core role.
     */
    private ExportJobScheduler exportScheduler;

    /**
     * Values for the updateAction argument of doUpdateExportJob. Its switch maps these two to the
     * EXPORT_UPDATE and EXPORT_RETRY audit templates, and logs any other string through
     * EXPORT_ACTION_UNKNOWN together with the string itself.
     */
    public static final String UPDATE_ACTION = "Update";
    public static final String RETRY_ACTION = "Retry";

    /**
     * Only calculateHardwareAccelerationInfo sets this, and only to true; nothing in this class
     * clears it.
     */
    private boolean usingHardwareAccelerate;
    /**
     * Null unless calculateHardwareAccelerationInfo found that acceleration was requested but
     * cannot be used; it then holds the reason and the codec error log.
     */
    private HardwareAccelerationError hardwareAccelerationError;

    /**
     * Public entry point: builds the description generator from the logic's init settings and
     * delegates to the package-private constructor.
     */
    public ExportLogic(Logic logic, PssServerListenerSet listeners) {
        this(logic, listeners, new ExportDescriptionGenerator(logic.getInitSettings()));
    }

    /**
     * Accepts a ready-made description generator, so a caller in this package can supply its own
     * instead of the one built from init settings.
     */
    ExportLogic(Logic logic, PssServerListenerSet listeners, ExportDescriptionGenerator generator) {
        super(logic, listeners);
        descriptionGenerator = generator;
    }

    @Override
    public void start() {
        // Passing null makes the package-private overload create a real ExportJobScheduler on the
        // core node.
        start(null);
    }

    /**
     * On the database core, seeds profiles and migrates priorities before the scheduler exists, so
     * no runner can pick up a job while those one-off updates run. A non-null argument is used in
     * place of a new scheduler.
     */
    void start(ExportJobScheduler exportScheduler) {
        // Sets a static shared by every TargetVideoFormat, so the configured ffmpeg thread cap
        // applies to the whole process and not only to this instance.
        TargetVideoFormat.MAX_THREADS = getInitSettings().getMaxFfmpegThreads();
        if (logic.gridLogic().isDbCore()) {
            setupExportProfiles();
            checkExportJobPriorities();

            // Only place the scheduler is assigned; on a non-core node this line is skipped and
            // the field stays null.
            this.exportScheduler = exportScheduler == null ? new ExportJobScheduler(logic, listeners) : exportScheduler;

        }
    }

    /**
     * Brings export profiles into the expected shape. The full pass over every ExportProfileType
     * runs only while the setupExportProfiles installation flag is false; the clearance-file step
     * has its own flag; the later types are added whenever a profile of that type is missing, so
     * this method can run on every start.
     */
    void setupExportProfiles() {
        // initialise export profiles
        try (PssHibernateThreadContext ctxt = getContext()) {

            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            // Once the flag is set this block is skipped for good, so later edits to these
            // profiles by administrators are not overwritten on restart.
            if (!installationFlags.getSetupExportProfiles()) {

                // get any existing export profiles
                List<ExportProfile> exportProfiles = ctxt.db.exportProfiles.findAll();

                // setup each type
                for (ExportProfileType ept : ExportProfileType.values()) {

                    // Reuses the first stored profile of this type; if none exists a fresh
                    // transient profile is built and saved at the end of the iteration.
                    ExportProfile profile =
                            exportProfiles.stream()
                                    .filter(p -> p.getType() == ept)
                                    .findFirst()
                                    .orElse(new ExportProfile());

                    // A profile that already exists counts as an upgrade. That choice changes
                    // several defaults below: title pages become YES instead of YES_EDITABLE,
                    // overlay becomes NO instead of YES, and an upgraded DVD profile keeps NTSC
                    // editable only when the settings allow DVD media to be overridden.
                    boolean isUpgrade = !profile.isTransient();

                    boolean visible = ept.isUserSelectable();
                    // XMP profiles are shown only when a clip-metadata template file name is
                    // configured, whatever the type's own isUserSelectable value says.
                    if (ept == ExportProfileType.XMP) {
                        visible = getInitSettings().getXmpExportClipMetadataTemplateFileName() != null;
                    }

                    // genetec export is never visible
                    if (ept == ExportProfileType.GENETEC_CLEARANCE) {
                        visible = false;
                    }

                    profile.setVisible(visible);
                    // The ACL is turned on for hidden profiles and for types that init settings
                    // mark as not visible; for example, a visible VIDEO_MP4 type that settings
                    // also show gets aclEnabled false.
                    profile.setAclEnabled(!visible || !getInitSettings().isExportProfileTypeVisible(ept));
                    // Only VIDEO_MP4 can become the default profile, and only when its ACL is off,
                    // so at most one profile is marked default by this loop.
                    profile.setDefaultProfile(!profile.isAclEnabled() && ept == ExportProfileType.VIDEO_MP4);

                    profile.setName(ept.toString());
                    profile.setOutputDirectory("");

                    // Types without title pages get NOT_APPLICABLE; otherwise the upgrade flag
                    // picks between a fixed YES and an editable YES.
                    profile.setTitlePages(ept.getHasTitlePages() ?
                                    (isUpgrade ? ExportProfile.OptionalExportBool.YES : ExportProfile.OptionalExportBool.YES_EDITABLE)
                                    : ExportProfile.OptionalExportBool.NOT_APPLICABLE);

                    profile.setOverlay(ept.getCanAddOverlay() ?
                                    (isUpgrade ? ExportProfile.OptionalExportBool.NO : ExportProfile.OptionalExportBool.YES)
                                    : ExportProfile.OptionalExportBool.NOT_APPLICABLE);

                    // Every type except VIDEO_MP4 and VIDEO_DVD offers converted footage set to
                    // YES; those two get NOT_APPLICABLE.
                    profile.setConvertedFootage(ept != ExportProfileType.VIDEO_MP4 && ept != ExportProfileType.VIDEO_DVD ?
                                            ExportProfile.OptionalExportBool.YES : ExportProfile.OptionalExportBool.NOT_APPLICABLE);

                    profile.setIncludeCommitFile(true);
                    profile.setOverwriteExistingFiles(false);
                    profile.setMetadataLevel(ExportProfile.MetadataGenerationLevel.PARENT_AND_CHILDREN);

                    if (ept.getCanAddWatermark()) {
                        // Starts from the profile's current watermark default, false when none is
                        // stored. For EVIDENCE_EXPORT and XMP, init settings then get the final
                        // say and receive that current value as their fallback argument.
                        boolean applyWatermark = profile.getApplyWatermark() != null && profile.getApplyWatermark().getDefault();
                        if (ept == ExportProfileType.EVIDENCE_EXPORT) {
                            applyWatermark = getInitSettings().getWatermarkEvidenceExports(applyWatermark);
                        } else if (ept == ExportProfileType.XMP) {
                            applyWatermark = getInitSettings().getWatermarkXmpExports(applyWatermark);
                        }
                        profile.setApplyWatermark(applyWatermark ? ExportProfile.OptionalExportBool.YES : ExportProfile.OptionalExportBool.NO);
                    } else {
                        profile.setApplyWatermark(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    }

                    // some configuration options vary by profile type
                    // default them to this for a particular profile type
                    switch (ept) {
                        case EVIDENCE_EXPORT:
                            profile.setOriginalFootage(ExportProfile.OptionalExportBool.NO_EDITABLE);
                            profile.setExportMetadataTemplate(new ExportProfileTemplate(true));
                            break;
                        case GENETEC_CLEARANCE:
                            profile.setOriginalFootage(ExportProfile.OptionalExportBool.NO_EDITABLE);
                            break;
                        case CC_VAULT_INCIDENT:
                            profile.setOriginalFootage(ExportProfile.OptionalExportBool.YES);
                            break;
                        default:
                            profile.setOriginalFootage(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                            break;
                    }

                    profile.setConfidentialMetadata(ept == ExportProfileType.EVIDENCE_EXPORT ?
                                    ExportProfile.OptionalExportBool.NO_EDITABLE
                                    : ExportProfile.OptionalExportBool.NOT_APPLICABLE);

                    profile.setFilePerClip(ept == ExportProfileType.EVIDENCE_EXPORT ?
                                    ExportProfile.OptionalExportBool.YES
                                    : ExportProfile.OptionalExportBool.NOT_APPLICABLE);

                    if (ept == ExportProfileType.VIDEO_DVD) {
                        // Keeps a stored NTSC default when it is applicable; otherwise the default
                        // comes from whether the JVM default locale is an NTSC locale.
                        boolean def = profile.getNtscDvd() != null && profile.getNtscDvd() != ExportProfile.OptionalExportBool.NOT_APPLICABLE ?
                                profile.getNtscDvd().getDefault()
                                : LocaleUtil.isNtscLocale(Locale.getDefault());

                        // A new DVD profile is always editable; an upgraded one is editable only
                        // when the settings report getCanOverrideDvdMedia.
                        boolean editable = !isUpgrade || logic.getSettings().getCanOverrideDvdMedia();
                        profile.setNtscDvd(ExportProfile.OptionalExportBool.from(def, editable));
                    } else {
                        profile.setNtscDvd(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    }

                    // Only new profiles are passed to save; stored profiles are changed in place
                    // and are not passed to save.
                    if (profile.isTransient()) {
                        profile.setType(ept);
                        ctxt.db.exportProfiles.save(profile);
                    }
                }

                // Set only after every type has been handled; the commit at the end of the method
                // is the only one here, so profiles and flags are committed together.
                installationFlags.setSetupExportProfiles(true);

            }

            // special case for adding clearance file profile
            if (!installationFlags.getAddedClearanceFileExportProfile()) {

                // Looks up an existing clearance-file profile first, so a type seeded by the loop
                // above is not duplicated; the new profile marks every option NOT_APPLICABLE and
                // records both parent and child metadata.
                ExportProfile profile = ctxt.db.exportProfiles.getForType(ExportProfileType.CLEARANCE_FILE);
                if (profile == null) {
                    profile = new ExportProfile();
                    profile.setName(ExportProfileType.CLEARANCE_FILE.toString());
                    profile.setTitlePages(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setOverlay(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setApplyWatermark(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setNtscDvd(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setOriginalFootage(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setConfidentialMetadata(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setFilePerClip(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setConvertedFootage(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setMetadataLevel(ExportProfile.MetadataGenerationLevel.PARENT_AND_CHILDREN);

                    profile.setType(ExportProfileType.CLEARANCE_FILE);

                    ctxt.db.exportProfiles.save(profile);
                }

                installationFlags.setAddedClearanceFileExportProfile(true);
            }

            // These calls run on every start, with no flag, and add a profile only when none of
            // that type exists; a new type needs a line here to get its profile created on
            // existing installations.
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.MIDDLEWARE_FILE);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_VAULT_FILE);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_VAULT_INCIDENT);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_EVIDENCE_EVENT);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_EVIDENCE_FILE);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_EVIDENCE_METADATA_UPDATE);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_EVIDENCE_ANNOTATIONS_UPDATE);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.REDACTION_COMPOSITION);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.TRANSCRIPTION_COMPOSITION);

            ctxt.commit();
        }
    }

    /**
     * One-off migration guarded by an installation flag. Order matters: NORMAL jobs are moved to
     * HIGH before LOW jobs are moved to NORMAL. In the reverse order a LOW job would first become
     * NORMAL and then HIGH.
     */
    void checkExportJobPriorities() {

        // One-off migration of export job priorities:
        // normal jobs become high, low jobs become normal.
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {

            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if (!installationFlags.hasUpdatedExportJobPriorities()) {

                // migrateExportJobPriorities returns how many jobs changed; the count is only
                // logged.
                int count = ctxt.db.exportJobs.migrateExportJobPriorities(
                        ExportJob.ExportJobPriority.NORMAL,
                        ExportJob.ExportJobPriority.HIGH);

                LOG.info("Migrated priorities of %d export jobs at HIGH", count);

                count = ctxt.db.exportJobs.migrateExportJobPriorities(
                        ExportJob.ExportJobPriority.LOW,
                        ExportJob.ExportJobPriority.NORMAL);

                LOG.info("Migrated priorities of %d export jobs at NORMAL", count);

                installationFlags.setUpdatedExportJobPriorities(true);
            }

            // Commits even when the flag was already set and nothing changed, so the outer context
            // is always closed through commit.
            ctxt.commit();
        }
    }

    /**
     * Creates a profile of the given type only when getForType finds none. All optional features
     * are NOT_APPLICABLE except original footage for CC_VAULT_INCIDENT, which is YES to match the
     * default the main setup loop gives that type.
     */
    private void addExportProfileTypeIfRequired(PssHibernateThreadContext ctxt, ExportProfileType profileType) {
        ExportProfile profile = ctxt.db.exportProfiles.getForType(profileType);
        if (profile == null) {
            profile = new ExportProfile();
            profile.setName(profileType.toString());
            profile.setTitlePages(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setOverlay(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setApplyWatermark(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setNtscDvd(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setOriginalFootage(profileType == ExportProfileType.CC_VAULT_INCIDENT ? ExportProfile.OptionalExportBool.YES : ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setConfidentialMetadata(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setFilePerClip(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setConvertedFootage(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setMetadataLevel(ExportProfile.MetadataGenerationLevel.PARENT_AND_CHILDREN);

            profile.setType(profileType);

            ctxt.db.exportProfiles.save(profile);
        }
    }


    /**
     * Warnings for earlier failures are raised only on the core node, which owns the job table;
     * runner creation checks the same role.
     */
    @Override
    public void initComplete() {

        if (logic.gridLogic().isDbCore()) {
            createWarningsForOldFailedExports();
        }

        // Needs the scheduler from start: if it is null, addExportRunner drops every runner
        // without error.
        createExportRunners();

    }

    /**
     * Runner count on the core = 1 metadata + 1 upload + N evidence upload (only with the CC
     * evidence feature) + 1 auto export + the configured NORMAL count. For example, 2 evidence
     * runners and an export runner count of 3 give 8 runners.
     */
    private void createExportRunners() {
        if (logic.gridLogic().isDbCore()) {

            // one metadata runner
            addExportRunner(new LocalExportJobRunner(logic, ExportJobCategory.METADATA, false));

            // one upload runner
            addExportRunner(new LocalExportJobRunner(logic, ExportJobCategory.UPLOAD, false));

            // configured number of evidence upload runners
            if (PssOptionalFeature.hasCCEvidenceRecordings()) {
                // Read once before the loop; zero or a negative value adds no evidence runners.
                int evidenceExportRunners = getInitSettings().getEvidenceExportUploadRunners();
                for (int i=0; i< evidenceExportRunners; ++i) {
                    addExportRunner(new LocalExportJobRunner(logic, ExportJobCategory.EVIDENCE_UPLOAD, false));
                }
            }

            // one runner for auto exports
            addExportRunner(new LocalExportJobRunner(logic, ExportJobCategory.AUTO_EXPORT, false));

            // add essential runner threads to core local machine
            for (int i=0; i< getInitSettings().getExportRunnerCount(); ++i) {
                // Only NORMAL runners receive the setting about running exports on the core while
                // workers are available; the dedicated runners above always pass false.
                addExportRunner(new LocalExportJobRunner(logic, ExportJobCategory.NORMAL, getInitSettings().getRunExportsOnCoreWhenWorkersAvailable()));
            }

        }
    }

    /**
     * Used for local and remote runners alike; a no-op when this node has no scheduler.
     */
    public void addExportRunner(ExportJobRunner exportRunner) {
        if (exportScheduler != null) {
            exportScheduler.addRunner(exportRunner);
        }
    }

    /**
     * Hands the runner and the executor for its cleanup to the scheduler; a no-op without one.
     */
    public void exportRunnerGone(ExportJobRunner exportRunner, ScheduledExecutorService cleanupExecutor) {
        if (exportScheduler != null) {
            exportScheduler.runnerGone(exportRunner, cleanupExecutor);
        }
    }

    /**
     * Non-core nodes have no scheduler, so shutdown only logs and stops threads on the core.
     */
    @Override
    public void shutdown() {
        if (exportScheduler != null) {
            LOG.info("quit: stopping export threads");
            exportScheduler.shutdown();
            LOG.info("quit: stopped export threads");
        }
    }


    /**
     * Plain delegation to the description generator set in the constructor.
     */
    public String getDefaultExportDescription(Incident incident, ExportProfile profile) {
        return descriptionGenerator.getDefaultExportDescription(incident, profile);
    }

    /**
     * Does nothing when no auto-export profile is configured, when the configured profile no
     * longer exists in the database, or when none of the incident's clips has a video file.
     */
    public void createIncidentAutoExport(Incident incident, AuditSession auditSession) {
        ExportProfile profile = logic.getSettings().get().getIncidentAutoExportProfile();
        if (profile != null) {

            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                // Re-reads the profile in a read-only context so a profile removed since the
                // settings were loaded ends the method quietly.
                profile = ctxt.db.exportProfiles.get(profile);
                if (profile == null) {
                    return;
                }
            }
            String description = getDefaultExportDescription(incident, profile);
            // The incident owner is both the creator name (as a string) and the owner; the other
            // two constructor arguments are left null.
            ExportJob job =
                new ExportJob(profile,
                              null,
                              description,
                              incident.getOwner().toString(),
                              null,
                              incident.getOwner());

            job.setIncident(incident);

            // The job is built and linked before this test, but it is added and audited only when
            // at least one clip has a video file; otherwise it is discarded.
            if (incident.getClips().stream().anyMatch(c -> c.getVideoFiles().size() > 0)) {
                job.setAutomatic(true);

                // Must run before the job is stored, because it can mark the job for the DMZ
                // export server and set its URL.
                setupNewExportJobFields(job);

                // add new export job and replicate
                addExportJobToDbAndAudit(job, auditSession, AuditTemplateType.EXPORT_CREATE_AUTO);
            }
        }
    }

    /**
     * Requires the scheduler: unlike findExportJobs, this call does not check it for null before
     * attaching the live run status.
     */
    public ExportJob getExportJob(long id) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            ExportJob job = ctxt.db.exportJobs.findWithJoins(id);
            exportScheduler.addStatusToJob(job);
            return job;
        }
    }

    /**
     * Both rules apply only to EVIDENCE_EXPORT jobs: one sets the DMZ flag whenever a DMZ export
     * server base URL is configured, the other presets the media URL.
     */
    public void setupNewExportJobFields(ExportJob job) {
        if (job.getProfileType() == ExportProfileType.EVIDENCE_EXPORT && getInitSettings().getDmzExportServerBaseUrl() != null) {
            job.setIsForDmzExportServer(true);
        }

        if (requiresPredefinedMedialUrl(job)) {
           job.setUrl(buildMediaUrlFromUuid(job));
        }
    }

    /**
     * All six conditions must hold: evidence export, media UUID generation on, a non-empty target
     * public web URI, a profile that awaits confirmation, at least one clip on the incident, and a
     * non-null job UUID. The incident is dereferenced, so the job must already have one.
     */
    private boolean requiresPredefinedMedialUrl(ExportJob job) {
        return job.getProfileType().equals(ExportProfileType.EVIDENCE_EXPORT) &&
                getInitSettings().generateMediaUuidForExportJobs() && StringUtil.isNotEmpty(getInitSettings().getAutoExportImportTargetSystemPublicWebUri()) &&
                job.getProfile().getAwaitConfirmation() && !job.getIncident().getClips().isEmpty() && !Objects.isNull(job.getUuid());
    }

    /**
     * Produces "<base>/app/videos/byMediaUuid/<uuid>/info"; the base URI is used as configured, so
     * a trailing slash on it gives a double slash.
     */
    private String buildMediaUrlFromUuid(ExportJob job) {
        return  String.format("%s/app/videos/byMediaUuid/%s/info",
                getInitSettings().getAutoExportImportTargetSystemPublicWebUri(), job.getUuid());
    }

    public List<ExportJob> getExportJobsForVaultSync() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.exportJobs.findForVaultSync();
        }
    }

    /**
     * Escapes the PostgreSQL wildcards so that '%' or '_' in the signature match only themselves
     * in the LIKE filter. Visibility includes all jobs, and the first result is returned, or null
     * when there is none.
     */
    public ExportJob getJobBySignature(String signature) {
        try (PssHibernateThreadContext readOnlyContext = getReadOnlyContext()) {
            ExportJobFilter filter = new ExportJobFilter();
            filter.visibility = OwnedItemVisibility.FILTER_INCLUDE_ALL;
            // The outer read-only context stays open around findExportJobs, which opens its own
            // read-only context inside it.
            filter.signatureLike = StringUtil.escapePostgresqlWildcards(signature);

            List<ExportJob> jobs = findExportJobs(filter);
            return jobs.isEmpty() ? null : jobs.get(0);
        }
    }

    public List<ExportJob> findExportJobs(ExportJobFilter filter) {
        return findExportJobs(filter, null).getResults();
    }

    /**
     * A null page size means no paging spec and all matches; otherwise the first page is fetched
     * with the total count. Run status from the scheduler is added only when a scheduler exists.
     */
    public PagedSearchResults<ExportJob> findExportJobs(ExportJobFilter filter, Integer pageSize) {
        PagedSearchSpec spec = null;
        if (pageSize != null) {
            spec = new PagedSearchSpec(0, pageSize);
            spec.setFetchTotalCount(true);
        }
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            PagedSearchResults<ExportJob> results = ctxt.db.exportJobs.find(filter, spec);
            if (exportScheduler != null) {
                exportScheduler.addStatusToJobs(results.getResults());
            }
            return results;
        }
    }

    public ExportJob addExportJob(ExportJob job, AuditSession auditSession) {
        // Checked only when Java assertions are enabled; with them off, a null session reaches the
        // audit code as it is.
        assert auditSession != null;

        // add new export job and replicate
        addExportJobToDbAndAudit(job, auditSession, AuditTemplateType.EXPORT_CREATE_ADD_JOB);
        return job;
    }

    /**
     * Adds a transient job or updates a stored one, writes the creation audit and one
     * FOOTAGE_EXPORTED entry per video file when the profile type audits footage, and then
     * commits. The priority is passed to the audit only for the EXPORT_CREATE_ADD_JOB template;
     * the auto-export template gets null there.
     */
    private void addExportJobToDbAndAudit(ExportJob job, AuditSession auditSession, AuditTemplateType templateType) {
        try (PssHibernateThreadContext ctxt = getContext()) {

            // A job that already has an identity is stored through update, so the same method
            // serves jobs that are re-added.
            if (job.isTransient()) {
                ctxt.db.exportJobs.add(job);
            } else {
                // this is usually for a retry
                ctxt.db.exportJobs.update(job);
            }

            logic.auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession).withAffectedExportJob(job)
                        .withAffectedIncident(job.getIncident()),
                        templateType,
                        job.getDescription(),
                        job.getProfile(),
                        templateType == AuditTemplateType.EXPORT_CREATE_ADD_JOB ? job.getPriority() : null);

            // The video files come only from the job's selected clip ids, so unselected clips get
            // no footage audit.
            if (job.getProfileType().shouldAuditFootage()) {
                for (VideoFile videoFile : job.getVideoFiles(job.getSelectedClipIds())) {
                    logic.auditLogic().logAudit(
                            AuditEntryBuilder.create(auditSession).withAffectedExportJob(job)
                            .withAffectedVideo(videoFile),
                            AuditTemplateType.FOOTAGE_EXPORTED,
                            videoFile.getUrn());
                }
            }

            // Registered to run after a successful commit, so the scheduler and listeners never
            // see a job that was rolled back and the scheduler reads the stored state.
            ctxt.onCommit(() -> {
                exportScheduler.jobAddedOrUpdated(job);
                exportScheduler.addStatusToJob(job);
                listeners.fireExportJobAdded(job);
            });

            ctxt.commit();
        }
    }


    /**
     * Simulated jobs are never stored. On the core the update is applied locally; on any other
     * node it is forwarded to the core and this node's listeners are not fired.
     */
    public void updateExportJob(ExportJob job, AuditSession auditSession) {
        if (!job.isSimulatedExport()) {

            if (logic.gridLogic().isDbCore()) {
                updateExportJobLocal(job, auditSession);

            } else {
                logic.gridLogic().updateExportJobOnCore(job);
            }
        }
    }

    /**
     * The database write runs under exportLock; scheduler and listener calls follow after the lock
     * is released, so slow listeners do not hold it.
     */
    private void updateExportJobLocal(ExportJob job, AuditSession auditSession) {

        ExportJob updatedJob;

        synchronized (exportLock) {
            // save the export job
            updatedJob = doUpdateExportJob(job, auditSession, false, false, UPDATE_ACTION);
        }

        exportJobModified(updatedJob);
    }

    /**
     * Does nothing off the core; there the scheduler is first told of the change, then given the
     * status to attach, and the update is fired last.
     */
    public void exportJobModified(ExportJob updatedJob) {
        if (logic.gridLogic().isDbCore()) {
            // make sure scheduler knows about the new job / status
            exportScheduler.jobAddedOrUpdated(updatedJob);
            exportScheduler.addStatusToJob(updatedJob);

            // notify listeners of update
            listeners.fireExportJobUpdated(updatedJob);
        }
    }

    /**
     * Shorthand that notifies the export-recording logic and keeps the failure auto-retry check
     * (resetAutoRetries false).
     */
    ExportJob doUpdateExportJob(ExportJob job, AuditSession auditSession, boolean delete, boolean undelete, String updateAction) {
        return doUpdateExportJob(job, auditSession, delete, undelete, updateAction, true, false);
    }

    /**
     * Keeps recording notification on and lets the caller choose whether a plain update resets the
     * auto-retry counter. The flag matters only in the update branch; delete and undelete ignore
     * it.
     */
    ExportJob doUpdateExportJob(ExportJob job, AuditSession auditSession, boolean delete, boolean undelete, String updateAction, boolean resetAutoRetries) {
        return doUpdateExportJob(job, auditSession, delete, undelete, updateAction, true, resetAutoRetries);
    }

    /**
     * Copies the caller's detached job onto a locked stored copy and returns that copy, not the
     * argument. Exactly one of three branches runs: delete, undelete, or plain update with retry
     * handling and audit by updateAction. The export-recording logic is told at the end when
     * requested.
     */
    ExportJob doUpdateExportJob(ExportJob job, AuditSession auditSession, boolean delete, boolean undelete, String updateAction, boolean notifyRecordingExports, boolean resetAutoRetries) {

        try (PssHibernateThreadContext ctxt = getOuterContext()) {

            // get locked export job copy
            ExportJob updatedJob = ctxt.db.exportJobs.getLocked(job);

            // A deleted stored job is not revived by a stale non-deleted copy: unless undelete is
            // requested, the stored row is returned untouched. A caller whose copy is itself
            // marked deleted still gets the update applied.
            if (updatedJob.isDeleted() && !job.isDeleted() && !undelete) {
                ctxt.commit();
                return updatedJob;
            }

            // update details
            updatedJob.setDescription(job.getDescription());
            updatedJob.setCreatedBy(job.getCreatedBy());
            updatedJob.setState(job.getState());
            updatedJob.setJobCompletionTimeStamp(job.getJobCompletionTimeStamp());
            updatedJob.setErrorMessage(job.getErrorMessage());
            updatedJob.setNonFilespaceDirName(job.getNonFilespaceDirName());
            updatedJob.setDownloadFilename(job.getDownloadFilenameSafe());
            updatedJob.setContentFlags(job.getContentFlags());
            updatedJob.setIncident(job.getIncident());
            updatedJob.setCcVaultIncidentUploadRecord(job.getCcVaultIncidentUploadRecord());
            updatedJob.setErrorStack(job.getErrorStack());
            updatedJob.setUrl(job.getUrl());

            // can safely set these if they are (already) fetched
            if (Hibernate.isInitialized(job.getUploadFiles())) {
                // Both lists are replaced only when the incoming collection is initialised; if it
                // was never loaded, the stored collection stays as it is and is not cleared.
                updatedJob.getUploadFiles().clear();
                if (job.getUploadFiles() != null) {
                    updatedJob.getUploadFiles().addAll(job.getUploadFiles());
                }
            }
            if (Hibernate.isInitialized(job.getExportFiles())) {
                updatedJob.getExportFiles().clear();
                if (job.getExportFiles() != null) {
                    updatedJob.getExportFiles().addAll(job.getExportFiles());
                }
            }
            // Copied before the branches, so delete and undelete also store the caller's clip
            // selection.
            updatedJob.setSelectedClipIds(job.getSelectedClipIds());

            // Only the first delete changes state and writes an audit entry: a SUCCEEDED job
            // becomes DELETED, any other state becomes CANCELLED, and the deletion time is set to
            // now.
            if (delete) {
                if (!updatedJob.isDeleted()) {
                    updatedJob.setState(updatedJob.getState() == ExportJob.ExportJobState.SUCCEEDED ? ExportJob.ExportJobState.DELETED : ExportJob.ExportJobState.CANCELLED);
                    updatedJob.setJobDeletionTimeStamp(new Date());

                    getLogic().auditLogic().logAudit(
                        AuditEntryBuilder.create(auditSession).withAffectedExportJob(job),
                        AuditTemplateType.EXPORT_DELETE, job.getDescription());
                }
            } else if (undelete && updatedJob.isDeleted()) {
                // Undelete always puts the job back at QUEUED and clears the deletion time,
                // whatever state it had before deletion.
                updatedJob.setState(ExportJob.ExportJobState.QUEUED);
                updatedJob.setJobDeletionTimeStamp(null);

                getLogic().auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession).withAffectedExportJob(job),
                    AuditTemplateType.EXPORT_UNDELETE, job.getDescription());
            } else {
                // update all
                updatedJob.setJobDeletionTimeStamp(job.getJobDeletionTimeStamp());

                // possibly setup auto retry
                // when the state changes to FAILED
                if (resetAutoRetries) {
                    // Resetting clears the retry time and the failure count, so a job retried by
                    // hand starts its auto-retry budget again from zero.
                    if (updatedJob.getFailedRetryCount() > 0) {
                        LOG.info("Resetting failed retry count for job %s", updatedJob);
                    }
                    updatedJob.setRetryAfterTimeStamp(null);
                    updatedJob.setFailedRetryCount(0);
                } else {
                    // Looks at the state just copied from the caller; a transition to FAILED can
                    // schedule the next automatic retry here.
                    checkFailedJobForAutoRetry(updatedJob, auditSession);
                }

                if (auditSession != null) {

                    // The audit names the caller's job rather than the locked copy; both refer to
                    // the same job. No audit is written when the session is null, as in
                    // completeConfirmedJob.
                    AuditEntryBuilder builder = AuditEntryBuilder.create(auditSession).withAffectedExportJob(job);
                    switch (updateAction) {
                        case UPDATE_ACTION:
                            getLogic().auditLogic().logAudit(builder, AuditTemplateType.EXPORT_UPDATE, job.getDescription());
                            break;
                        case RETRY_ACTION:
                            getLogic().auditLogic().logAudit(builder, AuditTemplateType.EXPORT_RETRY, job.getDescription());
                            break;
                        default:
                            getLogic().auditLogic().logAudit(builder, AuditTemplateType.EXPORT_ACTION_UNKNOWN, updateAction, job.getDescription());
                            break;
                    }
                }
            }

            // Runs inside the same transaction, before commit, so the export-recording changes
            // commit or fail together with the job.
            if (notifyRecordingExports) {
                // the job may be related to an export recording
                logic.recordingExportLogic().exportJobUpdated(updatedJob, auditSession);
            }

            // the callers hand the copy on (to the scheduler, which reads its type) after this
            // context has closed
            Hibernate.initialize(updatedJob.getProfile());
            ctxt.commit();

            return updatedJob;
        }
    }

    /**
     * Acts only on a FAILED job whose profile enables auto retry. Below the limit it sets a
     * growing delay and schedules a wake-up. At the limit it writes one audit entry and raises the
     * count one past the maximum, so later failures skip both branches.
     */
    void checkFailedJobForAutoRetry(ExportJob updatedJob, AuditSession auditSession) {
        if (updatedJob.getState() == ExportJob.ExportJobState.FAILED && updatedJob.getProfile().isAutoRetryFailedJobs()) {
            if (updatedJob.getFailedRetryCount() < updatedJob.getProfile().getMaxFailedRetries()) {

                // setup the delay and increase it, each retry
                int retryDelay = updatedJob.getProfile().getRetryDelaySeconds();
                // Linear backoff, delay = retryDelay × (failedRetryCount + 1): with 30 seconds
                // that is 30, 60, then 90 seconds for counts 0, 1 and 2.
                int delay = retryDelay + (retryDelay * updatedJob.getFailedRetryCount());

                LOG.info("Export job is configured to auto retry after failure. Will retry (%s) failed job %s in %s seconds",
                        updatedJob.getFailedRetryCount(), updatedJob, delay);

                // The count is raised after the delay is computed, so the first retry uses the
                // base delay.
                updatedJob.setFailedRetryCount(updatedJob.getFailedRetryCount() + 1);
                updatedJob.setRetryAfterTimeStamp(
                        DateUtil.nSecondsAfter(DateUtil.getNow(), delay, TimeZone.getDefault(), Locale.getDefault()));

                // The scheduler is prodded one second after the retry time (delay + 1), so the job
                // is already due when it is looked at again.
                logic.auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession).withAffectedExportJob(updatedJob),
                    AuditTemplateType.EXPORT_AUTO_RETRY, delay);

                // make sure scheduler is notified about the pending retry
                logic.scheduleLongTask(() -> exportScheduler.jobAddedOrUpdated(updatedJob), delay + 1, TimeUnit.SECONDS);


            } else if (updatedJob.getFailedRetryCount() <= updatedJob.getProfile().getMaxFailedRetries()) {
                // Reached only when the count equals the maximum; once it is increased, the count
                // exceeds the maximum and the outer test keeps the FAILED state but neither branch
                // runs.
                logic.auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession).withAffectedExportJob(updatedJob),
                    AuditTemplateType.EXPORT_AUTO_RETRY_LIMIT_REACHED, updatedJob.getProfile().getMaxFailedRetries());

                // add one more so we don't audit again if it keeps failing
                updatedJob.setFailedRetryCount(updatedJob.getFailedRetryCount() + 1);
            }
        }
    }

    /**
     * Jobs that succeeded, await confirmation, are already queued or are deleted are left alone.
     * Any other state is reset to QUEUED with errors, completion time and upload files cleared,
     * and then stored. Passing initiatedByVault true stops the VDS client from being told again.
     */
    public void retryExportJob(ExportJob job, AuditSession auditSession, boolean initiatedByVault) {
        LOG.info("Retrying export job %s", job);
        if ( !(job.getState() == ExportJob.ExportJobState.SUCCEEDED ||
                job.getState() == ExportJob.ExportJobState.AWAITING_CONFIRMATION ||
                job.getState() == ExportJob.ExportJobState.QUEUED ||
                job.getState() == ExportJob.ExportJobState.DELETED) ) {

            // Clears the failure warning for this job id before the retry, so the monitor does not
            // keep showing a failure that is being retried.
            logic.clearWarning(ExportFailWarning.template(job.getId()));

            job.setState(ExportJob.ExportJobState.QUEUED);
            job.setJobCompletionTimeStamp(null);

            job.setErrorMessage(null);
            job.setErrorStack(null);

            // Gives the job a new empty upload list; being initialised, it replaces the stored
            // list in doUpdateExportJob, so earlier upload records are dropped.
            job.setUploadFiles(new ArrayList<>());


            // read from the caller's copy, whose profile is loaded (the stored copy's is not)
            boolean requiresUpload = job.getProfileType().getRequiresUpload();

            // Undelete is true so a stored copy that counts as deleted is moved back to QUEUED
            // instead of being returned unchanged; resetAutoRetries true restarts the retry
            // budget. The stored copy replaces the local variable.
            job = doUpdateExportJob(job, auditSession, false, true, RETRY_ACTION, true);

            // Notified after the commit inside doUpdateExportJob, so the scheduler sees the queued
            // state.
            exportScheduler.jobAddedOrUpdated(job);
            exportScheduler.addStatusToJob(job);

            listeners.fireExportJobUpdated(job);

            // Only profile types that require an upload are reported, and only when the retry did
            // not start from the vault side.
            if (!initiatedByVault && requiresUpload) {
                logic.getVdsClient().exportJobRetried(job);
            }
        }
    }

    /**
     * Loads the failed jobs first and closes the read-only context, then retries each one; every
     * retry commits on its own, so a failure part way leaves the earlier retries in place.
     */
    public void retryAllExportJobs(AuditSession auditSession) {

        List<ExportJob> jobs;

        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            jobs = ctxt.db.exportJobs.findFailedJobs();
        }

        // update each job
        for (ExportJob job : jobs) {
            // retryExportJob checks each job's state again, so a job whose state has changed since
            // the query can still be skipped.
            retryExportJob(job, auditSession, false);
        }
    }


    /**
     * The scheduler cancels the job first and then runs the callback. In the callback the stored
     * job is deleted under exportLock (rolling back a CC vault incident commit when needed), and
     * then its file space is cleaned up, the vault told, the warning cleared and listeners fired.
     */
    public void deleteExportJob(ExportJob job, AuditSession auditSession) throws LockException {

        LOG.info("Call to delete export job %s by %s", job, (auditSession != null ? auditSession : "n/a"));

        // Worked out before cancellation, while the state still reflects the original job; a job
        // that succeeded is never reported to the vault as failed.
        boolean notifyVault = job.getState() != ExportJob.ExportJobState.SUCCEEDED &&
                job.getProfileType().getRequiresUpload();

        // Everything below runs inside the callback given to cancelJob, so the scheduler controls
        // when the row is changed relative to the running job.
        exportScheduler.cancelJob(job, () -> {

            ExportJob updatedJob;

            try (PssHibernateThreadContext ctxt = getOuterContext()) {

                synchronized (exportLock) {

                    // get the job in the context of the db
                    updatedJob = ctxt.db.exportJobs.get(job);

                    // A missing or already-deleted job gets no rollback and no second delete; the
                    // updatedJob variable keeps what get returned, and the steps after the lock
                    // are skipped only when that is null.
                    if (updatedJob != null && !updatedJob.isDeleted()) {

                        if (updatedJob.getProfileType() == ExportProfileType.CC_VAULT_INCIDENT) {
                            Incident incident = updatedJob.getIncident();
                            // The rollback runs only for an incident that still exists, is not
                            // deleted and whose control state is CENTRE.
                            if (incident != null && !incident.isDeleted() && incident.getControlState() == IncidentControlState.CENTRE) {
                                getLogic().incidentLogic().ccVaultRollbackCommit(incident);
                            }
                        }

                        // Delete path with UPDATE_ACTION; the audit written is EXPORT_DELETE,
                        // because the delete branch does not look at updateAction.
                        updatedJob = doUpdateExportJob(updatedJob, auditSession, true, false, UPDATE_ACTION);
                    }

                    ctxt.commit();
                }

            }

            if (updatedJob != null) {

                // Runs after the context is closed and the lock released; it gets both the stored
                // job and the caller's job, whose copy is used to release the space reservation.
                cleanUpExportJobFileSpace(updatedJob, job);

                // Uses the state captured before cancellation, because the stored job is now
                // CANCELLED or DELETED.
                if (notifyVault) {
                    logic.getVdsClient().exportJobFailed(updatedJob, ExportFailReason.DELETED, "Export was cancelled");
                }

                logic.clearWarning(ExportFailWarning.template(updatedJob.getId()));

                listeners.fireExportJobDeleted(updatedJob);

                listeners.fireUpdateExportNotificationCount(updatedJob, true);
            }
        });
    }

    /**
     * Does nothing for a job without file space. Otherwise it locks the job's store directory,
     * marks it for later deletion and releases this job's file-space reservation. A lock failure
     * is logged and swallowed, which leaves the directory and the reservation in place.
     */
    void cleanUpExportJobFileSpace(ExportJob updatedJob, ExportJob job) {

        // delete job file space (if any) and release lock on job
        if (updatedJob.getFileSpace() != null) {
            // The locked directory is closed by try-with-resources, so the lock is released on
            // every path out of the block.
            try (LockedFileStoreDir dir = logic.fileStorageLogic().getLockedStoreDir(updatedJob, true)) {
                dir.deleteEventually();

                // unregister this export's claim on file space
                logic.unreserveExportJobFileSpace(job);
            } catch (FileStoreLockException e) {
                LOG.error(e, "Couldn't get lock on export job file");
            }
        }
    }


    /**
     * Cleans up an Export Job by:
     * -  removing the map to the exported file
     * -  deleting the physical file directory
     * The export job entry itself is kept.
     * @param job Export Job entry
     * @param auditSession user and audit/log info
     */
    public void cleanUpExportJobForExportRecordingForRetry(ExportJob job, AuditSession auditSession) {

        // Same cancel-then-callback shape as deleteExportJob, but it detaches the video file and
        // export recording before deleting, and it neither rolls back incidents nor notifies the
        // vault.
        LOG.info("Cleaning up export job %s for retry", job);

        exportScheduler.cancelJob(job, () -> {

            ExportJob updatedJob;

            try (PssHibernateThreadContext ctxt = getOuterContext()) {

                synchronized (exportLock) {

                    // get the job in the context of the db
                    updatedJob = ctxt.db.exportJobs.get(job);

                    if (updatedJob != null && !updatedJob.isDeleted()) {

                        // Cleared on the fetched entity before doUpdateExportJob, which reads the
                        // locked stored copy and does not copy these two fields over.
                        updatedJob.setVideoFile(null);
                        updatedJob.setExportRecording(null);
                        // Goes through the delete branch with UPDATE_ACTION; the sixth argument is
                        // resetAutoRetries, and the delete branch ignores it.
                        updatedJob = doUpdateExportJob(updatedJob, auditSession, true, false, UPDATE_ACTION, false);
                    }

                    ctxt.commit();
                }

            }

            if (updatedJob != null) {

                cleanUpExportJobFileSpace(updatedJob, job);

                logic.clearWarning(ExportFailWarning.template(updatedJob.getId()));

                listeners.fireExportJobDeleted(updatedJob);

                listeners.fireUpdateExportNotificationCount(updatedJob, true);
            }
        });
    }

    /**
     * Only forwards the job to listeners; nothing is stored here.
     */
    public void exportJobAnonymousAccessLinkUpdated(ExportJob job) {
        listeners.fireExportJobAnonymousAccessLinkUpdated(job);
    }




    //
    // Warnings.
    //

    private void createWarningsForOldFailedExports() {

        // generate warning for any export jobs that failed in a previous session
        try (PssHibernateThreadContext readOnlyContext = getReadOnlyContext()) {

            // Filters by the state value 8 as given, and by the profile types that produce
            // warnings; each match gets an EXPORT_FAILED warning with FAIL_IN_PREVIOUS_SESSION.
            ExportJobFilter filter = new ExportJobFilter();
            filter.states = 8;
            filter.profileTypes = ExportProfileType.getWarningProducingJobTypes();

            // findExportJobs opens its own read-only context inside the one held here; with no
            // page size, all matching jobs are returned.
            for (ExportJob job : findExportJobs(filter)) {

                ExportFailWarning warning =
                    new ExportFailWarning(Warning.WarningCode.EXPORT_FAILED,
                                          ExportFailReason.FAIL_IN_PREVIOUS_SESSION,
                                          job.getId(),
                                          job.getErrorMessage(),
                                          UiBundle.Key.ExportFailWarningPreviousSessionDescription
                                              .addArgs(Brand.getManagerName(), job.getErrorMessage()));

                // The stored error message is used as the warning's message, as an argument of its
                // description and as its log.
                warning.setLog(job.getErrorMessage());

                logic.addWarning(warning);
            }
        }
    }



    //
    // Policy.
    //

    public DeletionThreadFailWarning applyExportDeletionPolicy(DeletionPolicy policy, AuditSession auditSession) {

        // Returns null when auto delete is off, and also when every deletion succeeds, so a
        // non-null result always means at least one deletion failed.
        if (!policy.getAutoDeleteExports()) {
            return null;
        }

        // do up to this many at a time
        final int LIMIT = 500;

        // deletion might be failing for a systematic reason
        // we want to keep trying if deletion failed due to a transient error (e.g. lock) or
        // a problem with a particular export (e.g. broken link) but this can add a lot of noise
        // if there is a systematic reason that all deletions are failing
        final int MAX_FAILURES = 200;

        // Holds the ids of failed jobs so later batches skip them instead of retrying them within
        // the same run.
        HashSet<Long> failedExportIds = new HashSet<>();
        Instant now = Instant.now();
        // Built from the first failure only and returned to the caller, not added here; later
        // failures are only logged.
        DeletionThreadFailWarning newWarning = null;

        // cancel recordings of export jobs that cannot complete before looking for deletable jobs
        updateNonCompletableExportJobsState();
        // Before searching, export jobs that depend on an export recording and cannot finish have
        // that recording cancelled.
        List<ExportJob> deletableJobs;
        do {
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                // The cutoff is fixed once at the run's start: jobs older than now minus the
                // retention seconds, at most 500 per query. With 86400 seconds of retention, jobs
                // older than one day qualify.
                deletableJobs = ctxt.db.exportJobs.findReadyForDeletion(now.minusSeconds(policy.getKeepExportsForSecs()), LIMIT);
            }
            if (deletableJobs.size() > 0) {
                LOG.info("Deleting %s export jobs", deletableJobs.size());
                for (ExportJob job : deletableJobs) {
                    // Failed jobs can come back in the next batch; skipping them keeps the run
                    // from failing on the same job again.
                    if (failedExportIds.contains(job.getId())) {
                        continue;
                    }
                    try {
                        deleteExportJob(job, auditSession);
                    } catch (Throwable t) {
                        LOG.error(t, "Error deleting export %s", job.getSignature());
                        if (newWarning == null) {
                            // generate a warning, but wait till the loop finishes before adding it
                            newWarning = DeletionThreadFailWarning.create(
                                    t,
                                    logic,
                                    UiBundle.Key.DeletionThreadFailWarningExportJobDescription.addArgs(job.getSignature()));
                        }
                        // After 200 distinct failures the run stops at once and returns the
                        // warning, so a failure that affects every job ends the run instead of
                        // being retried for every batch.
                        if (failedExportIds.size() < MAX_FAILURES) {
                            failedExportIds.add(job.getId());
                        } else {
                            LOG.error("Apply export deletion policy abandoned; > %s errors", MAX_FAILURES);
                            return newWarning;
                        }
                    }
                }
            }
            // a full batch means there may be more results
        } while (deletableJobs.size() == LIMIT);

        // The loop ends when a query returns fewer than 500 jobs; one of exactly 500 triggers
        // another query.
        return newWarning;
    }

    // Some export jobs, which depend on an export recording, may not be completable
    private void updateNonCompletableExportJobsState() {
        // Cancels the recordings through recordingExportLogic with this method's context, then
        // commits once, so the cancellations are stored together.
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            List<ExportJob> nonCompletableExportJobs = ctxt.db.exportJobs.findIncompleteExportRecordingJobs();
            nonCompletableExportJobs.forEach(nc -> {
                ExportRecording exportRecording = nc.getExportRecording();
                // Jobs with no export recording are skipped.
                if (exportRecording != null) {
                    logic.recordingExportLogic().cancelRecording(ctxt, exportRecording);
                }
            });
            ctxt.commit();
        }
    }

    /**
     * Returns 0 when the estimate throws, so callers cannot tell a failed estimate from a job that
     * needs no space.
     */
    public long estimateExportJobSize2(ExportJob job) {
        try {
            return ExportThread.estimateSpaceRequired(logic, job);
        } catch (Throwable t) {
            LOG.error(t, "Error estimating export job size %s", job.getSignature());
            return 0;
        }
    }

    public String getTestTitlePageEncoded(ExportJob job) throws Throwable {
        try {
            // Builds an ExportThread with a listener that ignores progress and completion, only to
            // render the test title page; errors are logged with the job signature and thrown
            // again.
            ExportThread exportThread = new ExportThread(logic,
                    job,
                    new ExportJobRunProgressListener() {
                @Override
                public void jobProgress(String statusMessage, int progress) { }

                @Override
                public void jobComplete(ExportJobMetrics exportJobMetrics) { }
            });

            return exportThread.getTestTitlePageEncoded();

        } catch (Throwable t) {
            LOG.error(t, "Error rendering title pages for job: %s", job.getSignature());
            throw t;
        }

    }

    /**
     * Runs processJob on a throwaway ExportThread and returns its simulation log. Any Throwable
     * becomes a fresh log holding one OTHER_ERROR entry with the exception message, so callers
     * always get a log back and never an exception.
     */
    public ExportThread.ExportSimulatedRun simulateExportJobRun(ExportJob exportJob) {

        // build a simple exportThread instance
        ExportThread exportThread = new ExportThread(logic,
                                                     exportJob,
                                                     new ExportJobRunProgressListener() {
            @Override
            public void jobProgress(String statusMessage, int percentage) {

                // no errors handled here because anything serious should be trapped below
            }

            @Override
            public void jobComplete(ExportJobMetrics metrics) {
                // job cannot actually complete small simulation run
            }
        });

        try {
            exportThread.processJob();

            return exportThread.getSimulationLog();

        } catch (Throwable e) {
            LOG.error(e, "Error simulating export job");
            // A new log is built here because the thread's own log may hold only part of the run
            // after a failure.
            ExportThread.ExportSimulatedRun simLog =
                new ExportThread.ExportSimulatedRun();

            simLog.writeLog(ExportThread.SimulatedEventType.OTHER_ERROR, e.getMessage());

            return simLog;
        }
    }


    /**
     * Applies adds and then removes to the profile's ACL, writing an audit entry only when the
     * collection actually changed. Replication and vault notification happen after commit and are
     * triggered only by a successful add; removals alone do not trigger them.
     */
    public void updateAccessControlList(ExportProfile exportProfile, Collection<PssUserOrGroup> addAccessControlList, Collection<PssUserOrGroup> removeAccessControlList, AuditSession auditSession) {

        boolean triggerReplication = false;

        try (PssHibernateThreadContext ctxt = getContext()) {

            if (addAccessControlList != null) {
                for (PssUserOrGroup newUser : addAccessControlList) {
                    // The return value of add decides the audit, so adding a user or group that is
                    // already on the list writes nothing and does not trigger replication.
                    if (exportProfile.getAccessControlList().add(newUser)) {

                        getLogic().auditLogic().logAudit(
                            AuditEntryBuilder.create(auditSession)
                                .withAffectedUserOrGroup(ctxt.db.auditUsers.findOrCreate(newUser, null)),
                            AuditTemplateType.EXPORT_PROFILE_ADD_ACCESS_CONTROL_LIST,
                            newUser,
                            exportProfile.getName());

                        triggerReplication = true;
                    }
                }
            }
            if (removeAccessControlList != null) {
                for (PssUserOrGroup oldUser : removeAccessControlList) {
                    // Removing an entry that is not present returns false and writes no audit
                    // entry.
                    if (exportProfile.getAccessControlList().remove(oldUser)) {

                        getLogic().auditLogic().logAudit(
                            AuditEntryBuilder.create(auditSession)
                                .withAffectedUserOrGroup(ctxt.db.auditUsers.findOrCreate(oldUser, null)),
                            AuditTemplateType.EXPORT_PROFILE_REMOVE_ACCESS_CONTROL_LIST,
                            oldUser,
                            exportProfile.getName());
                    }
                }
            }

            ctxt.commit();
        }

        if (triggerReplication) {
            logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
        }
    }

    /**
     * Runs only when acceleration is enabled in settings or configured on the grid. Acceleration
     * is used when the hardware encoder is enabled and the session limit is unknown or not below
     * the export runner count: with a limit of 3 and 4 runners, NOT_ENOUGH_SESSIONS is recorded
     * instead.
     */
    public void  calculateHardwareAccelerationInfo() {
        GridLogic gridLogic = logic.gridLogic();

        if ((logic.settingsLogic().getSettings().isExportsHardwareAccelerated()
             || gridLogic.isExportHardwareAccelerateConfigured())) {

            CodecHardwareCapabilities caps = logic.getCodecManager().getCodecHardwareCapabilities();

            if (caps.nvencEnabled) {

                // A null encode limit is taken as no limit, so acceleration is used whatever the
                // runner count.
                if (caps.nvencEncodeLimit != null
                        && gridLogic.getExportRunnerCount() > caps.nvencEncodeLimit) {

                    hardwareAccelerationError =
                            new HardwareAccelerationError(HardwareAccelerationError.HardwareAccelerationErrorType.NOT_ENOUGH_SESSIONS,
                                                          caps.errorLog);

                } else {
                    usingHardwareAccelerate = true;
                }

            } else {
                // Also reached when acceleration is requested but the hardware encoder is not
                // enabled; the capabilities' error log is kept for display.
                hardwareAccelerationError =
                        new HardwareAccelerationError(HardwareAccelerationError.HardwareAccelerationErrorType.UNSUPPORTED,
                                                      caps.errorLog);

            }
        }

    }

    public boolean isUsingExportHardwareAccelerate() {
        return usingHardwareAccelerate;
    }

    public HardwareAccelerationError getHardwareAccelerationError() {
        return hardwareAccelerationError;
    }

    //This method flags the completion of an export job where it was marked as AWAITING_CONFIRMATION.
    public void processImportConfirmation(String exportSignature, String url, AuditSession auditSession) {

        // An empty signature is only logged; it returns before any context is opened.
        if (StringUtil.isEmpty(exportSignature)) {
            LOG.error("Import confirmation failed : No export signature");
            return;
        }

        // Looks up the job by signature and completes it only if it is AWAITING_CONFIRMATION. A
        // missing job or a job in any other state is only logged. The context is committed in
        // every case.
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {

            // Find the export job based on signature/export code
            ExportJob exportJob = ctxt.db.exportJobs.findJobWithSignature(exportSignature);

            if (exportJob == null) {
                LOG.error("Import confirmation failed for export '%s' : Export not found.", exportSignature);
            } else if (exportJob.getState() != ExportJob.ExportJobState.AWAITING_CONFIRMATION) {
                // A confirmation that arrives for a job in another state is only logged.
                logStateInfoForUnexpectedConfirmation(exportSignature, exportJob);
            } else {
                // updateExportJob inside opens its own contexts while this outer context is still
                // open.
                completeConfirmedJob(url, auditSession, exportJob);
                // The notification count changes only after the commit, so listeners do not count
                // a confirmation that was rolled back.
                ctxt.onCommit(() -> listeners.fireUpdateExportNotificationCount(exportJob, false));
            }
            ctxt.commit();
        }
    }

    /**
     * The word only tells the two cases apart in the log: SUCCEEDED, CANCELLED and DELETED jobs
     * are reported as "ignored", any other state as "failed".
     */
    private void logStateInfoForUnexpectedConfirmation(String exportSignature, ExportJob exportJob) {
        String desc;
        if (jobStoppedState(exportJob.getState())) {
            desc = "ignored";
        } else {
            desc = "failed";
        }
        LOG.info("Import confirmation %s for export '%s' : Unexpected state : %s", desc, exportSignature, exportJob.getState());
    }

    /**
     * Treats SUCCEEDED, CANCELLED and DELETED as final.
     */
    private boolean jobStoppedState(@NotNull ExportJob.ExportJobState state) {
        return state == ExportJob.ExportJobState.SUCCEEDED ||
                state == ExportJob.ExportJobState.CANCELLED ||
                state == ExportJob.ExportJobState.DELETED;
    }

    /**
     * Marks the job SUCCEEDED with the current time and stores it through updateExportJob with no
     * audit session, so the generic EXPORT_UPDATE entry is skipped and only the confirmation audit
     * below is written.
     */
    private void completeConfirmedJob(String url, AuditSession auditSession, ExportJob exportJob) {
        // Update the export job
        exportJob.setState(ExportJob.ExportJobState.SUCCEEDED);

        exportJob.setJobCompletionTimeStamp(DateUtil.getNow());

        // An empty confirmation URL keeps the URL the job already has, such as one preset by
        // setupNewExportJobFields.
        if (StringUtil.isNotEmpty(url)) {
            exportJob.setUrl(url);
        }

        updateExportJob(exportJob, null);

        // Create Audit Log
        String message = exportJob.getDescription() + (exportJob.getUrl() != null ? "; url=" + exportJob.getUrl() : "");

        // The message appends the URL when present: a description "Case 12" with URL u gives "Case
        // 12; url=u".
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedExportJob(exportJob),
                AuditTemplateType.EXPORT_COMPLETE_CONFIRMATION_RECEIVED, message);
    }

    /**
     * Reads in a read-only context whether any profile tracks clip export status.
     */
    public boolean existsClipTrackingExportProfile() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.exportProfiles.existsClipTrackingExportProfile();
        }
    }

    //////////////////////////////////////////////////////////
    ///  Handle Offsite Export Service configuration
    //////////////////////////////////////////////////////////
    public void processAdtoConfig(HttpServletRequest request,  ExportProfile profile, ExportProfileAdto update,
                                  boolean isSimulation) {
        // Rewrites update.offsiteServiceConfig in place according to the service type; cases not
        // listed leave the payload unchanged.
        Gson gson = MetadataGsonBuilder.createSimpleGson();
        switch (update.offsiteServiceType) {
            case CRYPTSHARE:
                processCryptshareConfig(gson, update);
                break;
            case BOX:
                // BOX settings are not processed at all in a simulation, while JUSTIZBOX gets the
                // flag and skips only its certificate handling.
                if (!isSimulation) {
                    processBoxConfig(gson, profile, update);
                }
                break;
            case AUROR:
                processAurorConfig(gson, profile, update);
                break;
            case EVIDENCE_COM:
                processEvidenceComConfig(request, gson, profile, update);
                break;
            case JUSTIZBOX:
                processJustizboxConfig(request, gson, profile, update, isSimulation);
                break;
            default:
                // Do nothing
                break;
        }
    }


    /**
     * Encrypts credentials still stored in plain form: the whole config JSON for BOX profiles and
     * the subscription key for AUROR profiles. Values already reported as encrypted are left
     * alone, so repeated runs change nothing. Any failure is thrown again as
     * IllegalStateException.
     */
    public void encryptLegacyOffsiteCredentials() {
        try (PssHibernateThreadContext ctxt = getContext()) {
            KeyEncryptor encryptor = getLogic().certificateLogic().getEncryptor();
            Gson gson = MetadataGsonBuilder.createSimpleGson();
            int updated = 0;

            for (ExportProfile profile : ctxt.db.exportProfiles.findForServiceType(OffsiteServiceType.BOX)) {
                ExportProfileBoxConfig config = profile.asBoxConfig();
                // Null configs and empty values are skipped along with encrypted ones; only
                // profiles actually changed are counted.
                if (config != null && StringUtil.isNotEmpty(config.boxConfigJson)
                        && !ExportCredentials.isEncrypted(config.boxConfigJson)) {
                    config.boxConfigJson = ExportCredentials.encrypt(encryptor, config.boxConfigJson);
                    profile.setOffsiteServiceConfig(gson.toJson(config));
                    updated++;
                }
            }

            // Only the subscription key is handled for AUROR; the client secret is not changed by
            // this method.
            for (ExportProfile profile : ctxt.db.exportProfiles.findForServiceType(OffsiteServiceType.AUROR)) {
                ExportProfileAurorConfig config = profile.asAurorConfig();
                if (config != null && StringUtil.isNotEmpty(config.subscriptionKey)
                        && !ExportCredentials.isEncrypted(config.subscriptionKey)) {
                    config.subscriptionKey = ExportCredentials.encrypt(encryptor, config.subscriptionKey);
                    profile.setOffsiteServiceConfig(gson.toJson(config));
                    updated++;
                }
            }

            if (updated > 0) {
                LOG.info("Encrypted stored credentials for %s export profile(s)", updated);
            }


            ctxt.commit();
        } catch (Throwable e) {
            throw new IllegalStateException("Failed to encrypt stored export profile credentials", e);
        }
    }


    /**
     * Makes a profile's config safe to send to a client by replacing each stored secret with the
     * "-(noChange)-" placeholder. Writing one of these back means "keep the stored value".
     * Profiles with no service type return the raw config.
     */
    public String processConfigForAdto(ExportProfile profile) {


        if (profile.getOffsiteServiceType() == null) {
            return profile.getOffsiteServiceConfig();
        }

        try {

            Gson gson = MetadataGsonBuilder.createSimpleGson();

            switch (profile.getOffsiteServiceType()) {
              case BOX:
                  ExportProfileBoxConfig boxConfig = profile.asBoxConfig();
                  if (boxConfig != null) {
                      // sourceProfileId is set only when a secret was masked, so a profile copied
                      // from this one can fetch the real value through findSourceProfile.
                      if (boxConfig.boxConfigJson != null) {
                          boxConfig.boxConfigJson = "-(noChange)-";
                          boxConfig.sourceProfileId = profile.getId();
                      }
                      return gson.toJson(boxConfig);
                  }
                  // BOX returns null when the config cannot be read, while the other types fall
                  // back to the stored raw config.
                  return null;

              case AUROR:

                  ExportProfileAurorConfig aurorConfig = profile.asAurorConfig();
                  if (aurorConfig != null) {
                      if (aurorConfig.clientSecret != null) {
                          aurorConfig.clientSecret = "-(noChange)-";
                      }
                      if (aurorConfig.subscriptionKey != null) {
                          aurorConfig.subscriptionKey = "-(noChange)-";
                      }
                      // Set after masking; the placeholder is non-null, so the test still detects
                      // that a secret was present.
                      if (aurorConfig.clientSecret != null || aurorConfig.subscriptionKey != null) {
                          aurorConfig.sourceProfileId = profile.getId();
                      }
                      return gson.toJson(aurorConfig);
                  }
                  return profile.getOffsiteServiceConfig();


              case EVIDENCE_COM:

                  // This type masks the secret, certificate and certificate password but sets no
                  // sourceProfileId, so a copied profile cannot take these values from its source.
                  ExportProfileEvidenceComConfig evidenceComConfig = profile.asEvidenceComConfig();
                  if (evidenceComConfig != null) {
                      if (evidenceComConfig.clientSecret != null) {
                          evidenceComConfig.clientSecret = "-(noChange)-";
                      }
                      if (evidenceComConfig.clientCertificate != null) {
                          evidenceComConfig.clientCertificate = "-(noChange)-";
                      }
                      if (evidenceComConfig.clientCertPassword != null) {
                          evidenceComConfig.clientCertPassword = "-(noChange)-";
                      }

                      return gson.toJson(evidenceComConfig);
                  }
                  return profile.getOffsiteServiceConfig();


              case JUSTIZBOX:

                  // This type masks the token certificate, its password, the trust store and its
                  // password; it also sets no sourceProfileId.
                  ExportProfileJustizboxConfig justizboxConfig = profile.asJustizboxConfig();
                  if (justizboxConfig != null) {
                      if (justizboxConfig.tokenClientCertPassword != null) {
                          justizboxConfig.tokenClientCertPassword = "-(noChange)-";
                      }
                      if (justizboxConfig.tokenClientCertificate != null) {
                          justizboxConfig.tokenClientCertificate = "-(noChange)-";
                      }
                      if (justizboxConfig.mtlsTrustStorePassword != null) {
                          justizboxConfig.mtlsTrustStorePassword = "-(noChange)-";
                      }
                      if (justizboxConfig.mtlsTrustStore != null) {
                          justizboxConfig.mtlsTrustStore = "-(noChange)-";
                      }

                      return gson.toJson(justizboxConfig);
                  }
                  return profile.getOffsiteServiceConfig();

              default:
                  return profile.getOffsiteServiceConfig();
            }
        } catch (Throwable e) {

            LOG.error(e, "Error processing config for export profile");
            throw new PssWebApplicationException("exportProfileInvalidExportProfileConfig");
        }
    }

    /**
     * Returns the profile only when it exists, is visible and has the requested service type; in
     * every other case it returns null.
     */
    public ExportProfile findSourceProfile(Long sourceProfileId, OffsiteServiceType type) {
        if (sourceProfileId == null) {
            return null;
        }
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            ExportProfile source = ctxt.db.exportProfiles.getById(sourceProfileId);
            if (source == null || !source.isVisible() || source.getOffsiteServiceType() != type) {
                return null;
            }
            return source;
        }
    }

    /**
     * Only validates: the payload must parse and list at least one recipient, and it is stored
     * unchanged.
     */
    private void processCryptshareConfig(Gson gson, ExportProfileAdto update) {
        try {
            ExportProfileCryptshareConfig latestConfig =
                    gson.fromJson(update.offsiteServiceConfig, ExportProfileCryptshareConfig.class);

            if (latestConfig.recipientsAsList().isEmpty()) {
                throw new PssWebApplicationException("exportProfileMissingRecipients");
            }

        } catch (PssWebApplicationException e) {
            // Rethrown as is, so the specific message key survives instead of becoming the generic
            // invalid-config key below.
            throw e;
        } catch (Throwable e) {
            LOG.error(e, "Error processing cryptshare config");
            throw new PssWebApplicationException("exportProfileInvalidCryptshareConfig");
        }
    }

    /**
     * Merges the submitted config with the stored one. Placeholders are swapped for the stored
     * encrypted values, new values are encrypted, and a new profile can take its secrets from the
     * source profile it was copied from.
     */
    private void processAurorConfig(Gson gson, ExportProfile profile, ExportProfileAdto update) {
        KeyEncryptor encryptor = getLogic().certificateLogic().getEncryptor();
        ExportProfileAurorConfig currentConfig = profile.asAurorConfig();
        try {
            ExportProfileAurorConfig latestConfig =
                    gson.fromJson(update.offsiteServiceConfig, ExportProfileAurorConfig.class);

            // A new profile submitted with a placeholder must name a visible AUROR source profile;
            // otherwise the placeholder has no real value and the request is rejected.
            if (currentConfig == null && ("-(noChange)-".equals(latestConfig.clientSecret)
                    || "-(noChange)-".equals(latestConfig.subscriptionKey))) {
                ExportProfile source = findSourceProfile(latestConfig.sourceProfileId, OffsiteServiceType.AUROR);
                currentConfig = source == null ? null : source.asAurorConfig();
                if (currentConfig == null) {
                    throw new PssWebApplicationException("exportProfileInvalidAurorConfig");
                }
            }
            // Cleared so the source reference is never stored with the profile.
            latestConfig.sourceProfileId = null;

            // Keep or replace client secret
            if (currentConfig != null && "-(noChange)-".equals(latestConfig.clientSecret)) {
                // Copied as stored, already encrypted, so it is not encrypted twice.
                latestConfig.clientSecret = currentConfig.clientSecret;
            } else if (StringUtil.isNotEmpty(latestConfig.clientSecret)) {
                // An empty or null client secret is kept as submitted and not encrypted.
                latestConfig.clientSecret = encryptor.encrypt(latestConfig.clientSecret);
            }

            // Handle Subscription Key for Auror API
            if (currentConfig != null && "-(noChange)-".equals(latestConfig.subscriptionKey)) {
                latestConfig.subscriptionKey = currentConfig.subscriptionKey;
            } else {
                // Unlike the client secret, every value that is not a placeholder goes through
                // ExportCredentials.encrypt, empty ones included.
                latestConfig.subscriptionKey = ExportCredentials.encrypt(encryptor, latestConfig.subscriptionKey);
            }

            // Set updated config
            update.offsiteServiceConfig = gson.toJson(latestConfig);
        } catch (PssWebApplicationException e) {
            throw e;
        } catch (Throwable e) {
            LOG.error(e, "Error processing Auror config");
            throw new PssWebApplicationException("exportProfileInvalidAurorConfig");
        }
    }


    /**
     * Same merge rules as the AUROR path for the one secret, the config JSON. The source id is
     * read and cleared first, so it is used for a lookup but never stored.
     */
    private void processBoxConfig(Gson gson, ExportProfile profile, ExportProfileAdto update) {
        KeyEncryptor encryptor = getLogic().certificateLogic().getEncryptor();
        ExportProfileBoxConfig currentConfig = profile.asBoxConfig();
        try {
            ExportProfileBoxConfig latestConfig =
                    gson.fromJson(update.offsiteServiceConfig, ExportProfileBoxConfig.class);

            Long sourceProfileId = latestConfig.sourceProfileId;
            latestConfig.sourceProfileId = null;

            // Keep or replace box configuration
            if ("-(noChange)-".equals(latestConfig.boxConfigJson)) {
                // Falls back to the source profile only when this profile has no stored config
                // yet.
                if (currentConfig == null) {
                    ExportProfile source = findSourceProfile(sourceProfileId, OffsiteServiceType.BOX);
                    currentConfig = source == null ? null : source.asBoxConfig();
                }
                if (currentConfig == null) {
                    throw new PssWebApplicationException("exportProfileInvalidBoxConfig");
                }
                // The stored value is already encrypted and is copied as it is.
                latestConfig.boxConfigJson = currentConfig.boxConfigJson;

            } else {
                // Replace box configuration data
                latestConfig.boxConfigJson = ExportCredentials.encrypt(encryptor, latestConfig.boxConfigJson);
            }

            // Set updated config
            update.offsiteServiceConfig = gson.toJson(latestConfig);

        } catch (PssWebApplicationException e) {
            throw e;
        } catch (Throwable e) {
            LOG.error(e, "Error processing Box config");
            throw new PssWebApplicationException("exportProfileInvalidBoxConfig");
        }
    }

    /**
     * Merges TLS client settings. The client secret follows the placeholder rule. Certificate data
     * is handled only when TLS is on, or was just switched, for an existing profile, or is on for
     * a new one. Turning TLS off clears the stored certificate and password.
     */
    private void processEvidenceComConfig(HttpServletRequest request, Gson gson, ExportProfile profile, ExportProfileAdto update) {
        KeyEncryptor encryptor = getLogic().certificateLogic().getEncryptor();
        ExportProfileEvidenceComConfig currentConfig = profile.asEvidenceComConfig();

        try {
            ExportProfileEvidenceComConfig latestConfig =
                    gson.fromJson(update.offsiteServiceConfig, ExportProfileEvidenceComConfig.class);

            // Keep or replace client secret
            if (currentConfig != null && "-(noChange)-".equals(latestConfig.clientSecret)) {
                latestConfig.clientSecret = currentConfig.clientSecret;
            } else if (StringUtil.isNotEmpty(latestConfig.clientSecret)) {
                latestConfig.clientSecret = encryptor.encrypt(latestConfig.clientSecret);
            }

            // Handle Client Certificate for TLS
            if (currentConfig != null && (currentConfig.tlsEnabled != latestConfig.tlsEnabled || latestConfig.tlsEnabled)) {
                // The stored certificate is kept only when the client sends the placeholder and no
                // new upload; otherwise the uploaded certificate is unlocked and stored encrypted.
                if (latestConfig.tlsEnabled) {
                    boolean certUpdated = false;
                    // Keep or replace client certificate
                    if ("-(noChange)-".equals(latestConfig.clientCertificate) && latestConfig.certificateDetails == null) {
                        // Keeps the stored encrypted certificate, so verifyCertificatePassword
                        // below can decrypt it to test a changed password.
                        latestConfig.clientCertificate = currentConfig.clientCertificate;
                    } else {
                        // This unlocks the certificate and stores base64 encoded bytes
                        latestConfig.clientCertificate = processClientCertificate(request,
                                currentConfig.clientCertPassword,
                                latestConfig.clientCertPassword,
                                latestConfig.certificateDetails);
                        // Encrypted straight away, because verifyCertificatePassword always
                        // decrypts the value it is given.
                        latestConfig.clientCertificate = encryptor.encrypt(latestConfig.clientCertificate);
                        certUpdated = true;
                    }

                    // Keep or replace client certificate password
                    if ("-(noChange)-".equals(latestConfig.clientCertPassword)) {
                        // Cert data is unchanged so the password cannot have changed either
                        latestConfig.clientCertPassword = currentConfig.clientCertPassword;
                    } else if (StringUtil.isNotEmpty(latestConfig.clientCertPassword)) {
                        // Cert password changed. Verify that we can unlock with new password
                        if (!certUpdated) {
                            // Skipped when a new certificate was just unlocked, since that already
                            // used the submitted password.
                            verifyCertificatePassword(latestConfig.clientCertificate, latestConfig.clientCertPassword);
                        }
                        latestConfig.clientCertPassword = encryptor.encrypt(latestConfig.clientCertPassword);
                    }

                } else {
                    // remove certificate data if tls config disabled
                    latestConfig.clientCertificate = null;
                    // TLS was switched off: both values are cleared, so turning TLS back on later
                    // needs a new upload.
                    latestConfig.clientCertPassword = null;
                }
            } else if (currentConfig == null && latestConfig.tlsEnabled) {
                // Unlock the uploaded client certificate
                latestConfig.clientCertificate = processClientCertificate(request, null, latestConfig.clientCertPassword, latestConfig.certificateDetails);
                // A new profile with TLS must include an upload; processClientCertificate rejects
                // missing details. The null current password means a placeholder password cannot
                // be resolved.
                latestConfig.clientCertificate = encryptor.encrypt(latestConfig.clientCertificate);

                if (StringUtil.isNotEmpty(latestConfig.clientCertPassword)) {
                    // Verified after encryption because the check decrypts the stored form first.
                    verifyCertificatePassword(latestConfig.clientCertificate, latestConfig.clientCertPassword);
                    latestConfig.clientCertPassword = encryptor.encrypt(latestConfig.clientCertPassword);
                }
            }

            // don't persist cert details. just used for updating
            latestConfig.certificateDetails = null;

            // Set updated config
            update.offsiteServiceConfig = gson.toJson(latestConfig);

        } catch (PssWebApplicationException e) {
            throw e;
        } catch (Throwable e) {
            LOG.error(e, "Error processing evidence.com config");
            throw new PssWebApplicationException("exportProfileInvalidEvidenceComConfig");
        }
    }

    /**
     * Follows the same certificate rules as the TLS path above for the token client certificate,
     * and adds an optional trust store with its own password. A simulation skips all certificate
     * work and only drops the upload details before writing back.
     */
    private void processJustizboxConfig(HttpServletRequest request, Gson gson, ExportProfile profile, ExportProfileAdto update,
                                        boolean isSimulation) {
        KeyEncryptor encryptor = getLogic().certificateLogic().getEncryptor();
        ExportProfileJustizboxConfig currentConfig = profile.asJustizboxConfig();

        try {
            ExportProfileJustizboxConfig latestConfig =
                    gson.fromJson(update.offsiteServiceConfig, ExportProfileJustizboxConfig.class);

            if (!isSimulation) {
                // Handle Client Certificate for TLS
                if (currentConfig != null && (currentConfig.tokenMtlsEnabled != latestConfig.tokenMtlsEnabled || latestConfig.tokenMtlsEnabled)) {
                    // Turning token mTLS off clears the certificate, the trust store and both
                    // passwords together.
                    if (latestConfig.tokenMtlsEnabled) {
                        boolean certUpdated = false;
                        // Keep or replace token client certificate
                        if ("-(noChange)-".equals(latestConfig.tokenClientCertificate) && latestConfig.certificateDetails == null) {
                            latestConfig.tokenClientCertificate = currentConfig.tokenClientCertificate;
                        } else {
                            // This unlocks the certificate and stores base64 encoded bytes
                            latestConfig.tokenClientCertificate = processClientCertificate(request,
                                    currentConfig.tokenClientCertPassword,
                                    latestConfig.tokenClientCertPassword,
                                    latestConfig.certificateDetails);
                            latestConfig.tokenClientCertificate = encryptor.encrypt(latestConfig.tokenClientCertificate);
                            certUpdated = true;
                        }

                        // Keep or replace client certificate password
                        if ("-(noChange)-".equals(latestConfig.tokenClientCertPassword)) {
                            // Cert data is unchanged so the password cannot have changed either
                            latestConfig.tokenClientCertPassword = currentConfig.tokenClientCertPassword;
                        } else if (StringUtil.isNotEmpty(latestConfig.tokenClientCertPassword)) {
                            // Cert password changed. Verify that we can unlock with new password
                            if (!certUpdated) {
                                verifyCertificatePassword(latestConfig.tokenClientCertificate, latestConfig.tokenClientCertPassword);
                            }
                            latestConfig.tokenClientCertPassword = encryptor.encrypt(latestConfig.tokenClientCertPassword);
                        }

                        // The trust store is handled only while mTLS and the trust-store option
                        // are both on; turning the option off clears the store and its password.
                        if (latestConfig.mtlsTrustStoreEnabled) {
                            // Keep or replace trust store
                            boolean storeUpdated = false;
                            // Uses the separate trustStoreDetails upload, and allowCertAlias is
                            // true when the store is unlocked.
                            if ("-(noChange)-".equals(latestConfig.mtlsTrustStore) && latestConfig.trustStoreDetails == null) {
                                latestConfig.mtlsTrustStore = currentConfig.mtlsTrustStore;
                            } else {
                                // This unlocks the certificate and stores base64 encoded bytes
                                latestConfig.mtlsTrustStore = processClientCertificate(request,
                                        currentConfig.mtlsTrustStorePassword,
                                        latestConfig.mtlsTrustStorePassword,
                                        latestConfig.trustStoreDetails,
                                        true);
                                latestConfig.mtlsTrustStore = encryptor.encrypt(latestConfig.mtlsTrustStore);
                                storeUpdated = true;
                            }

                            // Keep or replace trust store password
                            if ("-(noChange)-".equals(latestConfig.mtlsTrustStorePassword)) {
                                // Cert data is unchanged so the password cannot have changed either
                                latestConfig.mtlsTrustStorePassword = currentConfig.mtlsTrustStorePassword;
                            } else if (StringUtil.isNotEmpty(latestConfig.mtlsTrustStorePassword)) {
                                // Cert password changed. Verify that we can unlock with new password
                                if (!storeUpdated) {
                                    // Checked against the kept encrypted store only when no new
                                    // store was uploaded in this request.
                                    verifyCertificatePassword(latestConfig.mtlsTrustStore, latestConfig.mtlsTrustStorePassword, true);
                                }
                                latestConfig.mtlsTrustStorePassword = encryptor.encrypt(latestConfig.mtlsTrustStorePassword);
                            }
                        } else {
                            // Remove trust store data if not enabled
                            latestConfig.mtlsTrustStore = null;
                            latestConfig.mtlsTrustStorePassword = null;
                        }

                    } else {
                        // Remove certificate data if config disabled
                        latestConfig.tokenClientCertificate = null;
                        latestConfig.tokenClientCertPassword = null;
                        latestConfig.mtlsTrustStore = null;
                        latestConfig.mtlsTrustStorePassword = null;
                    }
                } else if (currentConfig == null && latestConfig.tokenMtlsEnabled) {
                    // First configuration: the token certificate must be uploaded and unlock with
                    // the submitted password, which is then verified against the encrypted result.
                    latestConfig.tokenClientCertificate = processClientCertificate(request, null,
                            latestConfig.tokenClientCertPassword, latestConfig.certificateDetails);
                    latestConfig.tokenClientCertificate = encryptor.encrypt(latestConfig.tokenClientCertificate);

                    if (StringUtil.isNotEmpty(latestConfig.tokenClientCertPassword)) {
                        verifyCertificatePassword(latestConfig.tokenClientCertificate, latestConfig.tokenClientCertPassword);
                        latestConfig.tokenClientCertPassword = encryptor.encrypt(latestConfig.tokenClientCertPassword);
                    }

                    if (latestConfig.mtlsTrustStoreEnabled) {
                        latestConfig.mtlsTrustStore = processClientCertificate(request, null,
                                latestConfig.mtlsTrustStorePassword, latestConfig.trustStoreDetails, true);
                        latestConfig.mtlsTrustStore = encryptor.encrypt(latestConfig.mtlsTrustStore);

                        if (StringUtil.isNotEmpty(latestConfig.mtlsTrustStorePassword)) {
                            verifyCertificatePassword(latestConfig.mtlsTrustStore, latestConfig.mtlsTrustStorePassword, true);
                            latestConfig.mtlsTrustStorePassword = encryptor.encrypt(latestConfig.mtlsTrustStorePassword);
                        }
                    }
                }
            }

            // don't persist cert details. just used for updating
            latestConfig.certificateDetails = null;
            // Both upload references are request-only data and are removed before the config is
            // written back to the request object.
            latestConfig.trustStoreDetails = null;

            // Set updated config
            update.offsiteServiceConfig = gson.toJson(latestConfig);

        } catch (PssWebApplicationException e) {
            throw e;
        } catch (Throwable e) {
            LOG.error(e, "Error processing Justizbox config");
            throw new PssWebApplicationException("exportProfileInvalidJustizboxConfig");
        }

    }

    /**
     * Uses the default allowCertAlias of false.
     */
    private String processClientCertificate(HttpServletRequest request, String currentCertPassword,
                                            String latestCertPassword, SSLDetailAdto latestCertificateDetails) {
        return processClientCertificate(request, currentCertPassword, latestCertPassword, latestCertificateDetails, false);
    }

    /**
     * Unlocks an uploaded certificate and returns its bytes in base64. A "-(noChange)-" password
     * is swapped for the stored password decrypted, so a new certificate can be checked against an
     * unchanged password. A missing upload and any unlock failure become web errors.
     */
    private String processClientCertificate(HttpServletRequest request, String currentCertPassword,
                                            String latestCertPassword, SSLDetailAdto latestCertificateDetails,
                                            boolean allowCertAlias) {

        // Thrown outside the try, so this specific key reaches the caller instead of the generic
        // verification error.
        if (latestCertificateDetails == null) {
            throw new PssWebApplicationException("errorLockedCertificateNotFound");
        }

        try {
            String password;
            if ("-(noChange)-".equals(latestCertPassword)) {
                password = logic.certificateLogic().getEncryptor().decrypt(currentCertPassword);
            } else {
                password = latestCertPassword;
            }

            // Any failure inside, including errorUnlockingCertificate, is logged and replaced by
            // the generic errorVerifyingClientCertificateOrPassword.
            return tryUnlockClientCertificate(request, latestCertificateDetails, password, allowCertAlias);

        } catch (Throwable e) {
            LOG.error(e, "Error processing client certificate");
            throw new PssWebApplicationException("errorVerifyingClientCertificateOrPassword");
        }
    }


    /**
     * The uploaded bytes are read from the HTTP session under "cert-locked-" plus the upload id.
     * The unlock only proves the password opens the certificate. The base64 returned is of the
     * session bytes, not of the unlocked result.
     */
    private String tryUnlockClientCertificate(HttpServletRequest request,
                                              SSLDetailAdto latestCertificateDetails,
                                              String password,
                                              boolean allowCertAlias) {
        // retrieve the client certificate bytes from session
        HttpSession session = request.getSession();
        // Read from the same session that holds the upload, so the unlock must be requested in the
        // session that uploaded the file.
        byte[] cert = (byte[]) session.getAttribute("cert-locked-" + latestCertificateDetails.uploadId);
        // Unlock the certificate to verify it can be unlocked with the password provided
        SSLDetailAdto unlockedCert =
                CertificateResourceUtil.unlockCertificate(password, latestCertificateDetails.uploadId, request, allowCertAlias);

        if (unlockedCert == null) {
            throw new PssWebApplicationException("errorUnlockingCertificate");
        }
        // Returns the locked file bytes, so the password is still needed whenever the stored
        // certificate is used.
        return StringUtil.toBase64(cert);
    }

    /**
     * Uses the default allowCertAlias of false.
     */
    void verifyCertificatePassword(String clientCertificate, String certPassword) {
        verifyCertificatePassword(clientCertificate, certPassword, false);
    }
    /**
     * Expects the certificate in encrypted base64 form: it decrypts, decodes and unlocks with the
     * password, and any failure becomes a generic verification error.
     */
    void verifyCertificatePassword(String clientCertificate, String certPassword, boolean allowCertAlias) {
        try {
            // An empty certificate passes without a check, so there is nothing to verify when no
            // certificate is stored.
            if (StringUtil.isEmpty(clientCertificate)) {
                return;
            }
            String decrypted = logic.certificateLogic().getEncryptor().decrypt(clientCertificate);
            byte[] certBytes = StringUtil.base64toByteArray(decrypted);

            // Callers pass a non-empty password; a null one would fail on toCharArray and end up
            // as the generic error.
            VdsCertificate certificate = SSLUtil.unlockCertificate(certBytes, certPassword.toCharArray(), allowCertAlias);

            if (certificate == null) {
                throw new PssWebApplicationException("errorUnlockingCertificate");
            }

        } catch (Throwable e) {
            LOG.error(e, "Error verifying certificate password");
            throw new PssWebApplicationException("errorVerifyingClientCertificateOrPassword");
        }
    }

    /**
     * On the core the change is applied straight away by signature, incident id and clip id; other
     * nodes forward it to the core.
     */
    public void updateClipExportStatus(ExportJob exportJob, IncidentVideoClip clip, TrackedExportStatus trackedExportStatus) {
        if (logic.gridLogic().isDbCore()) {
            doUpdateClipExportStatus(exportJob.getSignature(), exportJob.getIncident().getId(), clip.getId(), trackedExportStatus);
        } else {
            logic.gridLogic().updateClipExportTrackingStatusOnCore(exportJob, clip.getId(), trackedExportStatus);
        }
    }

    /**
     * Sets the tracked status on the clip and on every clip linked to it through render mappings,
     * then saves the incident. Errors are only logged, so callers never see a failure.
     */
    public void doUpdateClipExportStatus(String exportSignature, long incidentId, long clipId, TrackedExportStatus trackedExportStatus) {
        try {
            Incident incident = logic.getIncident(incidentId);
            // A missing incident is logged with the export signature and the method returns
            // without changing anything.
            if (incident == null) {
                LOG.error("Incident %s not found for export job %s", incidentId, exportSignature);
                return;
            }

            // Worked out before the stream, so every clip in the set gets the same status in one
            // pass.
            Set<Long> clipsToTrack = buildClipsForExportStatusTracking(clipId, incident);

            incident.getClips().stream()
                    .filter(c -> clipsToTrack.contains(c.getId()))
                    .forEach(c -> c.setExportStatus(trackedExportStatus));

            // update the incident with any render clip
            logic.updateIncident(incident, null, null, null, null, null);

            // logic.updateIncident is called with every argument after the incident set to null.
            LOG.info("Updated export (%s) status for clip %s to %s", exportSignature, clipId, trackedExportStatus);

        } catch (Throwable e) {
            LOG.error(e, "Error updating clip export status");
        }
    }

    /**
     * Starts with the given clip and adds the other clips of any mapping that directly contains
     * it. For example, rendered 5, original 3 and composed null with clip 3 give {3, 5}. Links are
     * not followed further: a clip mapped only to 5 is not added.
     */
    Set<Long> buildClipsForExportStatusTracking(long clipId, Incident incident) {

        Set<Long> clipsToTrack = new HashSet<>();
        clipsToTrack.add(clipId);
        // include clips related to this one through rendering / redaction / composition
        List<CalipsaRedactionLogic.ClipToRenderMapping> renders =
                logic.calipsaRedactionLogic().mapClipToClipRelationship(incident);
        // Null members of a mapping are dropped before ids are compared, so partial mappings are
        // fine.
        renders.forEach(mapping -> {
            List<Long> clipIds = Stream.of(mapping.rendered(), mapping.original(), mapping.composed())
                    .filter(Objects::nonNull)
                    .map(SerializableHibernateEntity::getId).toList();
            boolean containsClip = clipIds.stream().anyMatch(c -> c.equals(clipId));
            if (containsClip) {
                // Duplicates across mappings are removed because the result is a set.
                clipIds.stream().filter(id -> !id.equals(clipId)).forEach(clipsToTrack::add);
            }
        });
        return clipsToTrack;
    }

    /**
     * Builds a new service on every call; nothing is cached between callers.
     */
    public DownloadExportService downloadExportService() {
        return new DownloadExportService(getLogic());
    }

    /**
     * Ignores null. Only offsite AUROR profiles start that service's initialisation, and any error
     * is logged rather than thrown, so creating the profile is never blocked.
     */
    public void profileCreated(ExportProfile profile) {
        if (profile == null) return;
        try {
            if (profile.isOffsiteExport() && profile.getOffsiteServiceType() == OffsiteServiceType.AUROR) {
                logic.aurorLogic().initialiseIfNecessary(false);
            }
        } catch (Throwable e) {
            LOG.error(e, "Error initialising export profile service");
        }
    }

}
