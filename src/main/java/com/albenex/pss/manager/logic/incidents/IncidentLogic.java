/*
 * Manages the incident lifecycle on top of the shared Logic services: batch deletion and
 * reinstatement of incidents, return from centre control, access auditing, and automatic incident
 * creation from a newly arrived video file. Deletion and reinstatement write an audit entry for
 * each incident and each affected video. Automatic creation runs in two phases. First, a read-only
 * context builds candidate IncidentVideoClips through createNewClipsFromVideo,
 * createNewClipsFromClipBufferForAllStreams and makeClip, checks that no clip file is already in
 * an incident, and optionally evaluates a configured expression. Then a separate writable context
 * creates the incident with an owner, copied properties, an optional composite config and shares.
 * Clip building throws IncidentBuildError, whose code records why a video was rejected, and each
 * writing context block ends with commit().
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionEvaluator;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.customFields.CustomFieldCoercer;
import com.albenex.pss.manager.logic.videos.VideoFileLifecycleManager;
import com.albenex.pss.manager.logic.videos.VideoFileProvider;
import com.albenex.pss.manager.logic.videos.VideoFileUpdateNotifier;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AutoIncidentCreationSettings;
import com.albenex.pss.manager.model.BurninDefaultVisibilityPolicy;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentChanges;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentSyncState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.IncidentCompositeVideoAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Extends BaseLogic, which supplies the logic facade (logic and getLogic()), the listeners, the
 * settings and the thread contexts used throughout.
 */
public class IncidentLogic extends BaseLogic {

    /**
     * Shared logger for the auto-creation trace messages and for clip-building failures.
     */
    private static final Log LOG = Log.makeLog();

    public IncidentLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * The start, initComplete and shutdown hooks do nothing here, because the class holds no state
     * of its own to set up or release.
     */
    @Override
    public void start() {
    }

    @Override
    public void initComplete() {
    }

    @Override
    public void shutdown() {
    }

    /**
     * Builds a fresh IncidentAutoDeletionDelegate on each call and hands it this instance, so no
     * delegate state survives between policy runs; the delegate's warning result is returned
     * directly.
     */
    public DeletionThreadFailWarning applyIncidentDeletionPolicy(DeletionPolicy policy, AuditSession auditSession) {
        return new IncidentAutoDeletionDelegate(this).applyIncidentDeletionPolicy(policy,
                                                                                  auditSession);
    }

    /**
     * Soft-deletes each listed incident inside one writable context. For each incident it removes
     * the redaction projects, applies newFieldValues, marks the incident deleted, saves it, audits
     * it and collects its video files. The commit happens once, after every incident has been
     * processed, and the video-update and replication notices are sent only after that.
     */
    public void deleteIncidents(List<Long> incidentIds,
                                Map<CustomField, Variant> newFieldValues,
                                AuditSession auditSession,
                                String reason) {

        // One timestamp is shared by every incident in the batch, so all of them record the same
        // deletion time.
        Date now = DateUtil.getNow();

        // A set, so a video that belongs to several deleted incidents is passed to the update
        // notifier only once.
        Set<VideoFile> allVidoesFiles = new HashSet<>();
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            for (long incidentId : incidentIds) {
                Incident latestIncident = ctxt.db.incidents.get(incidentId);

                logic.calipsaRedactionLogic().deleteProjectsFor(latestIncident, auditSession);

                // Applies only the custom field values; location and the other arguments are null.
                // The returned changes decide which audit template is used below.
                IncidentChanges changes = latestIncident.update((GeoLocation) null, null, newFieldValues, null);
                latestIncident.delete(now);
                ctxt.db.incidents.update(latestIncident);

                // The video files are read after the incident is marked deleted; they are reported
                // per incident here and notified together after the commit.
                List<VideoFile> videos = latestIncident.getAllVideoFiles(true);

                AuditEntryBuilder auditBuilder = AuditEntryBuilder.create(auditSession).withAffectedIncident(
                        latestIncident);

                // If the field update changed anything, the change description is logged with the
                // reason template in place of the reason. Otherwise a null reason gives the
                // no-reason template and a given reason is logged as it is. For example, reason
                // "duplicate" with no field changes logs INCIDENT_DELETE_REASON with "duplicate".
                if (changes.isUpdated()) {
                    getLogic().auditLogic().logAudit(auditBuilder,
                                                     AuditTemplateType.INCIDENT_DELETE_REASON,
                                                     latestIncident.getLogReference(),
                                                     changes.toString());
                } else if (reason == null) {
                    getLogic().auditLogic().logAudit(auditBuilder,
                                                     AuditTemplateType.INCIDENT_DELETE_NO_REASON,
                                                     latestIncident.getLogReference());
                } else {
                    getLogic().auditLogic().logAudit(auditBuilder,
                                                     AuditTemplateType.INCIDENT_DELETE_REASON,
                                                     latestIncident.getLogReference(),
                                                     reason);
                }

                // One footage-removed entry per video, tagged with the video, the incident and the
                // video's device.
                for (VideoFile video : videos) {
                    logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
                                                                 .withAffectedVideo(video)
                                                                 .withAffectedIncident(latestIncident)
                                                                 .withSafeAffectedDevice(video.getDevice()),
                                                AuditTemplateType.FOOTAGE_REMOVED_FROM_INCIDENT_VIDEO_REMOVED,
                                                video.getUrn(),
                                                latestIncident.getLogReference());
                }
                allVidoesFiles.addAll(videos);

                // Fired inside the loop, so listeners hear once per incident and before the batch
                // is committed.
                listeners.fireUpdateIncidentNotificationCount(latestIncident, null, null, null, null, true);
            }

            // Single commit for the whole batch.
            ctxt.commit();
        }

        // Resolved and called after the context block closes, so video listeners are told only
        // once the deletions have been committed.
        VideoFileUpdateNotifier videoFileUpdateNotifier = logic.dependencyResolver().getInstanceOf(
                VideoFileUpdateNotifier.class);
        videoFileUpdateNotifier.notifyOfUpdated(new ArrayList<>(allVidoesFiles));

        // Records a change for replication and tells the vault once per call rather than once per
        // incident.
        logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
    }

    /**
     * Reinstates every incident that getIncidentsForReinstating returns for the given id, which
     * may be several. It audits each footage link and each incident, and reinstates the video
     * files whose deletion had been requested, all within one committed context.
     */
    public void reinstateIncidents(Long deletedIncidentId,
                                   AuditSession auditSession) {
        Set<VideoFile> deletedVideos = new HashSet<>();
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            for (Incident incident : ctxt.db.incidents.getIncidentsForReinstating(deletedIncidentId)) {
                incident.reinstate();
                ctxt.db.incidents.update(incident);

                // A fresh set per incident, so each video is audited once per incident even when
                // several clips contain it.
                Set<VideoFile> videosInIncident = new HashSet<>();
                for (IncidentVideoClip clip : incident.getClips()) {
                    for (VideoFile video : clip.getVideoFiles()) {
                        // Only videos flagged for deletion need reinstating; they are gathered
                        // across all incidents and handled in one call after the loop.
                        if (video.isDeletionRequested()) {
                            deletedVideos.add(video);
                        }
                    }
                    videosInIncident.addAll(clip.getVideoFiles());
                }

                for (VideoFile video : videosInIncident) {
                    // One footage-added entry per distinct video in the incident, whether or not
                    // its deletion had been requested.
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
                                                                      .withSafeAffectedDevice(video.getDevice())
                                                                      .withAffectedVideo(video)
                                                                      .withAffectedIncident(incident),
                                                     AuditTemplateType.FOOTAGE_ADDED_TO_INCIDENT_REINSATETED,
                                                     video.getUrn(),
                                                     incident.getLogReference());
                }

                getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
                                                                  .withAffectedIncident(incident),
                                                 AuditTemplateType.INCIDENT_REINSTATE,
                                                 incident.getLogReference());
            }

            VideoFileLifecycleManager videoFileLifecycleManager = logic.dependencyResolver().getInstanceOf(
                    VideoFileLifecycleManager.class);
            // Runs inside the same context before the commit, so incident and video reinstatement
            // are committed together.
            videoFileLifecycleManager.reinstateVideoFiles(new ArrayList<>(deletedVideos), true, auditSession);
            ctxt.commit();
        }
    }

    /**
     * Takes a possibly stale incident and reloads it in a fresh context. Only an incident that is
     * not deleted and is under CENTRE control is switched to LOCAL control and marked SYNCED; any
     * other incident is left as it is, although the context is still committed.
     */
    public void ccVaultRollbackCommit(Incident incident) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // Reloads the incident so the state checks and changes apply to the persisted entity
            // rather than to the caller's copy.
            incident = ctxt.db.incidents.get(incident);
            if (!incident.isDeleted() && incident.getControlState() == IncidentControlState.CENTRE) {
                incident.setSyncState(IncidentSyncState.SYNCED);
                incident.setControlState(IncidentControlState.LOCAL);
            }

            ctxt.commit();
        }
    }

    /**
     * Writes one access audit entry for the incident. A null or empty reason, as judged by
     * StringUtil.isEmpty, selects the no-reason template with no arguments; otherwise the reason
     * is the only template argument.
     */
    public void accessGranted(Incident incident, String reason, AuditSession auditSession) {
        AuditTemplateType templateType;
        List<Object> args;

        if (StringUtil.isEmpty(reason)) {
            templateType = AuditTemplateType.INCIDENT_ACCESS_NO_REASON;
            args = Collections.emptyList();
        } else {
            templateType = AuditTemplateType.INCIDENT_ACCESS_REASON;
            args = List.of(reason);
        }

        logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession)
                                                           .withAffectedIncident(incident),
                                    templateType,
                                    args.toArray());
    }

    /**
     * Fixed permissions for clip building that the system, not a user, performs during
     * auto-creation. It grants exactly the five listed video and incident permissions, no
     * object-specific permission, and reports no logged-in user (null).
     */
    private static class AutoCreateIncidentPermissionProvider implements UserPermissionProvider {
        private final EnumSet<PssPermission> permissions = EnumSet.of(PssPermission.VIDEO_ACCESS_ALL,
                                                                      PssPermission.VIDEO_ADD_TO_INCIDENT_RESTRICTED,
                                                                      PssPermission.VIDEO_ADD_TO_INCIDENT_ALL,
                                                                      PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE,
                                                                      PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE);

        @Override
        public boolean hasPermission(PssPermission permission) {
            return permissions.contains(permission);
        }

        @Override
        public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType,
                                             long id,
                                             SpecificActionPermission.ActionType action) {
            return false;
        }

        @Override
        public PssLoggedInUser getLoggedInUser() {
            return null;
        }
    }

    /**
     * Entry point for automatic incident creation from one video file. It returns without creating
     * anything when the media-props or incidents feature is off, the setting is disabled, or the
     * file is a routine recording. It also stops when clip building fails or must wait for
     * downloads, when any clip file is already in an incident, or when the configured expression
     * rejects the first clip.
     */
    public void autoCreateIncidentFromVideoFile(final VideoFile videoFile) {
        if (!PssOptionalFeature.hasMediaProps() || !PssOptionalFeature.hasIncidents()) {
            return;
        }

        AutoIncidentCreationSettings autoSettings = logic.settingsLogic().getSettings().getAutoIncidentCreationSettings();
        // A disabled setting or a routine recording stops here, before any context is opened.
        if (!autoSettings.enabled || videoFile.isRoutineRecording()) {
            return;
        }

        LOG.trace("Attempting to auto-create incident from video file. Video urn=%s", videoFile.getUrn());
        List<IncidentVideoClip> clips;
        boolean createIncident;

        // The read-only context covers only the checks; the incident itself is written later, in
        // its own context, by createIncidentFromIncidentClips.
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {

            try {
                // waitForAllVideos is true here, so a whole-recording request returns null instead
                // of clips built from a partly downloaded recording.
                clips = createNewClipsFromVideo(new AutoCreateIncidentPermissionProvider(),
                                                videoFile,
                                                autoSettings.wholeRecording,
                                                true);
            } catch (IncidentBuildError e) {
                // Build errors are logged and end the attempt; nothing is rethrown to the caller.
                LOG.error(e, "Failed to auto-create incident");
                return;
            }

            // Null comes only from the whole-recording path, when some file of the recording is
            // not yet available or lacks a start timestamp.
            if (clips == null) {
                LOG.trace("Waiting for files to download.");
                return;
            }

            // Distinct files across all clips, because clips built from one buffer may contain the
            // same files.
            List<VideoFile> clipFiles = clips.stream()
                                             .flatMap(incidentVideoClip -> incidentVideoClip.getVideoFiles().stream())
                                             .distinct()
                                             .toList();
            // Refreshes the incident counts from the database, so the check below sees current
            // membership rather than a stale count.
            ctxt.db.videoFiles.updateIncidentCounts(clipFiles);
            if (clipFiles.stream()
                         .anyMatch(vf -> vf.getIncidentCount() > 0)) {
                LOG.trace("No longer auto-creating incident. The video file is already in an incident.");
                return;
            }

            // With no expression the incident is always created. With an expression,
            // createIncident starts false and becomes true only when evaluation yields Boolean
            // true, so an ExpressionException or an empty clip list means no incident.
            boolean evaluateExpression = StringUtil.isNotEmpty(autoSettings.autoIncidentCreationExpression);
            createIncident = !evaluateExpression;
            if (evaluateExpression) {
                try {
                    // Parsed against the MEDIA custom field set in MEDIA_SEARCH mode, with every
                    // field allowed.
                    Expression expression = ExpressionParser.parse(autoSettings.autoIncidentCreationExpression,
                                                                   logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA),
                                                                   customField -> true,
                                                                   ExpressionParser.ProcessType.MEDIA_SEARCH,
                                                                   null);
                    if (!clips.isEmpty()) {
                        // Only the first clip is evaluated; the other clips do not affect the
                        // decision.
                        IncidentVideoClip primaryClip = clips.get(0);
                        ExpressionEvaluator evaluator = new ExpressionEvaluator(primaryClip,
                                                                                logic.getServerBundle());
                        Object result = evaluator.evaluate(expression);
                        // A null or non-Boolean result counts as false.
                        createIncident = result instanceof Boolean b && b;
                    }
                } catch (ExpressionException e) {
                    LOG.error(e, "Invalid expression - Unable to parse the auto incident creation criteria expression");
                }
            }
        }

        if (createIncident) {
            createIncidentFromIncidentClips(clips);
        } else {
            LOG.trace("The video file properties does not meet the requirements to auto-create an incident.");
        }
    }

    /**
     * Creates and persists an incident from prepared clips. The owner is the first video file
     * owner found when scanning the clips in order; failing that, it is the first operator seen;
     * with neither, nothing is created. For example, files [A: operator X, B: owner Y] give owner
     * Y, while [A: operator X, B: neither] give owner X.
     */
    private void createIncidentFromIncidentClips(List<IncidentVideoClip> clips) {
        // Find owner from video files.
        PssUserOrGroup owner = null;
        PssUserOrGroup operator = null;
        for (IncidentVideoClip clip : clips) {
            for (VideoFile vf : clip.getVideoFiles()) {
                if (vf.getOwner() != null) {
                    owner = vf.getOwner();
                    // Breaks only the inner loop; the check after the inner loop stops the outer
                    // one as well.
                    break;
                } else if (vf.getOperator() != null && operator == null) {
                    operator = vf.getOperator();
                }
            }
            if (owner != null) {
                break;
            }
        }
        if (owner == null) {
            owner = operator;
        }

        if (owner == null) {
            LOG.error("Unable to determine the owner of the incident");
            return;
        }

        // Create a new incident and add the clips
        Incident incident = new Incident(null, owner, null);
        incident.setControlState(IncidentControlState.LOCAL);

        clips.forEach(incident::addClip);
        IncidentVideoClip primaryClip = clips.get(0);
        LOG.trace("Creating an incident with %s incident video clips composing of %d video files and a total duration " +
                          "of %s seconds.",
                  clips.size(),
                  primaryClip.getVideoFiles().size(),
                  primaryClip.getDurationInSeconds());

        // If we can, make a composite video
        if (getInitSettings().isMultifileAutoIncidentComposite() && clips.size() > 1 && PssOptionalFeature.hasCreateCompositeClips()) {
            Gson gson = MetadataGsonBuilder.createSimpleGson();
            incident.setCompositeVideoConfig(gson.toJson(createCompositeConfigFromClips(clips)));
        }

        // Map any video properties to incident properties
        List<CustomField> customFields = logic.customFieldsLogic().getCustomFields(CustomFieldFamily.INCIDENT_ALL, false);
        // Copies values from the clips' video properties into incident fields of the same name,
        // coerced with the server locale; fields whose values conflict between clips are left out.
        Map<CustomField, Variant> properties = mapVideoPropertiesToIncident(customFields, clips, CFLocale.fromServerLocale(getSettings().getServerLocale()));
        incident.getProperties().putAll(properties);

        // Select owners/viewers for the incident
        try (PssHibernateThreadContext ctxt = getContext()) {
            // Reloads the owner in this context so its share list is read from the database;
            // deleted users or groups are filtered out of the shares.
            PssUserOrGroup finalOwner = ctxt.db.pssUsersAndGroups.get(owner);
            Set<PssUserOrGroup> createIncidentSharesFor = finalOwner.getCreateIncidentSharesFor()
                                                                    .stream()
                                                                    .filter(sh -> !sh.isDeleted())
                                                                    .collect(Collectors.toSet());
            // Saved through the shared updateIncident as a SYSTEM action, passing the primary
            // clip's device and the share set.
            logic.updateIncident(incident, null, AuditSession.SYSTEM, null, primaryClip.getDevice(), createIncidentSharesFor);
            ctxt.commit();
        }
    }

    /**
     * The composite video config (JSON) over all clips of the incident, first clip primary, or
     * null when the incident has fewer than two clips.
     */
    public String createCompositeVideoConfig(Incident incident) {
        // Copied into a list so the clips can be indexed in their order.
        List<IncidentVideoClip> clips = new ArrayList<>(incident.getClips());
        if (clips.size() < 2) {
            return null;
        }
        return MetadataGsonBuilder.createSimpleGson().toJson(createCompositeConfigFromClips(clips));
    }

    /**
     * Builds one composite entry per clip, in list order, holding that clip's video stream start
     * offset in seconds. Only the entry at index 0 gets true as its second argument, while every
     * entry gets true as its third. Callers must pass two or more clips.
     */
    private static IncidentCompositeVideoAdto createCompositeConfigFromClips(List<IncidentVideoClip> clips) {
        assert clips.size() > 1;
        IncidentCompositeVideoAdto config = new IncidentCompositeVideoAdto();
        config.clips = new ArrayList<>();
        for (int i = 0; i < clips.size(); i++) {
            IncidentVideoClip clip = clips.get(i);
            double offset = getStartOffsetForClip(clip);
            config.clips.add(new IncidentCompositeVideoAdto.IncidentCompositeClipAdto(offset, i == 0, true));
        }
        return config;
    }

    /**
     * Takes the offset from the asset info of the clip's first video file, for the clip's video
     * stream index, and divides it by 1000, so 2500 becomes 2.5 seconds. When parse returns null
     * the offset is 0.0. The clip must contain at least one file.
     */
    private static double getStartOffsetForClip(IncidentVideoClip clip) {
        // Work out the start offset of the clip's video stream, in seconds
        VideoFile video = clip.getVideoFiles().get(0);
        AssetInfo assetInfo = AssetInfo.parse(video.getAssetInfo());
        if (assetInfo == null) {
            return 0.0;
        }

        return assetInfo.getVideoStreamStartOffset(clip.getVideoStreamIndex()) / 1000.0;
    }

    /**
     * Combines custom field values from several holders into incident field values. A holder field
     * counts only if its value is non-empty, an incident field with the same name exists, and the
     * coercer returns a non-null value. The first value for a field is kept and a later equal
     * value changes nothing. A different value removes the field and drops its name, so no later
     * holder can add it back. For example, Area values North, North, South give no Area, while
     * North plus an empty Area give North.
     */
    public static Map<CustomField, Variant> mapVideoPropertiesToIncident(List<CustomField> incidentCustomFields,
                                                                         Collection<? extends CustomFieldHolder> propertyHolders,
                                                                         CFLocale locale) {
        // Map from field name to field
        Map<String, CustomField> iFieldsByName = incidentCustomFields.stream()
                                                                     .collect(Collectors.toMap(CustomField::getName,
                                                                                               Function.identity()));

        // Map from incident field to value
        Map<CustomField, Variant> properties = new HashMap<>();

        // One coercer is shared by all holders and fields.
        CustomFieldCoercer coercer = new CustomFieldCoercer();

        // Iterate over all the property holders
        for (CustomFieldHolder propertyHolder : propertyHolders) {

            // For each property in a holder - see if it also exists in the list
            // use that name to look up the incident custom field
            propertyHolder.getProperties()
                          .forEach((vField, value) -> {

                              if (vField.isEmpty(value)) {
                                  return;
                              }

                              CustomField iField = iFieldsByName.get(vField.getName());
                              if (iField == null) {
                                  return;
                              }

                              // Converts the holder's value from the video field's type into the
                              // incident field's type, using the given locale.
                              Variant coerced = coercer.coerce(vField, value, iField, locale);

                              if (coerced == null) {
                                  return;
                              }

                              Variant existing = properties.get(iField);
                              if (existing == null) {
                                  properties.put(iField, coerced);
                              } else if (!existing.equals(coerced)) {
                                  // Conflicting values: drop the field and ignore it from now on
                                  properties.remove(iField);
                                  iFieldsByName.remove(iField.getName());
                              }
                          });

        }

        return properties;
    }

    /**
     * Overload that never waits for downloads: waitForAllVideos is false, so it never returns null
     * for a recording that is still arriving.
     */
    public List<IncidentVideoClip> createNewClipsFromVideo(UserPermissionProvider permissionProvider,
                                                           VideoFile videoFile,
                                                           boolean wholeRecording) throws IncidentBuildError {
        return createNewClipsFromVideo(permissionProvider,
                                       videoFile,
                                       wholeRecording,
                                       false);
    }

    /**
     * @param videoFile The video file to use.
     * @return Return the created incident video clips or null if a recording instance is requested and the recording contains files that have not downloaded or do not have a start timestamp.
     * @throws IncidentBuildError if a video is not downloaded, is deleted or cannot be added to an incident
     */
    public List<IncidentVideoClip> createNewClipsFromVideo(UserPermissionProvider permissionProvider,
                                                           VideoFile videoFile,
                                                           boolean wholeRecording,
                                                           boolean waitForAllVideos) throws IncidentBuildError {

        // The starting file is checked here; files pulled in from the recording are checked later,
        // in createNewClipsFromClipBufferForAllStreams.
        if (!videoFile.isContentOkay()) {
            throw IncidentBuildError.videoNotDownloaded(videoFile.getUrn());
        }

        if (videoFile.getDeletionTimeStamp() != null) {
            throw IncidentBuildError.videoDeleted(videoFile.getUrn());
        }

        List<IncidentVideoClip> clips = new ArrayList<>();
        // The read-only context stays open only while the buffer and clips are built; the variable
        // itself is not used.
        try (PssHibernateThreadContext ignore = getReadOnlyContext()) {
            VideoFileClipBuffer clipBuffer = new VideoFileClipBuffer(videoFile,
                                                                     null,
                                                                     false);
            // The whole recording is used only when requested and when the file has a recording
            // identifier and is not timeless; otherwise the buffer holds just this file.
            // Routine-recording files of the same recording are filtered out.
            if (wholeRecording && videoFile.getRecordingIdentifier() != null && !videoFile.isTimeless()) {
                VideoFileProvider videoFileProvider = logic.dependencyResolver().getInstanceOf(VideoFileProvider.class);
                List<VideoFile> recordingVideoFile = videoFileProvider.findVideoFilesInSameRecording(videoFile,
                                                                                                     false,
                                                                                                     true).stream()
                                                                      .filter(vf -> !vf.isRoutineRecording())
                                                                      .toList();
                if (waitForAllVideos) {
                    // The recording counts as complete only if every file is available and has a
                    // recording start timestamp; otherwise null tells the caller to try again
                    // later.
                    boolean isFullRecordingAvailable = recordingVideoFile.stream()
                                                                         .allMatch(vf -> vf.isAvailable() && vf.getRecordingStartTimeStamp() != null);
                    if (!isFullRecordingAvailable) {
                        return null;
                    }
                }
                // The returned buffer replaces the local one, carrying the recording's files.
                clipBuffer = clipBuffer.safeReplaceFiles(recordingVideoFile);
            }

            clips.addAll(createNewClipsFromClipBufferForAllStreams(permissionProvider, clipBuffer));
        }
        return clips;
    }

    /**
     * Performs no single-file checks up front, but every file that ends up in the clip is still
     * validated by the called method.
     */
    public List<IncidentVideoClip> createNewClipsFromVideos(UserPermissionProvider permissionProvider,
                                                            List<VideoFile> videoFiles) throws IncidentBuildError {
        return createNewClipsFromClipBufferForAllStreams(permissionProvider, VideoFileClipBuffer.of(videoFiles));
    }

    /**
     * @param clipBuffer The {@link VideoFileClipBuffer}'s video files and streams to use.
     * @throws IncidentBuildError if a video is not downloaded, is deleted or cannot be added to an incident
     */
    public List<IncidentVideoClip> createNewClipsFromClipBufferForAllStreams(UserPermissionProvider permissionProvider,
                                                                             VideoFileClipBuffer clipBuffer) throws IncidentBuildError {

        // Extends the clip as far as the buffer allows and checks every file that is part of the
        // clip. It then makes one clip per selected video stream for multi-file video, or a single
        // clip otherwise.
        PlayableClip playableClip = new PlayableClip(clipBuffer,
                                                     null,
                                                     null,
                                                     false,
                                                     false,
                                                     false);
        playableClip.extendAsFarAsPossible(false);

        // Check all the video files in the clip are valid and the user can add them to an incident
        List<VideoFile> vfs = playableClip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP);
        for (VideoFile cvf : vfs) {
            if (!cvf.isContentOkay()) {
                throw IncidentBuildError.videoNotDownloaded(cvf.getUrn());
            }

            if (cvf.getDeletionTimeStamp() != null) {
                throw IncidentBuildError.videoDeleted(cvf.getUrn());
            }

            VideoFileAllowedActions allowedActions = new VideoFileAllowedActions(cvf,
                                                                                 permissionProvider,
                                                                                 false,
                                                                                 null,
                                                                                 null,
                                                                                 false,
                                                                                 logic.getSettings().getPlaybackReasonRequiredRecordingTimeThreshold());
            // Pre-recordings skip the permission check, but they must still be downloaded and not
            // deleted.
            if (!cvf.isPreRecording() && !allowedActions.canAddToIncident()) {
                throw IncidentBuildError.videoCannotAddToIncident(cvf.getUrn());
            }
        }


        // Get all the video streams in the video
        List<IncidentVideoClip> ivcs = new ArrayList<>();
        // The first file decides whether the clip is split by stream, so the list must not be
        // empty.
        VideoFile firstVf = vfs.get(0);
        if (firstVf.isMultiFile()) {
            AssetInfo assetInfo = firstVf.getParsedAssetInfo();
            assert assetInfo != null;
            // Only streams whose label matches the multi-file stream filter from the init settings
            // get a clip, so one multi-file video can yield zero, one or several clips.
            MultiStreamClipFilter videoFilter = new MultiStreamClipFilter(getInitSettings().getMultifileAutoIncidentVideoStreams());
            // Make a clip for each video stream
            VideoFileClipBuffer buffer = playableClip.getBuffer();
            for (int i = 0; i < assetInfo.videoStreams.size(); i++) {
                if (videoFilter.matches(assetInfo.getVideoStream(i).label)) {
                    // Each clip uses the buffer returned by changeStreams(i, 0), where i is the
                    // stream's position in the asset info.
                    ivcs.add(makeClip(buffer.changeStreams(i, 0)));
                }
            }
        } else {
            // Just make a clip from this one clip buffer
            ivcs.add(makeClip(playableClip.getBuffer()));
        }

        return ivcs;
    }

    /**
     * Wraps a buffer in an IncidentVideoClip with the buffer's audio and video stream indices,
     * then works out the annotation config for a non-empty buffer. When the burn-in policy shows
     * metadata by default for the clip's start file, a default METADATA rectangle is added unless
     * one is already present. Any resulting config is stored on the clip as JSON.
     */
    private IncidentVideoClip makeClip(VideoFileClipBuffer clipBuffer) {
        // Convert to incident video clip.
        IncidentVideoClip ivc = new IncidentVideoClip(clipBuffer,
                                                      getLogic().getServerBundle(),
                                                      clipBuffer.getAudioStreamIndex(),
                                                      clipBuffer.getVideoStreamIndex());

        if (!clipBuffer.isEmpty()) {
            Gson gson = MetadataGsonBuilder.createSimpleGson();
            VideoFile clipStartVf = clipBuffer.getClipStartVideo();
            BurninDefaultVisibilityPolicy burninPolicy = getInitSettings().getBurninVisibilityPolicy();
            boolean includeMetadata = burninPolicy.showMetadataByDefault(clipStartVf);

            AnnotationConfig annotationConfig = null;
            // Any annotation config already on the buffer is the starting point.
            if (clipBuffer.getAnnotationConfigString() != null) {
                annotationConfig = gson.fromJson(clipBuffer.getAnnotationConfigString(), AnnotationConfig.class);
            }

            if (includeMetadata) {
                // Default burn-in annotation: one RECTANGLE with the METADATA effect and a single
                // key frame at time 0.
                String metadataBurnJson = """
                        {"type":"VIDEO_REDACTION",\
                        "shape":"RECTANGLE",\
                        "redactionEffect":"METADATA", \
                        "keyFrames":[{"time":0,"x":0.01,"y":0.9299999999999999,"width":0.64,"height":0.05,"isEased":true,"isTerminal":false}]}\
                        """;

                AnnotationConfig.Annotation defaultMetadata = gson.fromJson(metadataBurnJson,
                                                                            AnnotationConfig.Annotation.class);
                if (annotationConfig != null) {
                    if (annotationConfig.annotations == null) {
                        annotationConfig.annotations = new AnnotationConfig.Annotation[]{defaultMetadata};
                    } else {
                        // Appends rather than replaces, so existing annotations are kept; for
                        // example, two annotations without METADATA grow the array to three, with
                        // the default one last.
                        if (Arrays.stream(annotationConfig.annotations)
                                  .noneMatch(annotation -> annotation.redactionEffect == AnnotationConfig.RedactionEffect.METADATA)) {
                            int newSize = annotationConfig.annotations.length + 1;
                            annotationConfig.annotations = Arrays.copyOf(annotationConfig.annotations, newSize);
                            annotationConfig.annotations[newSize - 1] = defaultMetadata;
                        }
                    }
                } else {
                    annotationConfig = new AnnotationConfig();
                    annotationConfig.annotations = new AnnotationConfig.Annotation[]{defaultMetadata};
                }
            }

            // An empty buffer, or no existing config with metadata not shown by default, leaves
            // the clip's annotation config unset.
            if (annotationConfig != null) {
                ivc.setAnnotationConfig(annotationConfig.toJson());
            }
        }

        return ivc;
    }

    /**
     * Checked error from clip building that carries the URN of the rejected video and a code for
     * the reason. Because the constructor is private, instances come only from the three static
     * factories.
     */
    public static class IncidentBuildError extends Exception {

        private static final long serialVersionUID = -4596576888808364059L;

        public enum IncidentBuildErrorCode {
            VIDEO_NOT_DOWNLOADED,
            VIDEO_DELETED,
            VIDEO_CANNOT_ADD_TO_INCIDENT
        }

        public final String urn;
        public final IncidentBuildErrorCode errorCode;

        private IncidentBuildError(String urn,
                                   IncidentBuildErrorCode errorCode) {
            this.urn = urn;
            this.errorCode = errorCode;
        }

        public static IncidentBuildError videoNotDownloaded(String urn) {
            return new IncidentBuildError(urn, IncidentBuildErrorCode.VIDEO_NOT_DOWNLOADED);
        }

        public static IncidentBuildError videoDeleted(String urn) {
            return new IncidentBuildError(urn, IncidentBuildErrorCode.VIDEO_DELETED);
        }

        public static IncidentBuildError videoCannotAddToIncident(String urn) {
            return new IncidentBuildError(urn, IncidentBuildErrorCode.VIDEO_CANNOT_ADD_TO_INCIDENT);
        }

        /**
         * One predicate per code, so callers can test the reason without comparing errorCode.
         */
        public boolean isVideoNotDownloaded() {
            return errorCode == IncidentBuildErrorCode.VIDEO_NOT_DOWNLOADED;
        }

        public boolean isVideoDeleted() {
            return errorCode == IncidentBuildErrorCode.VIDEO_DELETED;
        }

        public boolean isVideoCannotAddToIncident() {
            return errorCode == IncidentBuildErrorCode.VIDEO_CANNOT_ADD_TO_INCIDENT;
        }

        /**
         * Shows the URN and all three predicates, exactly one of which is true.
         */
        @Override
        public String toString() {
            return "IncidentBuildError{urn='" + urn + "', videoNotDownloaded=" + isVideoNotDownloaded()
                    + ", videoDeleted=" + isVideoDeleted() + ", videoCannotAddToIncident="
                    + isVideoCannotAddToIncident() + "}";
        }
    }
}
