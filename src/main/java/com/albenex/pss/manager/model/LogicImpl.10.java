package com.albenex.pss.manager.model;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.hibernate.Thrunnable;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.transcription.TranscriptionsLogic;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.DeadlockMonitor;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.ShutdownWatcher;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LogicImpl implements Logic {
	
	private static final Log LOG = Log.makeLog();
	
	private PssDatabase db;
	
	private InitSettings initSettings;

	private PssServerListenerSet listeners = new PssServerListenerSet(this);
	private DeviceLogic deviceLogic;
	private ReplicationLogic replicationLogic;
	private ExportLogic exportLogic;
	private AuditLogic auditLogic;
	private SettingsLogic settingsLogic;
	private CalipsaRedactionLogic calipsaRedactionLogic;
  private TranscriptionsLogic transcriptionsLogic;
	private Log.LogExceptionHandler outOfMemoryShutdownHandler;
	private boolean outOfMemoryShutdownHandlerCanRestart;
	private DeadlockMonitor deadlockMonitor;

	/**
	 * One-time migration guarded by an installation flag. It copies each profile's live streaming
	 * and wifi download settings into every network behaviour and into the user network behaviour.
	 * The commit runs whether or not anything changed.
	 */
	private void setStreamingAndOffloadInNetworkProfile() {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			var installationFlags = ctxt.db.installationFlags.get();
			if (!installationFlags.isNetworkProfileUpdatePerNetworkStreamingAndOffloadFlags()) {
				LOG.info("Updating network profiles with per network streaming and offload flags");
				for (var wifiProfile : ctxt.db.wifiProfiles.findAll()) {
					for (var wifiNetworkWithBehaviour : wifiProfile.getNetworks()) {
						wifiNetworkWithBehaviour.getBehaviour().setPss4StreamingEnabled(wifiProfile.getEnableLiveStreaming());
						wifiNetworkWithBehaviour.getBehaviour().setPss4UploadEnabled(wifiProfile.getEnableWifiDownload());
					}
					wifiProfile.getUserNetworkBehaviour().setPss4StreamingEnabled(wifiProfile.getEnableLiveStreaming());
					wifiProfile.getUserNetworkBehaviour().setPss4UploadEnabled(wifiProfile.getEnableWifiDownload());
				}
				installationFlags.setNetworkProfileUpdatePerNetworkStreamingAndOffloadFlags(true);
			}
			ctxt.commit();
		}
	}

	private void registerLogExceptionHandlers() {
		// The pattern is compiled once, so the excluded thread names come from the settings read
		// at registration.
		Pattern outOfMemoryIgnoredThreadsRegex = Pattern.compile(initSettings.getRestartBecauseOutOfMemoryThreadNameExceptions());
		outOfMemoryShutdownHandler = (throwable -> {
			if (throwable instanceof OutOfMemoryError)
			{
				// matches() tests the whole thread name against the configured pattern, not a
				// substring.
				if (!outOfMemoryIgnoredThreadsRegex.matcher(Thread.currentThread().getName()).matches())
				{
					if (outOfMemoryShutdownHandlerCanRestart)
					{
						if (!OsUtil.RUNNING_IN_DEV_TREE)
						{
							try {
								LOG.error("Restarting service due to out of memory error");
								// A short pause before halting gives the error log call a chance
								// to complete.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							finally {
								// Halting in finally means an interrupted sleep still restarts the
								// service.
								ShutdownWatcher.halt();
							}
						}
						else
						{
							LOG.warn("System has run out of memory, but not restarting as the system is running in dev");
						}
					}
					else
					{
						LOG.warn("System has run out of memory, but not restarting as the system has not been up for %s seconds", initSettings.getRestartBecauseOfMemoryUptimeSeconds());
					}
				}
				else
				{
					LOG.warn("System has run out of memory, but not restarting as the error occurred on an excluded thread ( %s )", Thread.currentThread().getName());
				}
			}
		});
		Log.registerExceptionHandler(outOfMemoryShutdownHandler);

		// Until this delay has passed, an out-of-memory error is only logged and never triggers a
		// restart.
		scheduleLongTask(() -> outOfMemoryShutdownHandlerCanRestart = true, initSettings.getRestartBecauseOfMemoryUptimeSeconds(), TimeUnit.SECONDS);
	}

	void registerDeadlockMonitorHandler() {
		deadlockMonitor = new DeadlockMonitor(() -> {
			LOG.error("Restarting service due to deadlock");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			// The halt runs even if the pause is interrupted.
			ShutdownWatcher.halt();
		});
		deadlockMonitor.init();
	}

	private void clearDeviceAvailabilities() {
		db.hibernateContext.runInDbContext(new Thrunnable() {
			@Override
			public void run() throws Throwable {
				final InstallationFlags installationFlags = db.installationFlags.get();
				// One-time wipe of device availability data, guarded by an installation flag.
				if (!installationFlags.isClearedDeviceAvailabiltyData()) {
					db.deviceAvailabilities.deleteAll();
					installationFlags.setClearedDeviceAvailabiltyData(true);
				}
				HibernateContext.commit();
			}
		});
	}

	private void setDefaultX100X200LedVibrate() {
		try (PssHibernateThreadContext ctxt = getContext()) {
			final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			// Normal mode gets haptics and LEDs, hush mode gets haptics only. Profiles without
			// mode settings are skipped, yet the flag is still set, so they are never revisited.
			if (!installationFlags.getAddedDefaultX100X200LedVibrate()) {
				final List<DeviceProfile> deviceProfiles = ctxt.db.deviceProfiles.findAll();
				for (DeviceProfile deviceProfile : deviceProfiles) {
					final DeviceModeSettings deviceModeSettings = deviceProfile.getParsedConfiguration().getDeviceModeSettings();
					if (deviceModeSettings != null) {
						final DeviceModeSettings.DeviceModeSetting normalMode = deviceModeSettings.getModeSettings(DeviceModeSettings.DeviceModeType.NORMAL);
						if (normalMode != null) {
							normalMode.xSeriesHapticFeedbackEnabled = true;
							normalMode.xSeriesLedsEnabled = true;
						}
						final DeviceModeSettings.DeviceModeSetting hushMode = deviceModeSettings.getModeSettings(DeviceModeSettings.DeviceModeType.HUSH);
						if (hushMode != null) {
							hushMode.xSeriesHapticFeedbackEnabled = true;
						}
					}
				}
				installationFlags.setAddedDefaultX100X200LedVibrate(true);
			}
			ctxt.commit();
		}
	}

	private void fillMissingIncidentSignatures() {
		try (PssHibernateThreadContext ctxt = getContext()) {
			final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			// Here the flag works the other way round: true means work is pending, and it is
			// cleared once signatures are filled.
			if (installationFlags.getFillMissingIncidentSignatures()) {
				for (Incident incident : ctxt.db.incidents.findWithNullSignature()) {
					setIncidentSignature(incident);
				}
				installationFlags.setFillMissingIncidentSignatures(false);
			}
			ctxt.commit();
		}
	}

	private void resetReportDatesToUtcMidnight() {

	}

	private void reattachClipVideoFiles(Collection<IncidentVideoClip> clips) {
		for (IncidentVideoClip clip : clips) {
			// The reload must happen before clear(), because reloadList reads the same list. The
			// list object is kept and only its contents are replaced.
			List<VideoFile> newVideos = db.videoFiles.reloadList(clip.getVideoFiles());
			clip.getVideoFiles().clear();
			clip.getVideoFiles().addAll(newVideos);
		}
	}

	@Override
	synchronized public Incident updateIncident(Incident newIncident, Incident clonedFrom, AuditSession auditSession, IncidentPermissionChecker permissionChecker, Device device, Set<PssUserOrGroup> autoIncidentShares)
	{
		return updateIncident(newIncident, clonedFrom, Collections.emptyMap(), auditSession, permissionChecker, device, autoIncidentShares, Collections.emptyList());
	}

  public record ClonedClipIdMapping(Long originalClipId, IncidentVideoClip newClip) {}

	@Override
	synchronized public Incident updateIncident(Incident newIncident, Incident clonedFrom, Map<IncidentVideoClip, Long> clonedFromClipMap, AuditSession auditSession, IncidentPermissionChecker permissionChecker, Device device, Set<PssUserOrGroup> autoIncidentShares, List<CalipsaRedactionLogic.ClipToRenderMapping> clipAssociations) {
		try (final PssHibernateThreadContext ctxt = getContext()) {

			// Only a transient incident can be created as a clone.
			assert newIncident.isTransient() || clonedFrom == null; // Cloning an existing incident is not supported

			final Incident incident;
			final IncidentChanges changes;
			final List<VideoFile> oldVideos = new ArrayList<>();
			final List<VideoFile> oldVideosIncludingChildIncidents = new ArrayList<>();
      final List<Long> modifiedTranscriptClipIds = new ArrayList<>();
      final List<IncidentVideoClip> addedClips = new ArrayList<>();
      final List<ClonedClipIdMapping> clonedClips = new ArrayList<>();
			if(!newIncident.isTransient()) {
				incident = db.incidents.get(newIncident.getId());

				final List<Incident> oldChildren = incident.getChildIncidents();
				final Set<Long> newIncidentChildIds = newIncident.getChildIncidents().stream()
						.map(SerializableReplicatableHibernateEntity::getId)
						.collect(Collectors.toSet());
				// This runs before incident.update, while the old child list still exists, so
				// children missing from the new id set can have their redaction projects removed.
				removeRedactionProjectsForChildrenPriorToDeletion(auditSession, oldChildren, newIncidentChildIds);

				// Old video lists are captured before update mutates the incident. Every added or
				// removed set below is a difference against them.
				oldVideos.addAll(incident.getAllVideoFiles(false));
				oldVideosIncludingChildIncidents.addAll(incident.getAllVideoFiles(true));

        if (clonedFromClipMap != null) {
          for (var ivc : clonedFromClipMap.entrySet()) {
            clonedClips.add(new ClonedClipIdMapping(ivc.getValue(), ivc.getKey()));
          }
        }

				changes = incident.update(newIncident, clonedFromClipMap, clip -> calipsaRedactionLogic().removeClipFromProject(ctxt, clip, auditSession));
			} else if (clonedFrom != null) {
				incident = newIncident;
				oldVideos.addAll(clonedFrom.getAllVideoFiles(false));
				// Changes for a clone are computed against the source incident, so the audit and
				// the permission checks see the clone as edits of that source.
				changes = clonedFrom.update(newIncident, clonedFromClipMap, null);

        for (var ivc : incident.getClips()) {
          // The original id must be recorded before makeTransient, because afterwards getId() on
          // the clip returns null.
          clonedClips.add(new ClonedClipIdMapping(ivc.getId(), ivc));
          ivc.makeTransient();  // Not quite, but we need to do this so getId() on each IVC returns null
        }

        for (var i : incident.getChildIncidents()) {
          i.makeTransient();  // Not quite, but we need to do this so getId() on each child incident returns null
        }
      } else {
				incident = newIncident;
				changes = new IncidentChanges();
				for (IncidentVideoClip ivc : newIncident.getClips()) {
					ivc.getNewClipChanges(changes);
				}
				for (IncidentAttachment attachment : newIncident.getAttachments()) {
					changes.add(attachment, AuditEntry.EventType.INCIDENT_ATTACHMENT_ADD);
				}
				incident.getNewChildChanges(changes);
			}

			// Reattach the video files to existing clips
      if (!incident.isTransient()) {
				reattachClipVideoFiles(changes.getModifiedClips().keySet());
			} else {
				reattachClipVideoFiles(incident.getClips());
			}
			for (Incident child : incident.getChildIncidents()) {
				reattachClipVideoFiles(child.getClips());
			}

			// If any transient objects were included, associate them with the local basestation
			for (Incident ci : incident.getChildIncidents()) {
				if (ci.isTransient()) {
					ci.setBasestation(Basestation.LOCAL);
				}
			}
			if (incident.isTransient()) {
				incident.setBasestation(Basestation.LOCAL);
			}

			setIncidentSignature(incident);
			for (Incident ci : incident.getChildIncidents()) {
				setIncidentSignature(ci);
			}

			List<VideoFile> newVideos = incident.getAllVideoFiles(false);
			List<VideoFile> addedVideos = new ArrayList<>(newVideos);
			addedVideos.removeAll(oldVideos);

			// If setup to allow fine grained permission checking, throw exception if incident is illegal
			// (mods is the bit mask of changes recorded by IncidentChanges for each clip or child)
			if (permissionChecker != null) {
				for (Map.Entry<IncidentVideoClip, Integer> clipMods : changes.getModifiedClips().entrySet()) {
					int mods = clipMods.getValue();
					// Bit value 2 on a clip means the clip was deleted and bit value 4 means it
					// was cloned. Each fires its own check, even when other bits are also set.
					if ((mods & 2) != 0) {
						permissionChecker.checkCanDeleteClip();
					}
					if ((mods & 4) != 0) {
						permissionChecker.checkCanCloneClip();
					}
					// 0x1f8 is 0x8|0x10|0x20|0x40|0x80|0x100. Because 0x100 is included, a
					// transcript-only change still calls checkCanEditClip, with every edit flag
					// false except those actually set.
					if ((mods & 0x1f8) != 0) {
						permissionChecker.checkCanEditClip(
								(mods & 1) != 0,
								(mods & 4) != 0,
								(mods & 8) != 0,
								(mods & 0x10) != 0,
								(mods & 0x20) != 0,
								(mods & 0x40) != 0,
								(mods & 0x80) != 0);
					}
					if ((mods & 0x100) != 0) {
						modifiedTranscriptClipIds.add(clipMods.getKey().getId());
					}
				}
				for (VideoFile vf : addedVideos) {
					permissionChecker.checkCanAddVideoFile(vf);
				}
				for (Map.Entry<Incident, Integer> childMods : changes.getModifiedChildren().entrySet()) {
					int mods = childMods.getValue();
					// 5 is bits 1 and 4, which the audit loop below treats as child added and
					// child updated. A removal alone (bit 2) needs no permission check here.
					if ((mods & 5) != 0) {
						permissionChecker.checkCanAddChildIncident(childMods.getKey());
					}
				}
			}

			for (var clipMods : changes.getModifiedClips().entrySet()) {
        var mods = clipMods.getValue();
        // A clip counts as added only when bit 1 is set and bit 0x100 is clear. For example, 0x101
        // is skipped and 0x1 is added.
        if ((mods & 1) != 0 && (mods & 0x100) == 0) { // Exclude transcript updates
          addedClips.add(clipMods.getKey());
        }
      }

			// incident is new - set automatic sharing for the auto-share users and groups
			if (incident.isTransient() && autoIncidentShares != null) {
				// The copy keeps the caller's set unchanged. It also means the share audit below
				// logs only the shares this call actually added.
				autoIncidentShares = new HashSet<>(autoIncidentShares);
				autoIncidentShares.removeAll(incident.getShares().keySet()); // don't attempt to re-add existing shares
				autoIncidentShares.forEach(autoShareUser -> incident.getShares().put(autoShareUser, new ShareDetails(DateUtil.getNow())));
			}

			// Captured before the save. Every later audit, export and share decision uses this
			// value, not the incident's current state.
			final boolean wasTransient = incident.isTransient();
			if (incident.isTransient()) {
				// Save the incident to update the DB
				db.incidents.add(incident);
			}
			final List<VideoFile> removedVideos = new ArrayList<>(oldVideos);
			removedVideos.removeAll(newVideos);

			autoInitiateLocalIncidentVideoFileUpload(incident);

			AuditEntryBuilder auditBuilder = AuditEntryBuilder.create(auditSession).withAffectedIncident(incident);
			if (wasTransient && clonedFrom == null) {
				if (device != null) {
					// if created by a device, use the device in the audit, and the SYSTEM user
					final AuditLocation location = deviceLogic.getAuditLocation(device);
					// An incident created by a device is audited as the SYSTEM user at the
					// device's location. The submitting user is recorded only as the affected
					// user. Only the first new video is attached.
					AuditEntryBuilder deviceAuditBuilder = AuditEntryBuilder.create(new AuditSession(AuditUser.SYSTEM_USER, auditSession.getClient()))
							.withAffectedIncident(incident)
							.withLocation(location)
							.withAffectedDevice(device)
							.withAffectedUserOrGroup(auditSession.getUser())
							.withTimestamp(new Date());
					if (!newVideos.isEmpty()) {
						deviceAuditBuilder = deviceAuditBuilder.withAffectedVideo(newVideos.get(0));
					}
					auditLogic().logAudit(deviceAuditBuilder, AuditTemplateType.INCIDENT_DOWNLOADED, incident.getLogReference(), StringUtil.join(incident.getClips(), ","));
				} else {
					auditLogic().logAudit(auditBuilder, AuditTemplateType.INCIDENT_CREATE, incident.getLogReference(), StringUtil.join(incident.getClips(), ","));
				}
			} else if (wasTransient && clonedFrom != null) {
				auditLogic().logAudit(auditBuilder, AuditTemplateType.INCIDENT_CREATE_CLONE, incident.getLogReference(), clonedFrom.getLogReference(), StringUtil.join(incident.getClips(), ","));
			} else if (changes.wasCommitted()) {
				auditLogic().logAudit(auditBuilder, AuditTemplateType.INCIDENT_COMMIT, incident.getLogReference(), changes.hasChangesOtherThanCommit() ? ": " + changes : "");
			} else if (changes.isUpdated()) {
				auditLogic().logAudit(auditBuilder, AuditTemplateType.INCIDENT_EDIT, incident.getLogReference(), changes);
			}

			final List<VideoFile> addedToIncidentVideos = new ArrayList<>(incident.getAllVideoFiles(true));
			addedToIncidentVideos.removeAll(oldVideosIncludingChildIncidents);
			final List<VideoFile> removedFromIncidentVideos = new ArrayList<>(oldVideosIncludingChildIncidents);
			removedFromIncidentVideos.removeAll(incident.getAllVideoFiles(true));
			for (VideoFile video : addedToIncidentVideos) {
				auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
								.withSafeAffectedDevice(video.getDevice())
								.withAffectedIncident(incident)
								.withAffectedVideo(video),
						AuditTemplateType.FOOTAGE_ADDED_TO_INCIDENT,
						video.getUrn(),
						incident.getLogReference());
			}
			if (!wasTransient) {
				// One timestamp is shared by every removal recorded in this call.
				final Date now = DateUtil.getNow();
				for(VideoFile video : removedFromIncidentVideos) {
					auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
									.withAffectedVideo(video)
									.withAffectedIncident(incident)
									.withSafeAffectedDevice(video.getDevice()),
							AuditTemplateType.FOOTAGE_REMOVED_FROM_INCIDENT,
							video.getUrn(),
							incident.getLogReference());

					// Record when the video was removed from the incident
					ctxt.db.incidentVideoFileRemovals.save(new IncidentVideoFileRemoval(video, now));
				}
			}

			for (var entry : changes.getAttachmentActions().entrySet()) {
				String verb;
				switch (entry.getValue()) {
					case INCIDENT_ATTACHMENT_ADD: verb = "Added"; break;
					case INCIDENT_ATTACHMENT_DELETE: verb = "Removed"; break;
					case INCIDENT_ATTACHMENT_RESTORE: verb = "Restored"; break;
					// Any other attachment event type is worded as an update.
					default: verb = "Updated"; break;
				}
				doLog(AuditLog.incidentEvent(entry.getValue(), auditSession, incident, verb + " attachment " + entry.getKey().getDescription()));
			}

			for (var entry : changes.getModifiedChildren().entrySet()) {
				// If several bits are set, only one entry is written, in the order added, then
				// updated, then removed. For example, 6 logs as updated.
				if ((entry.getValue() & 1) != 0) {
					doLog(AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_CHILD_ADDED, auditSession, incident, "Incident " + entry.getKey().getLogReference() + " added to incident (" + incident.getLogReference() + ")."));
				} else if ((entry.getValue() & 4) != 0) {
					doLog(AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_CHILD_UPDATED, auditSession, incident, "Incident " + entry.getKey().getLogReference() + " updated in incident (" + incident.getLogReference() + ")."));
				} else if ((entry.getValue() & 2) != 0) {
					doLog(AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_CHILD_REMOVED, auditSession, incident, "Incident " + entry.getKey().getLogReference() + " deleted from incident (" + incident.getLogReference() + ")."));
				}
			}

			// Notify listeners that the videos have been changed
			final List<VideoFile> changedVideos = wasTransient ? newVideos : CollectionUtil.concat(addedVideos, removedVideos);
			prepVideoFilesForListener(ctxt, changedVideos);

			if (wasTransient && settingsLogic.getSettings().getIncidentAutoExportEnabled()) {
				exportLogic.createIncidentAutoExport(incident, auditSession);
			}

			if (wasTransient && autoIncidentShares != null) {
				autoIncidentShares.forEach(share -> doLog(AuditLog.incidentEditEvent(AuditEntry.EventType.INCIDENT_ADD_SHARE, auditSession, incident, db.auditUsers.findOrCreate(share, null), "Automatically shared incident with " + share)));
			}

      // Duplicate redactions for the clip associations on the incident and each of its child incidents
      if (!clipAssociations.isEmpty() ) {
        Stream.concat(Stream.of(incident), incident.getChildIncidents().stream())
                .forEach(inc -> duplicateRedactionsForClipsIfRequired(clipAssociations, inc));
      }
      
			// Listener and transcription work is registered as a commit callback, not run inline.
			// The added clip ids are read inside it, after the incident has been saved.
			ctxt.onCommit(() -> {
				listeners.fireUpdateIncidentNotificationCount(incident, null, null, incident.getShares().keySet(), null,false);

				changedVideos.forEach(vf -> listeners.fireVideoFileUpdated(vf));
				replicationLogic.recordNotifyableChangeAndNotifyVault();

        // Process any transcripts attached to clips in this incident
        transcriptionsLogic.processClipsWithManualTranscriptions(modifiedTranscriptClipIds, auditSession, false);
        
        transcriptionsLogic.attachExistingMediaTranscriptionsToNewClips(addedClips.stream().map(SerializableHibernateEntity::getId).toList(), auditSession);
				transcriptionsLogic.attachExistingClipTranscriptionsToClonedClips(clonedClips, auditSession);
			});
			ctxt.commit();
			return incident;
		}
	}
	
}
