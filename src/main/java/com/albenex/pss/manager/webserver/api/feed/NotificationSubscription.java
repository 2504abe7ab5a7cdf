/*
 * Keeps a running count of dashboard notifications for one logged-in user and turns it into feed
 * events. On the first createEvent it loads every category the user may see from the notification
 * logic, capped at MAX entries each, along with licence, app-warning, escalation and
 * recording-review state. After that, server listener callbacks change the in-memory maps and
 * counters, set the shared changed flag and call the inherited triggerEvent. createEvent builds a
 * NotificationStatus only while changed is set, and building it clears the flag, so later calls
 * with no new change return null. Each category is switched on or off by a final flag fixed when
 * the object is built.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.licence.GlobalLicenceExpiryState;
import com.albenex.pss.manager.logic.notification.NotificationType;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewService;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.DeviceVisibility;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.webserver.api.DevicesResource;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.NotificationAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleCountAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.SynchronizedMultiList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Listens for video, incident, export, import, redaction, licence, app-warning, escalation, config
 * and clear-notification callbacks. It returns one NotificationStatus event whenever any of them
 * has changed what the user would see.
 */
public class NotificationSubscription extends FeedLogicSubscription
	implements PssServerListener.VideoNotificationCountListener, PssServerListener.IncidentNotificationCountListener,
				PssServerListener.ExportNotificationCounterListener, PssServerListener.ImportNotificationCounterListener,
				PssServerListener.GlobalLicenceExpiryStateListener, PssServerListener.AppWarningNotificationCounterListener,
				PssServerListener.RedactionNotificationListener, PssServerListener.NotificationListener,
				PssServerListener.DeviceEscalationListener, PssServerListener.ConfigChangeListener {

	/**
	 * Limit passed to getUserNotificationData when loading and to canBeAddedTo before any listener
	 * changes a list. Every list category uses it.
	 */
	private static final int MAX = 100;

	private final Logic logic;
	private final PssLoggedInUser loggedInUser;
	/**
	 * query stays true until the first createEvent, which runs the full load; nothing here sets it
	 * back to true. changed is set by doUpdate and by every listener that alters state, and is
	 * cleared only in getNotificationStatus.
	 */
	private boolean query = true;
	private boolean changed = false;

	/**
	 * Each multi-list maps an item id (video, incident, export job, import job or redaction
	 * project) to user ids. The reported count is valuesSize, not the number of keys. doUpdate
	 * replaces these fields with fresh synch(...) lists, while listeners change them in place.
	 */
	private SynchronizedMultiList<Long, Long> videoToUserShareId;
	private SynchronizedMultiList<Long, Long> videoToUserOwnerId;
	private SynchronizedMultiList<Long, Long> incidentToUserShareId;
	private SynchronizedMultiList<Long, Long> incidentToUserOwnerId;
	private SynchronizedMultiList<Long, Long> videoDownloadedToUserOwnerId;
	private SynchronizedMultiList<Long, Long> completedExportsToUserOwnerId;
	private SynchronizedMultiList<Long, Long> failedExportsToUserOwnerId;
	private SynchronizedMultiList<Long, Long> completedImportsToUserOwnerId;
	private SynchronizedMultiList<Long, Long> readyRedactionsToUserOwnerId;
	private SynchronizedMultiList<Long, Long> completeRedactionsToUserOwnerId;
	private SynchronizedMultiList<Long, Long> errorRedactionProjectsToUserOwnerId;
	/**
	 * licenceWarningCount is only ever 0 or 1. appWarningCount is re-read whole from the app
	 * monitor and never added to.
	 */
	private int licenceWarningCount;
	private int appWarningCount;
	private int recordingReviewCount;

	private final boolean canSeeVideoShared;
	private final boolean canSeeVideoOwned;
	private final boolean canSeeIncidentShared;
	private final boolean canSeeIncidentOwned;
	private final boolean canSeeVideosDownloaded;
	private final boolean canSeeExportOutcome;
	private final boolean canSeeCompletedImports;
	private final boolean canSeeLicenceExpiry;
	private final boolean canSeeSystemStatus;
	private final boolean canSeeRedactions;

	private final boolean canSeeEscalations;
	private final DeviceStatusFilter escalationDeviceStatusFilter;
	/**
	 * Filled by findDevices with a limit of 2, which is enough to tell none, one and several
	 * escalated devices apart; null until the first escalation update.
	 */
	private List<DeviceController> escalatedDevices;

	private final boolean canSeeRecordingReviews;

	private final boolean canEditDeviceProfiles;
	/**
	 * Non-null only when canEditDeviceProfiles is true, and used only under that flag by
	 * getNonCompliantDeviceProfiles.
	 */
	private final DeviceStatusFilter userDeviceStatusFilter;

	/**
	 * Permissions and init settings are read once here, so later changes to the visit's
	 * permissions or to the settings do not reach this instance. All lists start empty, so a
	 * category whose flag is false always reports 0.
	 */
	public NotificationSubscription(FeedLogicSubscription.CreateToken token, FeedController feed, Logic logic, PssVisit pssVisit) {
		super(token, feed);
		var initSettings = logic.getInitSettings();
		this.logic = logic;
		loggedInUser = pssVisit.getLoggedInUser();
		videoToUserShareId = new SynchronizedMultiList<>();
		videoToUserOwnerId = new SynchronizedMultiList<>();
		incidentToUserShareId = new SynchronizedMultiList<>();
		incidentToUserOwnerId = new SynchronizedMultiList<>();
		videoDownloadedToUserOwnerId = new SynchronizedMultiList<>();
		completedExportsToUserOwnerId = new SynchronizedMultiList<>();
		failedExportsToUserOwnerId = new SynchronizedMultiList<>();
		completedImportsToUserOwnerId = new SynchronizedMultiList<>();
		readyRedactionsToUserOwnerId = new SynchronizedMultiList<>();
		completeRedactionsToUserOwnerId = new SynchronizedMultiList<>();
		errorRedactionProjectsToUserOwnerId = new SynchronizedMultiList<>();



		// Each notification flag needs both the visit permission and the matching init setting; if
		// either is missing, that category is never loaded and its listener is ignored.
		canSeeVideoShared = (pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_VIDEO_SHARE)
				&& initSettings.getShowMediaSharedNotification());
		canSeeVideoOwned = (pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_VIDEO_OWNERSHIP)
				&& initSettings.getShowMediaOwnerChangedNotification());
		canSeeIncidentShared = (pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_INCIDENT_SHARE)
				&& initSettings.getShowIncidentSharedNotification());
		canSeeIncidentOwned = (pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_INCIDENT_OWNERSHIP)
				&& initSettings.getShowIncidentOwnerChangedNotification());
		canSeeVideosDownloaded = (pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_VIDEO_DOWNLOADED)
				&& initSettings.getShowMediaDownloadedNotification());
		canSeeExportOutcome = (pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS)
				&& initSettings.getShowCompletedExportsNotification());
		canSeeCompletedImports = (pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS)
				&& initSettings.getShowCompletedImportsNotification());
		canSeeLicenceExpiry = (pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_LICENCE_WARNING)
				&& initSettings.getShowLicenceExpirationWarningNotification());
		canSeeSystemStatus = (pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_APPLICATION_WARNING)
				&& initSettings.getShowAppWarningNotification());
		
		// Redactions need no dashboard permission: the setting must be on, the redaction logic
		// must be configured, and the visit must hold at least one of the three redact
		// permissions.
		canSeeRedactions = (initSettings.getShowRedactionNotification()
				&& logic.calipsaRedactionLogic().isConfigured()
				&& (pssVisit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_NEW)
						|| pssVisit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_EXISTING) ||
						pssVisit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_CLONED)));

		canSeeEscalations = pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_ESCALATIONS);
		if (canSeeEscalations) {
			// Filter for any device type, with visibility taken from DevicesResource for this
			// visit and escalated set to TRUE so that only escalated devices match.
			escalationDeviceStatusFilter = new DeviceStatusFilter(null, DeviceStatusFilter.DeviceType.ANY);
			escalationDeviceStatusFilter.deviceVisibility = DevicesResource.getPermittedDeviceVisibility(pssVisit, null, false, false, true, false, false, false);
			escalationDeviceStatusFilter.escalated = Boolean.TRUE;
		} else {
			// A null filter is safe only because updateEscalationStatus runs solely under
			// canSeeEscalations.
			escalationDeviceStatusFilter = null;
		}

		canSeeRecordingReviews = (pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_RECORDING_REVIEW)
				&& initSettings.getShowRecordingReviewNotification());

		canEditDeviceProfiles = pssVisit.hasPermission(PssPermission.DEVICE_PROFILES_EDIT);
		if (canEditDeviceProfiles) {
			userDeviceStatusFilter = new DeviceStatusFilter(null, DeviceStatusFilter.DeviceType.ANY);
			// One visibility object is shared by the device and vehicle settings of the filter, so
			// changing one changes both.
			var visibility = new DeviceVisibility(pssVisit.getLoggedInUser(), 31, 31, false, false, false);
			userDeviceStatusFilter.deviceVisibility = visibility;
			userDeviceStatusFilter.vehicleVisibility = visibility;
		} else {
			userDeviceStatusFilter = null;
		}
	}

	@Override
	public FeedEventAdto createEvent() {
		// With no logged-in user no event is ever produced; every per-user listener below also
		// returns early in this case.
		if (loggedInUser == null) {
			return null;
		}
		var authenticatedUser = loggedInUser.getPssUser();
		// The full load happens only on the first call; after that the state moves only through
		// listener callbacks. query is read and written outside the synchronized block.
		if (query) {
			doUpdate(authenticatedUser);
		}
		query = false;
		// Reading changed and building the status, which clears changed, happen under the object's
		// lock.
		synchronized (this) {
			return changed ? getNotificationStatus(authenticatedUser) : null;
		}
	}

	private void doUpdate(PssUserOrGroup authenticatedUser) {
		// stats is null when the visit has no PssUser, and that null is passed to each category
		// loader.
		var stats = authenticatedUser != null ? logic.notificationLogic().initialiseUserStats(authenticatedUser) : null;
		updateForVideos(stats);
		updateForIncidents(stats);
		updateForDownloadedVideos(stats);
		updateForExports(stats);
		updateForImports(stats);
		updateForRedactions(stats);
		updateForLicence();
		updateForSystemStatus();
		updateEscalations();
		updateForRecordingReview();
		// Setting changed here makes the first createEvent always return a status, even when every
		// count is zero.
		changed = true;
	}

	/**
	 * Each updateFor method replaces its list only when its flag allows; otherwise the list made
	 * in the constructor stays empty.
	 */
	private void updateForVideos(PssUserStats stats) {
		if (canSeeVideoShared) {
			videoToUserShareId = SynchronizedMultiList.synch(
					logic.notificationLogic().getUserNotificationData(stats, NotificationType.SHARED_VIDEO, MAX));
		}

		if (canSeeVideoOwned) {
			videoToUserOwnerId = SynchronizedMultiList.synch(
					logic.notificationLogic().getUserNotificationData(stats, NotificationType.OWNER_VIDEO_CHANGED, MAX));
		}
	}

	private void updateForIncidents(PssUserStats stats) {
		if (canSeeIncidentShared) {
			incidentToUserShareId = SynchronizedMultiList.synch(
					logic.notificationLogic().getUserNotificationData(stats, NotificationType.SHARED_INCIDENT, MAX));
		}

		if (canSeeIncidentOwned) {
			incidentToUserOwnerId = SynchronizedMultiList.synch(
					logic.notificationLogic().getUserNotificationData(stats, NotificationType.OWNER_INCIDENT_CHANGED, MAX));
		}
	}

	private void updateForDownloadedVideos(PssUserStats stats) {
		if (canSeeVideosDownloaded) {
			videoDownloadedToUserOwnerId = SynchronizedMultiList
					.synch(logic.notificationLogic().getUserNotificationData(stats, NotificationType.RECORDED_VIDEO_DOWNLOADED,
							MAX));
		}
	}

	private void updateForExports(PssUserStats stats) {
		if (canSeeExportOutcome) {
			// Completed and failed export lists load together under a single flag, so both appear
			// or neither does.
			completedExportsToUserOwnerId = SynchronizedMultiList
					.synch(logic.notificationLogic().getUserNotificationData(stats, NotificationType.COMPLETED_EXPORTS, MAX));
			failedExportsToUserOwnerId = SynchronizedMultiList
					.synch(logic.notificationLogic().getUserNotificationData(stats, NotificationType.FAILED_EXPORTS, MAX));
		}
	}

	private void updateForImports(PssUserStats stats) {
		if (canSeeCompletedImports) {
			completedImportsToUserOwnerId = SynchronizedMultiList
					.synch(logic.notificationLogic().getUserNotificationData(stats, NotificationType.COMPLETED_IMPORTS, MAX));
		}
	}

	private void updateForRedactions(PssUserStats stats) {
		if (canSeeRedactions) {
			// The three redaction lists (ready, completed, error) load together under
			// canSeeRedactions.
			readyRedactionsToUserOwnerId = SynchronizedMultiList
					.synch(logic.notificationLogic().getUserNotificationData(stats, NotificationType.REDACT_READY, MAX));
			completeRedactionsToUserOwnerId = SynchronizedMultiList
					.synch(logic.notificationLogic().getUserNotificationData(stats, NotificationType.COMPLETED_REDACTION, MAX));
			errorRedactionProjectsToUserOwnerId = SynchronizedMultiList
					.synch(logic.notificationLogic().getUserNotificationData(stats, NotificationType.ERROR_REDACTION, MAX));
		}
	}

	private void updateForLicence() {
		if (canSeeLicenceExpiry) {
			var state = logic.licenceLogic().getGlobalLicenceExpiryState();
			// Any expiry state that is expiring soon counts as exactly one warning; otherwise the
			// count is 0.
			licenceWarningCount = state.expiryState.isExpiringSoon() ? 1 : 0;
		}
	}

	private void updateForSystemStatus() {
		if (canSeeSystemStatus) {
			appWarningCount = logic.getAppMonitor().getWarningCount();
		}
	}

	private void updateEscalations() {
		if (canSeeEscalations) {
			// Re-queries the escalated devices through the filter built in the constructor.
			updateEscalationStatus();
		}
	}

	private void updateForRecordingReview() {
		if (canSeeRecordingReviews) {
			// Replaces the count only when permitted; otherwise it stays at its default of 0.
			recordingReviewCount = getRecordingReviewCount();
		}
	}

	/**
	 * Builds the DTO from the current lists and counters and clears changed first. Callers in this
	 * class hold the object's lock when they call it.
	 */
	private FeedEventAdto.NotificationStatus getNotificationStatus(PssUserOrGroup authenticatedUser) {
		// reset trigger
		changed = false;

		var notifications = new NotificationAdto();
		// Counts are values across all keys. For example, a video with share entries for two user
		// ids adds 2 to videoShareCount.
		notifications.videoShareCount = videoToUserShareId.valuesSize();
		notifications.videoOwnerCount = videoToUserOwnerId.valuesSize();
		notifications.incidentShareCount = incidentToUserShareId.valuesSize();
		notifications.incidentOwnerCount = incidentToUserOwnerId.valuesSize();
		notifications.videoDownloadedCount = videoDownloadedToUserOwnerId.valuesSize();
		notifications.completeExportsCount = completedExportsToUserOwnerId.valuesSize();
		notifications.failedExportsCount = failedExportsToUserOwnerId.valuesSize();
		notifications.completeImportsCount = completedImportsToUserOwnerId.valuesSize();
		notifications.incidentReadyRedactCount = readyRedactionsToUserOwnerId.valuesSize();
		notifications.incidentRedactionCompleteCount = completeRedactionsToUserOwnerId.valuesSize();
		notifications.incidentRedactionErrorCount = errorRedactionProjectsToUserOwnerId.valuesSize();
		notifications.licenceWarningCount = licenceWarningCount;
		notifications.appWarningCount = appWarningCount;
		// Zero devices leaves all escalation fields unset. One device fills its name, did, hushed
		// state and any assigned operator. Two devices, the most findDevices returns here, set
		// only multipleEscalatedDevices.
		if (escalatedDevices != null && !escalatedDevices.isEmpty()) {
			if (escalatedDevices.size() == 1) {
				var device = escalatedDevices.getFirst();
				var operator = device.getAssignedOperator();
				notifications.escalatedDeviceName = device.getDisplayId();
				notifications.escalatedDeviceDid = device.getDid();
				notifications.escalatedDeviceHushed = device.isHushed();
				if (operator != null) {
					notifications.escalatedDeviceOperatorName = UserNameAdto.convert(operator);
				}
			} else {
				notifications.multipleEscalatedDevices = true;
			}
		}
		notifications.outstandingReviewCount = recordingReviewCount;
		// computeTotalCount runs after the review count is set but before lastImportAckTime and
		// the device profile fields are assigned.
		notifications.computeTotalCount();

		// The user's stored stats are preferred. Because orElse is used, initialiseUserStats is
		// still evaluated when getStats returns a value, and its result is then discarded.
		var stats = authenticatedUser == null ? null : Optional.ofNullable(authenticatedUser.getStats())
				.orElse(logic.notificationLogic().initialiseUserStats(authenticatedUser));
		if (stats != null) {
			notifications.lastImportAckTime = stats.getLastImportAckTime();
		}

		var profilesByFamily = getNonCompliantDeviceProfiles();
		// The profile count is the total of all list sizes. For example, families {"A": [p1, p2],
		// "B": [p3]} give 3.
		notifications.deviceProfileUpdateRequiredCount = profilesByFamily.values().stream().mapToInt(List::size).sum();
		notifications.deviceProfileFamiliesNeedingUpdate = profilesByFamily;

		return new FeedEventAdto.NotificationStatus(notifications);
	}

	/**
	 * Returns an empty map when the user cannot edit device profiles or when
	 * areDeviceProfilesReplicatedFromCvm is true; otherwise it asks device logic using the user's
	 * own visibility filter.
	 */
	private HashMap<String, ArrayList<String>> getNonCompliantDeviceProfiles() {
		if (!canEditDeviceProfiles
				|| logic.replicationLogic().areDeviceProfilesReplicatedFromCvm()) {
			return new HashMap<>();
		}
		return logic.deviceLogic().getNonCompliantDeviceProfiles(userDeviceStatusFilter);
	}

	/**
	 * Keeps the share and owner lists up to date for one video change. The canBeAddedTo(MAX) check
	 * gates each whole block, so when it is false even deletions and removals are skipped for that
	 * list.
	 */
	@Override
	public void updateVideoNotificationCount(VideoFile videoFile, PssUserOrGroup owner, PssUserOrGroup previousOwner,
											 Collection<PssUserOrGroup> addShares, Collection<PssUserOrGroup> removeShares,
											 boolean isDeleted) {

		if (loggedInUser == null) {
			return;
		}

		boolean triggerEvent = false;
		if (canSeeVideoShared && videoToUserShareId.canBeAddedTo(MAX)) {
			// A deleted video drops every entry under its id, whichever user ids it held.
			if (isDeleted) {
				if (videoToUserShareId.containsKey(videoFile.getId())) {
					videoToUserShareId.remove(videoFile.getId());
					triggerEvent = true;
				}
			} else {
				if (addShares != null) {
					// Only added shares whose principal matches the logged-in user are recorded.
					// add's boolean result decides whether anything changed.
					for (var newUser : addShares) {
						if (loggedInUser.principalMatches(newUser)) {
							if (videoToUserShareId.add(videoFile.getId(), newUser.getId())) {
								triggerEvent = true;
							}
						}
					}
				}

				if (removeShares != null) {
					// Any listed user's pair is removed if present, whether or not that user is
					// the logged-in one.
					for (var removeUser : removeShares) {
						if (videoToUserShareId.contains(videoFile.getId(), removeUser.getId())) {
							videoToUserShareId.remove(videoFile.getId(), removeUser.getId());
							triggerEvent = true;
						}
					}
				}
			}
			if (triggerEvent) {
				changed = true;
				triggerEvent();
			}
		}

		if (canSeeVideoOwned && videoToUserOwnerId.canBeAddedTo(MAX)) {
			if (isDeleted) {
				if (videoToUserOwnerId.containsKey(videoFile.getId())) {
					videoToUserOwnerId.remove(videoFile.getId());
					triggerEvent = true;
				}
			} else {
				if (owner != null) {
					// Ownership moved to a different id. If the previous owner's pair was
					// recorded, it is swapped. For example, with (7, 3) recorded and the owner
					// changing from 3 to 5, (7, 3) is removed, (7, 5) is added only if the
					// logged-in principal matches 5, and an event fires either way.
					if ((previousOwner != null) && (!ObjectUtil.areEqual(owner.getId(), previousOwner.getId()))) {
						if (videoToUserOwnerId.contains(videoFile.getId(), previousOwner.getId())) {
							videoToUserOwnerId.remove(videoFile.getId(), previousOwner.getId());
							if (loggedInUser.principalMatches(owner)) {
								videoToUserOwnerId.add(videoFile.getId(), owner.getId());
							}
							triggerEvent = true;
						} else {
							// The previous owner was not recorded, so this acts like a fresh
							// assignment: add only when the new owner matches the logged-in user.
							if (loggedInUser.principalMatches(owner)) {
								if (videoToUserOwnerId.add(videoFile.getId(), owner.getId())) {
									triggerEvent = true;
								}
							}
						}
					} else {
						// With no previous owner, or the same owner id, the pair is added only for
						// a matching principal; a duplicate add yields false, so no event fires.
						if (loggedInUser.principalMatches(owner)) {
							if (videoToUserOwnerId.add(videoFile.getId(), owner.getId())) {
								triggerEvent = true;
							}
						}
					}
				}
			}

			if (triggerEvent) {
				changed = true;
				triggerEvent();
			}
		}
	}

	@Override
	public void updateDownloadedVideoNotificationCount(VideoFile videoFile, PssUserOrGroup owner, boolean isDeleted) {
		if (loggedInUser == null) {
			return;
		}
		boolean triggerEvent = false;
		if (canSeeVideosDownloaded && videoDownloadedToUserOwnerId.canBeAddedTo(MAX)) {
			if (isDeleted) {
				if (videoDownloadedToUserOwnerId.containsKey(videoFile.getId())) {
					videoDownloadedToUserOwnerId.remove(videoFile.getId());
					triggerEvent = true;
				}
			} else {
				if (owner != null) {
					if (loggedInUser.principalMatches(owner)) {
						if (videoDownloadedToUserOwnerId.add(videoFile.getId(), owner.getId())) {
							triggerEvent = true;
						}
					}
				}
			}
			if (triggerEvent) {
				changed = true;
				triggerEvent();
			}
		}
	}

	/**
	 * Follows the video handler step for step, using the incident lists and flags.
	 */
	@Override
	public void updateIncidentNotificationCount(Incident incident, PssUserOrGroup owner, PssUserOrGroup previousOwner,
			Collection<PssUserOrGroup> addShares, Collection<PssUserOrGroup> removeShares, boolean isDeleted) {
		if (loggedInUser == null) {
			return;
		}
		boolean triggerEvent = false;
		if (canSeeIncidentShared && incidentToUserShareId.canBeAddedTo(MAX)) {
			if (isDeleted) {
				if (incidentToUserShareId.containsKey(incident.getId())) {
					incidentToUserShareId.remove(incident.getId());
					triggerEvent = true;
				}
			} else {
				if (addShares != null) {
					for (var newUser : addShares) {
						if (loggedInUser.principalMatches(newUser)) {
							if (incidentToUserShareId.add(incident.getId(), newUser.getId())) {
								triggerEvent = true;
							}
						}
					}
				}
				if (removeShares != null) {
					for (var removeUser : removeShares) {
						if (incidentToUserShareId.contains(incident.getId(), removeUser.getId())) {
							incidentToUserShareId.remove(incident.getId(), removeUser.getId());
							triggerEvent = true;
						}
					}
				}
			}
			// As in the video handler, this check covers both the delete and non-delete branches.
			if (triggerEvent) {
				changed = true;
				triggerEvent();
			}
		}

		if (canSeeIncidentOwned && incidentToUserOwnerId.canBeAddedTo(MAX)) {
			if (isDeleted) {
				if (incidentToUserOwnerId.containsKey(incident.getId())) {
					incidentToUserOwnerId.remove(incident.getId());
					triggerEvent = true;
				}
			} else {
				if (owner != null) {
					// Same owner-swap rules as for videos: the previous owner's recorded pair is
					// removed, and the new owner is added only if it matches the logged-in
					// principal.
					if ((previousOwner != null) && (!ObjectUtil.areEqual(owner.getId(), previousOwner.getId()))) {
						if (incidentToUserOwnerId.contains(incident.getId(), previousOwner.getId())) {
							incidentToUserOwnerId.remove(incident.getId(), previousOwner.getId());
							if (loggedInUser.principalMatches(owner)) {
								incidentToUserOwnerId.add(incident.getId(), owner.getId());
							}
							triggerEvent = true;
						} else {
							if (loggedInUser.principalMatches(owner)) {
								if (incidentToUserOwnerId.add(incident.getId(), owner.getId())) {
									triggerEvent = true;
								}
							}
						}
					} else {
						if (loggedInUser.principalMatches(owner)) {
							if (incidentToUserOwnerId.add(incident.getId(), owner.getId())) {
								triggerEvent = true;
							}
						}
					}
				}
			}
			if (triggerEvent) {
				changed = true;
				triggerEvent();
			}
		}
	}

	/**
	 * The job's state picks the list: SUCCEEDED goes to completed exports and FAILED to failed
	 * exports; any other state, or a null owner, changes nothing. Each branch checks only its own
	 * list's cap.
	 */
	@Override
	public void updateExportNotificationCount(ExportJob job, boolean isDeleted) {
		if (loggedInUser == null) {
			return;
		}

		var owner = job.getOwner();

		if (canSeeExportOutcome) {
			boolean shouldTriggerEvent = false;
			if (completedExportsToUserOwnerId.canBeAddedTo(MAX) && owner != null
					&& ExportJob.ExportJobState.SUCCEEDED.equals(job.getState())) {
				shouldTriggerEvent = handleCompletedEport(job, isDeleted, owner);
			} else if (failedExportsToUserOwnerId.canBeAddedTo(MAX) && owner != null
					&& ExportJob.ExportJobState.FAILED.equals(job.getState())) {
				shouldTriggerEvent = handleFailedExport(job, isDeleted, owner);
			}
			if (shouldTriggerEvent) {
				changed = true;
				triggerEvent();
			}
		}
	}

	/**
	 * When the job is not deleted, the pair is added only for the logged-in principal, and add's
	 * result is the change flag. When it is deleted, the (job, owner) pair is removed if present,
	 * regardless of principal.
	 */
	private boolean handleCompletedEport(ExportJob job, boolean isDeleted, PssUserOrGroup owner) {
		if (!isDeleted) {
			return loggedInUser.principalMatches(owner) && completedExportsToUserOwnerId.add(job.getId(), owner.getId());
		} else if (completedExportsToUserOwnerId.contains(job.getId(), owner.getId())) {
			completedExportsToUserOwnerId.remove(job.getId(), owner.getId());
			return true;
		}
		return false;
	}

	private boolean handleFailedExport(ExportJob job, boolean isDeleted, PssUserOrGroup owner) {
		if (!isDeleted) {
			// A pair already present returns false, so no event fires for it.
			if (loggedInUser.principalMatches(owner) && !failedExportsToUserOwnerId.contains(job.getId(), owner.getId())) {
				return failedExportsToUserOwnerId.add(job.getId(), owner.getId());
			}
		} else if (failedExportsToUserOwnerId.contains(job.getId(), owner.getId())) {
			failedExportsToUserOwnerId.remove(job.getId(), owner.getId());
			return true;
		}
		return false;
	}

	/**
	 * Same add-or-remove rules as completed exports, keyed by import job id and owner.
	 */
	@Override
	public void updateImportNotificationCount(ImportJob job, boolean isDeleted) {
		if (loggedInUser == null) {
			return;
		}
		boolean triggerEvent = false;
		var owner = job.getOwner();

		if (canSeeCompletedImports && completedImportsToUserOwnerId.canBeAddedTo(MAX) && owner != null) {
			if (!isDeleted) {
				if (loggedInUser.principalMatches(owner)) {
					if (completedImportsToUserOwnerId.add(job.getId(), owner.getId())) {
						triggerEvent = true;
					}
				}
			} else {
				if (completedImportsToUserOwnerId.contains(job.getId(), owner.getId())) {
					completedImportsToUserOwnerId.remove(job.getId(), owner.getId());
					triggerEvent = true;
				}
			}
			if (triggerEvent) {
				changed = true;
				triggerEvent();
			}
		}
	}

	/**
	 * A DELETED project is first removed from all three redaction lists. Then the status decides
	 * which list may gain the pair, and only for the logged-in owner. DELETED matches none of the
	 * add branches.
	 */
	@Override
	public void updateRedactionNotificationCount(RedactionProject redaction) {
		if (loggedInUser == null) {
			return;
		}
		boolean triggerEvent = false;
		var owner = redaction.getOwner();
		if (canSeeRedactions) {
			var status = redaction.getProjectStatus();
			// Removal is not held back by canBeAddedTo, unlike the add branches below.
			if (status == ProjectStatus.DELETED && owner != null) {
				if (readyRedactionsToUserOwnerId.contains(redaction.getId(), owner.getId())) {
					readyRedactionsToUserOwnerId.remove(redaction.getId(), owner.getId());
					triggerEvent = true;
				}
				if (completeRedactionsToUserOwnerId.contains(redaction.getId(), owner.getId())) {
					completeRedactionsToUserOwnerId.remove(redaction.getId(), owner.getId());
					triggerEvent = true;
				}
				if (errorRedactionProjectsToUserOwnerId.contains(redaction.getId(), owner.getId())) {
					errorRedactionProjectsToUserOwnerId.remove(redaction.getId(), owner.getId());
					triggerEvent = true;
				}
			}
			if (owner != null && loggedInUser.principalMatches(owner)) {
				if (status == ProjectStatus.READY && readyRedactionsToUserOwnerId.canBeAddedTo(MAX)) {
					if (readyRedactionsToUserOwnerId.add(redaction.getId(), owner.getId())) {
						triggerEvent = true;
					}
				}
				if (status == ProjectStatus.REDACTED && completeRedactionsToUserOwnerId.canBeAddedTo(MAX)) {
					if (completeRedactionsToUserOwnerId.add(redaction.getId(), owner.getId())) {
						triggerEvent = true;
					}
				}
				// Both analysis and export errors count toward the single error list.
				if ((status == ProjectStatus.ANALYSIS_ERROR || status == ProjectStatus.EXPORT_ERROR)
						&& errorRedactionProjectsToUserOwnerId.canBeAddedTo(MAX)) {
					if (errorRedactionProjectsToUserOwnerId.add(redaction.getId(), owner.getId())) {
						triggerEvent = true;
					}
				}
			}
			if (triggerEvent) {
				changed = true;
				triggerEvent();
			}
		}
	}

	/**
	 * Sets changed and triggers an event even when the warning count ends up the same as before.
	 */
	@Override
	public void globalLicenceExpiryStateChanged(GlobalLicenceExpiryState state) {
		if (canSeeLicenceExpiry) {
			if (state.expiryState.isExpiringSoon()) {
				licenceWarningCount = 1;
			} else {
				licenceWarningCount = 0;
			}
			changed = true;
			triggerEvent();
		}
	}

	@Override
	public void updateAppWarningNotificationCount() {
		if (canSeeSystemStatus) {
			appWarningCount = logic.getAppMonitor().getWarningCount();
			changed = true;
			triggerEvent();
		}
	}

	@Override
	public void clearNotification(PssUserOrGroup user, NotificationType type) {
		if (loggedInUser == null) {
			return;
		}
		boolean triggerEvent = false;
		if (Objects.equals(user, loggedInUser.getPssUser())) {
			if (type == NotificationType.SHARED_VIDEO && !videoToUserShareId.isEmpty()) {
				videoToUserShareId.clear();
				triggerEvent = true;
			}
			if (type == NotificationType.OWNER_VIDEO_CHANGED && !videoToUserOwnerId.isEmpty()) {
				videoToUserOwnerId.clear();
				triggerEvent = true;
			}
			if (type == NotificationType.SHARED_INCIDENT && !incidentToUserShareId.isEmpty()) {
				incidentToUserShareId.clear();
				triggerEvent = true;
			}
			if (type == NotificationType.OWNER_INCIDENT_CHANGED && !incidentToUserOwnerId.isEmpty()) {
				incidentToUserOwnerId.clear();
				triggerEvent = true;
			}
			if (type == NotificationType.RECORDED_VIDEO_DOWNLOADED && !videoDownloadedToUserOwnerId.isEmpty()) {
				videoDownloadedToUserOwnerId.clear();
				triggerEvent = true;
			}
			if (type == NotificationType.COMPLETED_EXPORTS && !completedExportsToUserOwnerId.isEmpty()) {
				completedExportsToUserOwnerId.clear();
				triggerEvent = true;
			}
			if (type == NotificationType.FAILED_EXPORTS && !failedExportsToUserOwnerId.isEmpty()) {
				failedExportsToUserOwnerId.clear();
				triggerEvent = true;
			}
			if (type == NotificationType.COMPLETED_IMPORTS && !completedImportsToUserOwnerId.isEmpty()) {
				completedImportsToUserOwnerId.clear();
				triggerEvent = true;
			}
			if (type == NotificationType.REDACT_READY && !readyRedactionsToUserOwnerId.isEmpty()) {
				readyRedactionsToUserOwnerId.clear();
				triggerEvent = true;
			}
			if (type == NotificationType.COMPLETED_REDACTION && !completeRedactionsToUserOwnerId.isEmpty()) {
				completeRedactionsToUserOwnerId.clear();
				triggerEvent = true;
			}
			if (type == NotificationType.ERROR_REDACTION && !errorRedactionProjectsToUserOwnerId.isEmpty()) {
				errorRedactionProjectsToUserOwnerId.clear();
				triggerEvent = true;
			}
			if (triggerEvent) {
				changed = true;
				triggerEvent();
			}
		}
	}

	@Override
	public void escalationStarted(DeviceController controller) {
		if (canSeeEscalations) {
			updateEscalationStatus();
			changed = true;
			triggerEvent();
		}
	}

	@Override
	public void escalationStopped(DeviceController controller) {
		if (canSeeEscalations) {
			updateEscalationStatus();
			changed = true;
			triggerEvent();
		}
	}

	private void updateEscalationStatus() {
		// A limit of 2 returns at most two devices, which is all getNotificationStatus needs to
		// tell one from several.
		escalatedDevices = logic.deviceLogic().findDevices(escalationDeviceStatusFilter, 2);
	}

	/**
	 * Resolves RecordingReviewService on each call and returns the pending count cast to int. A
	 * missing user or a null result gives 0.
	 */
	private int getRecordingReviewCount(){
		if (loggedInUser == null) {
			return 0;
		}

		RecordingReviewService recordingReviewService = logic.dependencyResolver().getInstanceOf(RecordingReviewService.class);
		RecordingReviewCycleCountAdto reviewCount = recordingReviewService.getRecordingReviewCounts(loggedInUser.getId());
		return reviewCount != null ? (int)reviewCount.pending : 0;
	}

	/**
	 * Only marks a change; the non-compliant profiles themselves are recomputed when the next
	 * status is built.
	 */
	@Override
	public void configurationChanged(ConfigChangeInfo changes) {
		if (changes.deviceProfilesUpdated && canEditDeviceProfiles) {
			changed = true;
			triggerEvent();
		}
	}

}
