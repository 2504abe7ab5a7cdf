package com.albenex.pss.manager.model.deletion;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.deletionpolicy.DeletionPolicyLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreNode;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeletionState;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.DeviceFileDeletionInfo;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentSyncState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.StaleObjectStateException;

/**
 * Logic delegate for deletion policy & applying it
 */
public class DeletionPolicyDelegate {

	/** maximum number of files to search for at a time when looking for deletions, also maximum ignored & thus possible failures */
	public static final int MAX_TO_DELETE = 500;

	/** limit in the number of failed files ignored per run */
	private static final int MAX_FAILURES = 500;

	private static final Log LOG = Log.makeLog();

	private final Logic logic;

	public DeletionPolicyDelegate(Logic logic) {
		this.logic = logic;
	}

	/**
	 * Apply the deletion policy and then clean up other things not dependent on the deletion policy
	 * 
	 * @param auditSession for that auto deletion will be reported against
	 */
	public void applyDeletionPolicy(AuditSession auditSession) {
		// clear any earlier warnings, so that we don't alert to an old problem
		logic.clearWarning(DeletionThreadFailWarning.create(null, null, null));

		// clean up any pending deletions
		logic.fileStorageLogic().cleanupPendingDeletions(null);

		// check the policy against the custom fields
		new DeletionPolicyLogic(logic).checkPolicyAndUpdateAgainstCustomFields();

		DeletionPolicy policy = logic.settingsLogic().getSettings().getDeletionPolicy();

		runDeletions(auditSession, policy);

		cleanupExpiredApiKeys(auditSession);

		cleanupExpiredChargeLogs(auditSession);

		logic.vdsLogic().cleanupExpiredData();

		logic.certificateLogic().cleanupExpiredCertificates();

		cleanupStalledIncidents(policy, auditSession);

		cleanupExpiredAuditLogs(policy);

		logic.recordingExportLogic().cleanExportedRecords();

		purgeRecords();
	}

	private void runDeletions(AuditSession auditSession, final DeletionPolicy policy) {
		DeletionThreadFailWarning videoFileWarning = applyVideoFileDeletionPolicy(policy, auditSession);
		DeletionThreadFailWarning attachmentWarning = cleanupUnusedAttachments(policy, auditSession);
		DeletionThreadFailWarning exportWarning = logic.exportLogic().applyExportDeletionPolicy(policy, auditSession);
		DeletionThreadFailWarning incidentWarning = logic.incidentLogic().applyIncidentDeletionPolicy(policy, auditSession);

		// this ensures only the first warning found is added
		if (videoFileWarning != null) {
			logic.addWarning(videoFileWarning);
		} else if (attachmentWarning != null) {
			logic.addWarning(attachmentWarning);
		} else if (exportWarning != null) {
			logic.addWarning(exportWarning);
		} else if (incidentWarning != null) {
			logic.addWarning(incidentWarning);
		}
	}

	/**
	 * purge old aux file records
	 */
	private void purgeRecords() {
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
			int purgedRecords = ctxt.db.deviceAuxFiles.purgeOldRecords();
			ctxt.commit();
			if (purgedRecords > 0) {
				LOG.info("Purged %s aux file records", purgedRecords);
			}
		}
	}

	/**
	 * Attempts to delete all device files (video, aux and original files) that are suitable for deletion.
	 * @param policy the deletion policy to use
	 * @return a (possibly <code>null</code>) deletion thread fail warning
	 */
	private DeletionThreadFailWarning applyVideoFileDeletionPolicy(DeletionPolicy policy, AuditSession auditSession) {
		Date now = DateUtil.getNow();
		DeletionThreadFailWarning newWarning = null;
		boolean finished = false;

		/*
		 * The scheme is to delete all deletable video files, then deletable aux files, then original files without an associated video
		 * file
		 */
		int fileType = 0;
		List<Long> ignoredFileIds = new ArrayList<>();
		while (!finished) {

			List<? extends DeviceFile> deletableFiles;
			String fileDescription;

			// use a read-only context for the search
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				if (fileType == 0) {
					deletableFiles = ctxt.db.videoFiles.findVideoFilesWithDeletionInfo(null, MAX_TO_DELETE, policy, now, ignoredFileIds);
					fileDescription = "video";
				} else if (fileType == 1) {
					deletableFiles = ctxt.db.deviceAuxFiles.findFilesWithDeletionInfo(MAX_TO_DELETE, policy,
							logic.getInitSettings().getDeviceAuxFileKeepForDays(), logic.getInitSettings().getDevicePowerFileKeepForDays(), now,
							ignoredFileIds);
					fileDescription = "aux device";
				} else {
					deletableFiles = ctxt.db.originalFiles.findOriginalFilesWithDeletedVideoFile(MAX_TO_DELETE, ignoredFileIds);
					fileDescription = "original";
				}
			}

			if (!deletableFiles.isEmpty()) {
				LOG.info("Deleting %s %s files", deletableFiles.size(), fileDescription);

				List<FileDeletionFailure> failures = doDeleteDeviceFiles(deletableFiles, auditSession, true, false);

				// Only the first failure of the run becomes the warning; later ones are logged
				// only.
				if (!failures.isEmpty() && (newWarning == null)) {
					FileDeletionFailure failure = failures.get(0);
					newWarning = DeletionThreadFailWarning.create(failure.throwable, logic, failure.error);
				}

				// don't keep retrying files when delete fails, limit the number of failures
				for (FileDeletionFailure fdf : failures) {
					// Failed ids are excluded from later searches so the same files are not picked
					// again; once the cap is reached the whole run stops rather than looping on
					// failures.
					if (ignoredFileIds.size() < MAX_FAILURES) {
						ignoredFileIds.add(fdf.file.getId());
					} else {
						LOG.error("Apply deletion policy abandoned; > %s errors", MAX_FAILURES);
						return newWarning;
					}
				}
			}

			// don't move to next level type until we have gone through all matching of current level
			if (deletableFiles.size() < MAX_TO_DELETE) {
				if (fileType <= 1) {
					// clear list of ignored files for next level deletion
					ignoredFileIds.clear();
					fileType++;
				} else {
					finished = true;
				}
			}
		}

		return newWarning;
	}

	/**
	 * Deletes a collection of DeviceFiles - this is synchronous and attempts deletion on each item using only a DeviceFile reference, up to
	 * 3 times.
	 * 
	 * @param deviceFiles collection of device files to delete
	 * @param auditSession session the deletions are audited against
	 * @param ignoreFileIfChanged if true a file whose version has changed is not deleted
	 * @param preserveData if true the stored file is not deleted
	 * @return deletion failures
	 */
	public List<FileDeletionFailure> doDeleteDeviceFiles(Collection<? extends DeviceFile> deviceFiles, AuditSession auditSession, boolean ignoreFileIfChanged,
			boolean preserveData) {
		ArrayList<FileDeletionFailure> failures = new ArrayList<>();
		Date now = DateUtil.getNow();
		List<VideoFile> deletedVideoFiles = new ArrayList<>();

		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {

			for (DeviceFile df : deviceFiles) {
				tryDeleteFile(auditSession, ignoreFileIfChanged, preserveData, df, ctxt, deletedVideoFiles, now, failures);
			}
		}

		// Listeners and replication are told only after the write context has closed, so they see
		// committed deletions.
		if (!deletedVideoFiles.isEmpty()) {
			for (VideoFile videoFile : deletedVideoFiles) {
				logic.getServerListeners().fireVideoFileDeleted(videoFile);
				logic.getServerListeners().fireUpdateVideoNotificationCount(videoFile, null, null, null, null, true);
				logic.getServerListeners().fireUpdateDownloadedVideoNotificationCount(videoFile, null, true);
			}
			logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
		}

		return failures;
	}

	void tryDeleteFile(AuditSession auditSession, boolean ignoreFileIfChanged, boolean preserveData, DeviceFile df, PssHibernateThreadContext ctxt,
			List<VideoFile> deletedVideoFiles, Date now, ArrayList<FileDeletionFailure> failures) {
		int retries = 0;
		boolean deleted = false;
		List<FileDeletionFailure> failuresSoFar = new ArrayList<>();
		do {
			String fsName = "no-fs";
			DeviceFile deviceFile = getDeviceFile(ctxt, df);
			LockedFileStoreNode path = null;
			try {
				// When the version differs the file changed after it was selected, so it is left
				// alone and counts as neither deleted nor failed, and is retried up to three
				// times.
				if (ignoreFileIfChanged == false || ObjectUtil.areEqual(deviceFile.getVersion(), df.getVersion())) {
					FileSpace fs = deviceFile.getFileSpace();
					if (fs != null) {
						fsName = fs.getName();
						path = tryLockFile(deviceFile);
						if (!preserveData) {
							path.deleteEventually();
						}
					}
					String message = (deviceFile instanceof VideoFile) ? "Delete VideoFile entry " + deviceFile.getName() : "Delete device file";
					DeviceFileDeletionInfo deletionInfo = df.getDeletionInfo();
					if (deletionInfo != null) {
						message += " (" + deletionInfo.getDeletionReason() + ")";
					}
					if (deviceFile instanceof VideoFile vf) {
						deleteVideoFile(auditSession, deletedVideoFiles, vf, deletionInfo);
					}
					LOG.info("%s %s%s", (path == null) ? deviceFile.getDevice() + "/" + deviceFile.getName() : path, message, (preserveData ? " (preserved)" : ""));

					// now remove reservation entry for this deviceFile
					logic.reservationHelper().doUnreserveSpace(ctxt, deviceFile, true);
					deviceFile.setDeletionTimeStamp(now);
					ctxt.commit();

					deleted = true;
				}
			} catch (StaleObjectStateException e) {
				LOG.error("Stale object exception deleting %s/%s/%s, attempt %s", fsName, deviceFile.getDevice(), deviceFile.getName(), retries);
				failuresSoFar.add(new FileDeletionFailure(deviceFile, fsName, null, UiBundle.Key.FileDeletionFailureModifiedDeletion.noArgs()));

				// needed to ensure the session isn't broken on next attempt to retrieve 'deviceFile'
				ctxt.getSession(true).clear();
			} catch (FileStoreLockException e) {
				LOG.warn("FileStoreLockException exception (%s) deleting %s/%s/%s, attempt %s", e.getFailureCause(), fsName, deviceFile.getDevice(),
						deviceFile.getName(), retries);
			} catch (Throwable t) {
				LOG.error(t, "Exception deleting %s/%s/%s, attempt %s", fsName, deviceFile.getDevice(), deviceFile.getName(), retries);
				failuresSoFar.add(new FileDeletionFailure(deviceFile, fsName, t, UiBundle.Key.FileDeletionFailureUnexpected.addArgs(t.getMessage())));

				// needed to ensure the session isn't broken on next attempt to retrieve 'deviceFile'
				ctxt.getSession(true).clear();
			} finally {
				IoUtil.close(path);
			}
		} while (!deleted && (++retries < 3));

		if (!deleted) {
			failures.addAll(failuresSoFar);
		}

		// Prepares the deleted video files for the listeners fired after the context closes.
		LogicImpl.prepVideoFilesForListener(ctxt, deletedVideoFiles);
		ctxt.commit();
	}

	private LockedFileStoreNode tryLockFile(DeviceFile deviceFile) throws FileStoreLockException {
		return deviceFile.isStoredAsDirectory() ? logic.fileStorageLogic().getLockedStoreDir(deviceFile, true)
				: logic.fileStorageLogic().getLockedStoreFile(deviceFile, true);
	}

	private void deleteVideoFile(AuditSession auditSession, List<VideoFile> deletedVideoFiles, VideoFile vf, DeviceFileDeletionInfo deletionInfo) {
		// An existing deleter is kept; the session user is set only when none is recorded.
		if ((vf.getDeletedBy() == null) && (auditSession != null) && (auditSession.getUser() != null)) {
			vf.setDeletedBy(auditSession.getUser());
		}
		if (deletionInfo != null) {
			logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedVideo(vf), AuditTemplateType.FOOTAGE_DELETE_VIDEO_FILE_REASON, deletionInfo.getDeletionReason(),
					vf.getOriginalName());
		} else {
			logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedVideo(vf), AuditTemplateType.FOOTAGE_DELETE_VIDEO_FILE, vf.getOriginalName());
		}
		deletedVideoFiles.add(vf);
	}

	private DeviceFile getDeviceFile(PssHibernateThreadContext ctxt, DeviceFile df) {
		if (df instanceof VideoFile) {
			return ctxt.db.videoFiles.get((VideoFile) df);
		}
		if (df instanceof OriginalFile) {
			return ctxt.db.originalFiles.get((OriginalFile) df);
		}
		// Anything that is neither a video nor an original file is treated as an aux file, so a
		// new DeviceFile subtype needs its own branch.
		return ctxt.db.deviceAuxFiles.get((DeviceAuxFile) df);
	}

	/**
	 * Deletes attached files that are no longer needed: old unattached files, files attached to old deleted incidents and files
	 * attached to deleted device images.
	 * 
	 * @param policy the deletion policy to use
	 * @return a (possibly <code>null</code>) deletion thread fail warning
	 */
	public DeletionThreadFailWarning cleanupUnusedAttachments(DeletionPolicy policy, AuditSession auditSession) {
		Date now = DateUtil.getNow();
		DeletionThreadFailWarning newWarning = null;
		boolean finished = false;
		int fileType = 0;

		List<Long> ignoredAttachedFileIds = new ArrayList<>();

		while (!finished) {

			List<? extends AttachedFile> deletableFiles;

			// use a read-only context for the search
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				deletableFiles = getDeletableFiles(policy, fileType, ctxt, now, ignoredAttachedFileIds);
			}

			if (!deletableFiles.isEmpty()) { // then there are files to delete at this level
				LOG.info("Deleting %s %s attachments", deletableFiles.size(), ((fileType == 0) ? "unattached" : ((fileType == 1) ? "incident" : "device image")));

				try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
					for (AttachedFile af : deletableFiles) {
						AttachedFile daf = ctxt.db.attachedFiles.get(af);
						try (LockedFileStoreFile path = logic.fileStorageLogic().getLockedStoreFile(daf, true)) {
							path.deleteEventually();
							logic.reservationHelper().doUnreserveSpace(ctxt, daf, true);
							ctxt.commit();
						} catch (Throwable t) {
							LOG.error("Exception deleting %s: %s", daf, t.getMessage());
							if (newWarning == null) {
								newWarning = DeletionThreadFailWarning.create(t, logic,
										UiBundle.Key.DeletionThreadFailWarningAttachmentUnexpectedDescription.addArgs(t.getMessage()));
							}

							// don't keep retrying files when delete fails, limit the number of failures
							if (ignoredAttachedFileIds.size() >= MAX_FAILURES) {
								finished = true;
							} else {
								ignoredAttachedFileIds.add(daf.getId());
							}
						}

						// Clearing the session after each file keeps a failed file from breaking
						// the loading of the next one.
						ctxt.getSession(true).clear();
					}

					ctxt.commit();
				}
			}

			// don't move to next file type until we have gone through all matching of current level
			if (deletableFiles.size() < MAX_TO_DELETE) {
				if (fileType < 2) {
					// clear list of ignored files for new deletion level
					ignoredAttachedFileIds.clear();
					fileType++;
				} else {
					finished = true;
				}
			}
		}
		return newWarning;
	}

	private static List<? extends AttachedFile> getDeletableFiles(DeletionPolicy policy, int fileType, PssHibernateThreadContext ctxt, Date now,
			List<Long> ignoredAttachedFileIds) {
		List<? extends AttachedFile> deletableFiles;
		if (fileType == 0) {
			deletableFiles = ctxt.db.attachedFiles.findOldUnattachedFiles(MAX_TO_DELETE, now, ignoredAttachedFileIds);
		} else if (fileType == 1) {
			deletableFiles = ctxt.db.attachedFiles.findFilesAttachedToOldDeletedIncidents(MAX_TO_DELETE, policy, now, ignoredAttachedFileIds);
		} else {
			deletableFiles = ctxt.db.attachedFiles.findFilesAttachedToDeletedDeviceImages(MAX_TO_DELETE, policy, now, ignoredAttachedFileIds);
		}
		return deletableFiles;
	}

	private void cleanupExpiredApiKeys(AuditSession auditSession) {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {

			List<ApiKey> keys = ctxt.db.apiKeys.findExpiredApiKeys();
			if (!keys.isEmpty()) {
				logic.deviceLogic().deleteApiKeys(keys, auditSession, AuditTemplateType.API_KEY_DELETE_EXPIRED, AuditTemplateType.API_KEY_DELETE_EXPIRED_WITH_EXPIRY,
						Collections.emptyList());
			}
			ctxt.commit();
		}
	}

	private void cleanupExpiredChargeLogs(AuditSession auditSession) {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			ctxt.db.chargeEntries.cleanupExpiredEntries(logic.getInitSettings().getChargeLogKeepForDays());
			ctxt.commit();
		}
	}

	private void cleanupStalledIncidents(DeletionPolicy policy, AuditSession auditSession) {
		// At most this many stalled incidents are handled per run; the rest wait for the next run.
		final int LIMIT = 500;
		Date now = DateUtil.getNow();
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
			List<Incident> incidents = ctxt.db.incidents.findStalledIncidentsForCleanup(LIMIT, policy, now);
			if (!incidents.isEmpty()) {
				LOG.info("Updating %d stalled incidents", incidents.size());

				for (Incident incident : incidents) {
					incident.setSyncState(IncidentSyncState.TRANSFERRED_UNSYNCED);
					// The control change is requested only after commit, so it is never sent for a
					// sync state that was rolled back.
					ctxt.onCommit(() -> logic.vdsIncidentLogic().requestControlChangeAtSite(incident, IncidentControlState.GONE, auditSession));
				}
			}
			ctxt.commit();
		}
	}

	private void cleanupExpiredAuditLogs(DeletionPolicy policy) {
		if (policy.getAutoDeleteAuditLogs()) {
			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				ctxt.db.auditEntries.cleanupExpiredEntries(policy.getKeepAuditLogsForSecs());
				ctxt.commit();
			}
		}
		if (policy.getAutoAnnualDeleteAuditLogs()) {
			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				// audit logs to be deleted in groups per calendar year, only when these audit logs are over the minimum retention time
				Instant now = DateUtil.getInstant();
				// Start of the current year in UTC, e.g. any instant in 2025 gives
				// 2025-01-01T00:00Z.
				Instant startOfYear = now.atZone(ZoneOffset.UTC).toLocalDate().with(TemporalAdjusters.firstDayOfYear()).atStartOfDay(ZoneOffset.UTC).toInstant();
				DeletionState deletionState = ctxt.db.deletionState.get();
				Instant lastRun = null;
				if (deletionState != null) {
					// Truncating the last run to its year start means the annual deletion runs at
					// most once per UTC calendar year, however often this method is called.
					lastRun = deletionState.getLastAnnualAuditDeletion().atZone(ZoneOffset.UTC).toLocalDate().with(TemporalAdjusters.firstDayOfYear())
							.atStartOfDay(ZoneOffset.UTC).toInstant();
				}
				if ((lastRun == null) || lastRun.isBefore(startOfYear)) {
					// With a whole-year cutoff the deleted span grows by one calendar year per
					// run, e.g. minimum 2 years and a run in 2025 deletes entries before 1 Jan
					// 2022, keeping at least 3 full years.
					Instant deleteUpto = startOfYear.atOffset(ZoneOffset.UTC).minusYears(policy.getKeepAuditLogsForAtLeastYears() + 1).toInstant();

					int count = ctxt.db.auditEntries.cleanupExpiredEntries(Date.from(deleteUpto));
					String auditMsg = String.format("Annual audit deletion deleted %s audit log entries from before %s", count, deleteUpto);
					LOG.info(auditMsg);
					logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(), AuditTemplateType.AUDIT_LOGS_DELETED, count, deleteUpto);

					boolean newState = false;
					if (deletionState == null) {
						newState = true;
						deletionState = new DeletionState();
					}
					// The time of this run is stored, not the cutoff, so the next run in the same
					// year is skipped by the check above.
					deletionState.setLastAnnualAuditDeletion(now);
					if (newState) {
						ctxt.db.deletionState.save(deletionState);
					}
				}
				ctxt.commit();
			}
		}
	}
}
