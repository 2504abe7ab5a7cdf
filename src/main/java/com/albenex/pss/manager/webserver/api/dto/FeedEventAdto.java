/*
 * Defines a family of event payloads: an abstract base with one nested subclass per kind of
 * change, each holding only the public fields of its own payload. Most list-style events pair
 * changed items with the ids or keys of removed ones, so one event can carry both updates and
 * deletions. Several constructors turn false flags or empty lists into null, so those fields are
 * either meaningful or absent. Two constructors turn a MediaCookieEventSetup into its event string
 * rather than storing the object.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.licence.GlobalLicenceExpiryState;
import com.albenex.pss.manager.logic.licence.GlobalLicenceRestartState;
import com.albenex.pss.manager.logic.tvm.DevAgentConnectionStatus;
import com.albenex.pss.manager.webserver.api.DeviceImageAttachmentUploadResult;
import com.albenex.pss.manager.webserver.api.DeviceImagesResource;
import com.albenex.pss.manager.webserver.api.MediaCookieEventSetup;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerAdto;
import com.albenex.pss.manager.webserver.api.dto.livestats.LiveStatsReportAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentNotificationAdto;
import com.albenex.pss.util.CollectionUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Has no fields of its own; the concrete subclass that is chosen decides which payload fields
 * exist.
 */
public abstract class FeedEventAdto {

    /**
     * An event with no payload at all.
     */
    public static class Empty extends FeedEventAdto { }

    /**
     * Wraps a single SiteConnectionStatusAdto under the cvmConnectionStatus field.
     */
    public static class CvmConnectionStatus extends FeedEventAdto {
        public SiteConnectionStatusAdto cvmConnectionStatus;

        public CvmConnectionStatus(SiteConnectionStatusAdto cvmConnectionStatus) {
            this.cvmConnectionStatus = cvmConnectionStatus;
        }
    }

    /**
     * The passed list reference is stored directly, so later changes to that list show up in the
     * event.
     */
    public static class TvmEvents extends FeedEventAdto {
        public List<TvmEventAdto> tvmEvents;

        public TvmEvents(List<TvmEventAdto> events) {
            tvmEvents = events;
        }
    }

    /**
     * Carries a batch of audit entries; there is no list of deleted ids here.
     */
    public static class AuditLogs extends FeedEventAdto {
        public List<AuditLogAdto> auditEntries;
        public AuditLogs(List<AuditLogAdto> auditEntries) {
            this.auditEntries = auditEntries;
        }
    }

    /**
     * An immutable snapshot of the camera and microphone choice for did: the available cameras and
     * mics plus the selected one of each.
     */
    public static class DeviceAvStreamSelection extends FeedEventAdto {
        public final String did;
        public final List<ExternalAgentDeviceCameraAdto> cameras;
        public final String selectedCamera;
        public final List<ExternalAgentDeviceMicrophoneAdto> mics;
        public final String selectedMic;

        public DeviceAvStreamSelection(String did, List<ExternalAgentDeviceCameraAdto> cameras, String selectedCamera,
                                       List<ExternalAgentDeviceMicrophoneAdto> mics, String selectedMic)
        {
            this.did = did;
            this.cameras = cameras;
            this.selectedCamera = selectedCamera;
            this.mics = mics;
            this.selectedMic = selectedMic;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DeviceAvStreamSelection that = (DeviceAvStreamSelection) o;
            return Objects.equals(did, that.did) && Objects.equals(cameras, that.cameras) && Objects.equals(selectedCamera, that.selectedCamera) && Objects.equals(mics, that.mics) && Objects.equals(selectedMic, that.selectedMic);
        }

        @Override
        public int hashCode() {
            return Objects.hash(did, cameras, selectedCamera, mics, selectedMic);
        }
    }

    /**
     * Carries the changed groups together with the Long ids of the groups that were removed.
     */
    public static class DeviceGroups extends FeedEventAdto {
        public List<DeviceGroupAdto> deviceGroups;
        public List<Long> removedIds;

        public DeviceGroups(List<DeviceGroupAdto> deviceGroups, List<Long> removedIds) {
            this.deviceGroups = deviceGroups;
            this.removedIds = removedIds;
        }
    }

    /**
     * A marker event; the flag starts as true and no constructor changes it.
     */
    public static class UsersUpdated extends FeedEventAdto {
        public boolean userListChanged = true;
    }

    /**
     * Wraps one thumbnail update in a single-element list, so the payload keeps its list-shaped
     * field.
     */
    public static class Thumbnail extends FeedEventAdto {
        public List<ThumbnailUpdateEventAdto> thumbnailUpdates;
        public String mediaCookieSetup;

        public Thumbnail(ThumbnailUpdateEventAdto thumbnailUpdate, MediaCookieEventSetup cookieSetup) {
            this.thumbnailUpdates = CollectionUtil.list(thumbnailUpdate);
            // cookieSetup must not be null, because its event string is read here; the string is
            // stored, not the setup object.
            this.mediaCookieSetup = cookieSetup.toEventString();
        }
    }

    /**
     * Wraps one live stats report.
     */
    public static class LiveStats extends FeedEventAdto {
        public LiveStatsReportAdto liveStats;

        public LiveStats(LiveStatsReportAdto liveStats) {
            this.liveStats = liveStats;
        }
    }

    /**
     * Carries one device in full, as opposed to the batch form in Devices.
     */
    public static class DetailedDevice extends FeedEventAdto {
        public DeviceAdto device;
        public DetailedDevice(DeviceAdto device) {
            this.device = device;
        }
    }

    /**
     * Changed devices are full DeviceAdto entries, while deletions are given as String keys.
     */
    public static class Devices extends FeedEventAdto {
        public List<DeviceAdto> deviceStatuses;
        public List<String> deletedDeviceStatuses;

        public Devices(List<DeviceAdto> deviceStatuses, List<String> deletedDeviceStatuses) {
            this.deviceStatuses = deviceStatuses;
            this.deletedDeviceStatuses = deletedDeviceStatuses;
        }
    }

    public static class AgentCommands extends FeedEventAdto {
        public List<ExternalAgentCommandAdto> agentCommands;

        /**
         * This no-argument form is available to subclasses and leaves agentCommands null.
         */
        protected AgentCommands() { }

        public AgentCommands(List<ExternalAgentCommandAdto> agentCommands) {
            this.agentCommands = agentCommands;
        }
    }

    public static class AgentNotifications extends FeedEventAdto {
        public List<ExternalAgentNotificationAdto> notifications;

        /**
         * This no-argument form is available to subclasses and leaves notifications null.
         */
        protected AgentNotifications() { }

        public AgentNotifications(List<ExternalAgentNotificationAdto> notifications) {
            this.notifications = notifications;
        }
    }

    /**
     * Sites that were removed are listed by Long id beside the changed sites.
     */
    public static class VdsSites extends FeedEventAdto {
        public List<VdsSiteAccountAdto> sites;
        public List<Long> deletedSites;

        public VdsSites(List<VdsSiteAccountAdto> sites, List<Long> deletedSites) {
            this.sites = sites;
            this.deletedSites = deletedSites;
        }
    }

    /**
     * Changed site exports and the Long ids of removed ones, both stored unchanged.
     */
    public static class SiteExports extends FeedEventAdto {
        public List<VdsSiteExportAdto> siteExports;
        public List<Long> deletedSiteExports;

        public SiteExports(List<VdsSiteExportAdto> siteExports, List<Long> deletedSiteExports) {
            this.siteExports = siteExports;
            this.deletedSiteExports = deletedSiteExports;
        }
    }

    /**
     * Changed scheduled reports plus the Long ids of deleted ones.
     */
    public static class ScheduledReports extends FeedEventAdto {
        public List<ScheduledReportAdto> scheduledReports;
        public List<Long> deletedScheduledReports;

        public ScheduledReports(List<ScheduledReportAdto> scheduledReports, List<Long> deletedScheduledReports) {
            this.scheduledReports = scheduledReports;
            this.deletedScheduledReports = deletedScheduledReports;
        }
    }

    public static class Videos extends FeedEventAdto {
        public List<VideoFileAdto> videoFiles;
        public List<Long> deletedVideoFiles;
        public Map<Long, VdsSiteExportAdto> siteFootageExports;
        public String mediaCookieSetup;
        public Boolean moreVideoFilesAvailable;
        public FileVerificationStateAdto verificationState;
        public TimestampVerificationStateAdto timestampVerificationState;

        /**
         * Unlike the list events that turn empty lists into null, this constructor stores every
         * argument unchanged. The one exception is cookieSetup, which must not be null because it
         * is converted to its event string.
         */
        public Videos(List<VideoFileAdto> videoFiles, Map<Long, VdsSiteExportAdto> siteFootageExports, List<Long> deletedVideoFiles, Boolean moreVideoFilesAvailable, FileVerificationStateAdto verificationState, MediaCookieEventSetup cookieSetup, TimestampVerificationStateAdto timestampVerificationState) {
            this.videoFiles = videoFiles;
            this.siteFootageExports = siteFootageExports;
            this.deletedVideoFiles = deletedVideoFiles;
            this.moreVideoFilesAvailable = moreVideoFilesAvailable;
            this.verificationState = verificationState;
            this.mediaCookieSetup = cookieSetup.toEventString();
            this.timestampVerificationState = timestampVerificationState;
        }
    }

    /**
     * A marker event whose flag starts as true and is never set otherwise by this class.
     */
    public static class VideoAvailable extends FeedEventAdto {
        public boolean available = true;
    }

    /**
     * Summarises server health and licence state; most of its values are derived from the
     * GlobalLicenceExpiryState passed in.
     */
    public static class ServerState extends FeedEventAdto {
        public boolean serverIsFrozen;
        public Boolean cvmConnectionOk;
        /**
         * licenceWarningNow describes the current licence and licenceWarningSoon an upcoming
         * problem; both are always set to a value, with NONE when nothing applies.
         */
        public LicenceWarning licenceWarningNow, licenceWarningSoon;
        /**
         * This is set only for the three expiry-warning states; otherwise it stays null.
         */
        public Date expiryDate;
        public GlobalLicenceRestartState licenceRestart;
        public boolean gridRestartRequired;
        // Breach flags are either true or null, never false
        public Boolean objectStorageBreach, centralManagerBreach, streamingBreach, clearanceExportBreach, deviceCountBreach, middlewareExportBreach;
        public String healthMessage;
        public int healthResult;
        public boolean oauth2ImplicitFlowInUse;

        public enum LicenceWarning {
            NONE, INVALID, EXPIRED, CVM_CONNECT
        }

        public ServerState(boolean serverIsFrozen, Boolean cvmConnectionOk, GlobalLicenceExpiryState gls, String healthMessage, int healthResult, boolean gridRestartRequired) {
            this.serverIsFrozen = serverIsFrozen;
            this.cvmConnectionOk = cvmConnectionOk;
            // Maps the three warning expiry states to a soon warning and copies pendingExpiryDate.
            // For example, PENDING_EXPIRY_WARN gives EXPIRED with that date, while any other state
            // gives NONE and leaves expiryDate null.
            switch(gls.expiryState) {
                case INVALIDITY_GRACE_PERIOD_WARN: licenceWarningSoon = LicenceWarning.INVALID; expiryDate = gls.pendingExpiryDate; break;
                case PENDING_EXPIRY_WARN: licenceWarningSoon = LicenceWarning.EXPIRED; expiryDate = gls.pendingExpiryDate; break;
                case CVM_VALIDITY_EXPIRY_WARN: licenceWarningSoon = LicenceWarning.CVM_CONNECT; expiryDate = gls.pendingExpiryDate; break;
                default: licenceWarningSoon = LicenceWarning.NONE; break;
            }
            // Invalid takes precedence over expired, so a licence flagged as both invalid and
            // expired reports INVALID.
            if (gls.invalidLicence) { licenceWarningNow = LicenceWarning.INVALID; }
            else if (gls.expiredLicence) { licenceWarningNow = LicenceWarning.EXPIRED; }
            else { licenceWarningNow = LicenceWarning.NONE; }
            licenceRestart = gls.restartState;
            this.gridRestartRequired = gridRestartRequired;
            // Each false breach flag becomes null, so only the breached areas carry a value.
            this.objectStorageBreach = trueOrNull(gls.objectStorageBreach);
            this.centralManagerBreach = trueOrNull(gls.centralManagerBreach);
            this.streamingBreach = trueOrNull(gls.streamingBreach);
            this.clearanceExportBreach = trueOrNull(gls.clearanceExportBreach);
            this.deviceCountBreach = trueOrNull(gls.deviceCountBreach);
            this.middlewareExportBreach = trueOrNull(gls.middlewareExportBreach);
            this.healthMessage = healthMessage;
            this.healthResult = healthResult;
        }

        /** As above, also telling whether the OAuth2 implicit flow is in use. */
        public ServerState(boolean serverIsFrozen, Boolean cvmConnectionOk, GlobalLicenceExpiryState gls, String healthMessage, int healthResult, boolean gridRestartRequired, boolean oauth2ImplicitFlowInUse) {
            this(serverIsFrozen, cvmConnectionOk, gls, healthMessage, healthResult, gridRestartRequired);
            this.oauth2ImplicitFlowInUse = oauth2ImplicitFlowInUse;
        }

        /**
         * Maps true to true and false to null; for example, trueOrNull(false) returns null.
         */
        private static Boolean trueOrNull(boolean b) { return b ? true : null; }
    }

    /**
     * Changed report jobs plus the Long ids of deleted reports, stored unchanged.
     */
    public static class Reports extends FeedEventAdto {
        public List<ReportJobAdto> reports;
        public List<Long> deletedReports;
        public Reports(List<ReportJobAdto> reports, List<Long> deletedReports) {
            this.reports = reports;
            this.deletedReports = deletedReports;
        }
    }

    /**
     * Removed dock controllers are given as String keys rather than Long ids.
     */
    public static class DockControllers extends FeedEventAdto {
        public List<DockControllerAdto> dockControllers;
        public List<String> deletedDockControllers;

        public DockControllers(List<DockControllerAdto> dockControllers, List<String> deletedDockControllers) {
            this.dockControllers = dockControllers;
            this.deletedDockControllers = deletedDockControllers;
        }
    }

    /**
     * Carries one dock controller together with a flag saying whether it was deleted.
     */
    public static class DetailedDockController extends FeedEventAdto {
        public DockControllerAdto dockController;
        public Boolean deleted; // true or null, never false

        public DetailedDockController(DockControllerAdto dockController, boolean deleted) {
            this.dockController = dockController;
            // False is mapped to null in the same way as the breach flags of ServerState.
            this.deleted = deleted ? true : null;
        }
    }

    /**
     * Carries one export in full.
     */
    public static class DetailedExport extends FeedEventAdto {
        public ExportAdto export;
        public DetailedExport(ExportAdto export) { this.export = export; }
    }

    public static class ExportList extends FeedEventAdto {
        public List<ExportAdto> exports;
        public List<Long> deletedExports;
        public Integer totalCount;

        public ExportList(List<ExportAdto> exports, List<Long> deletedExports, Integer totalCount) {
            // Both lists must not be null, because isEmpty is called on them. An empty list is
            // stored as null, so an event with no changes carries only totalCount.
            this.exports = exports.isEmpty() ? null : exports;
            this.deletedExports = deletedExports.isEmpty() ? null : deletedExports;
            this.totalCount = totalCount;
        }
    }

    /**
     * Carries one export recording in full.
     */
    public static class DetailedExportRecording extends FeedEventAdto {
        public ExportRecordingAdto exportRecording;
        public DetailedExportRecording(ExportRecordingAdto exportRecording) { this.exportRecording = exportRecording; }
    }

    public static class ExportRecordingList extends FeedEventAdto {
        public List<ExportRecordingAdto> exportRecordings;
        public List<Long> deletedExportRecordings;
        public Integer totalCount;

        public ExportRecordingList(List<ExportRecordingAdto> exportRecordings, List<Long> deletedExportRecordings, Integer totalCount) {
            // Follows the same rule as ExportList: both lists must not be null, and empty ones are
            // stored as null.
            this.exportRecordings = exportRecordings.isEmpty() ? null : exportRecordings;
            this.deletedExportRecordings = deletedExportRecordings.isEmpty() ? null : deletedExportRecordings;
            this.totalCount = totalCount;
        }
    }

    /**
     * The constructor argument is stored under the field name assetImport.
     */
    public static class DetailedImport extends FeedEventAdto {
        public ImportAdto assetImport;
        public DetailedImport(ImportAdto singleImport) { this.assetImport = singleImport; }
    }

    public static class ImportList extends FeedEventAdto {
        public List<ImportAdto> assetImports;
        public Integer totalCount;
        public List<Long> deletedImports;

        public ImportList(List<ImportAdto> assetImports, List<Long> deletedImports, Integer totalCount) {
            // Both lists must not be null; empty ones become null, leaving only totalCount when
            // nothing changed.
            this.assetImports = assetImports.isEmpty() ? null : assetImports;
            this.deletedImports = deletedImports.isEmpty() ? null : deletedImports;
            this.totalCount = totalCount;
        }
    }

    /**
     * A bare count held in a primitive int, so it is always present, even as zero.
     */
    public static class ReadyImportCount extends FeedEventAdto {
        public int readyImportCount;
        public ReadyImportCount(int readyImportCount) { this.readyImportCount = readyImportCount; }
    }

    /**
     * Wraps one user import status.
     */
    public static class UserImportExecutionStatus extends FeedEventAdto {
        public UserImportStatusAdto userImportStatus;
        public UserImportExecutionStatus(UserImportStatusAdto status) { this.userImportStatus = status; }
    }

    /**
     * Wraps one backup status.
     */
    public static class BackupStatus extends FeedEventAdto {
        public BackupStatusAdto backupStatus;
        public BackupStatus(BackupStatusAdto status) { this.backupStatus = status; }
    }

    /**
     * A primitive count that is always present, even when it is zero.
     */
    public static class AppWarningCount extends FeedEventAdto {
        public int appWarningCount;
        public AppWarningCount(int appWarningCount) { this.appWarningCount = appWarningCount; }
    }

    public static class AppWarnings extends FeedEventAdto {
        public List<AppWarningAdto> appWarnings;
        public List<Long> deletedAppWarnings;

        public AppWarnings(List<AppWarningAdto> appWarnings, List<Long> deletedAppWarnings) {
            // Empty lists become null and both arguments must not be null; unlike the export and
            // import lists, there is no totalCount here.
            this.appWarnings = appWarnings.isEmpty() ? null : appWarnings;
            this.deletedAppWarnings = deletedAppWarnings.isEmpty() ? null : deletedAppWarnings;
        }
    }

    /**
     * Wraps one notification status.
     */
    public static class NotificationStatus extends FeedEventAdto {
        public NotificationAdto notificationStatus;
        public NotificationStatus(NotificationAdto notificationStatus) { this.notificationStatus = notificationStatus; }
    }

    /**
     * Carries both the upload status and the upload result.
     */
    public static class DeviceImageUpload extends FeedEventAdto {
        public DeviceImagesResource.DeviceImageUploadStatus deviceImageUploadStatus;
        public DeviceImageAttachmentUploadResult deviceImageUploadResult;
        public DeviceImageUpload(DeviceImagesResource.DeviceImageUploadStatus deviceImageUploadStatus, DeviceImageAttachmentUploadResult deviceImageUploadResult) {
            this.deviceImageUploadStatus = deviceImageUploadStatus;
            this.deviceImageUploadResult = deviceImageUploadResult;
        }
    }

    /**
     * Carries one redaction project in full.
     */
    public static class DetailedRedactionProject extends FeedEventAdto {
        public RedactionProjectAdto redactionProject;
        public DetailedRedactionProject(RedactionProjectAdto redactionProject) { this.redactionProject = redactionProject; }
    }

    public static class RedactionProjects extends FeedEventAdto {
        /**
         * These lists are stored unchanged, so empty lists stay empty rather than becoming null,
         * unlike the export lists.
         */
        public List<RedactionProjectAdto> redactionProjects;
        public List<Long> deletedRedactionProjects;

        public RedactionProjects(List<RedactionProjectAdto> redactionProjects, List<Long> deletedRedactionProjects) {
            this.redactionProjects = redactionProjects;
            this.deletedRedactionProjects = deletedRedactionProjects;
        }
    }

    /**
     * Wraps one platform change report.
     */
    public static class PlatformChangeStatus extends FeedEventAdto {
        public PlatformChangeReportAdto platformChangeStatus;
        public PlatformChangeStatus(PlatformChangeReportAdto report) {
            platformChangeStatus = report;
        }
    }

    /**
     * Deleted walls are given as String keys rather than Long ids.
     */
    public static class TvmWalls extends FeedEventAdto {
        public List<TvmWallAdto> tvmWalls;
        public List<String> deletedTvmWalls;

        public TvmWalls(List<TvmWallAdto> walls, List<String> deletedWalls) {
            tvmWalls = walls;
            deletedTvmWalls = deletedWalls;
        }
    }

    /**
     * Carries one wall, the single-item form of TvmWalls.
     */
    public static class TvmWall extends FeedEventAdto {
        public TvmWallAdto tvmWall;
        public TvmWall(TvmWallAdto wall) {
            tvmWall = wall;
        }
    }

    /**
     * Carries the output states together with whether a shutdown was issued.
     */
    public static class IvrOutputs extends FeedEventAdto {
        public List<LocalOutputStateAdto> ivrOutputs;
        public boolean shutdownIssued;
        public IvrOutputs(List<LocalOutputStateAdto> outputs, boolean shutdownIssued) {
            this.ivrOutputs = outputs;
            this.shutdownIssued = shutdownIssued;
        }
    }

    /**
     * Wraps the view spec under the field name ivrAutoViewChange.
     */
    public static class IvrAutoViewChange extends FeedEventAdto {
        public IvrViewSpecAdto ivrAutoViewChange;
        public IvrAutoViewChange(IvrViewSpecAdto view) {
            ivrAutoViewChange = view;
        }
    }

    /**
     * A plain text status wrapped as an event.
     */
    public static class IvrStatus extends FeedEventAdto {
        public String ivrStatus;
        public IvrStatus(String text) {
            ivrStatus = text;
        }
    }

    /**
     * Changed recordings plus the Long ids of deleted ones, stored unchanged.
     */
    public static class IvrRecordings extends FeedEventAdto {
        public List<IvrRecordingAdto> ivrRecordings;
        public List<Long> deletedIvrRecordings;
        public IvrRecordings(List<IvrRecordingAdto> ivrRecordings, List<Long> deletedIvrRecordings) {
            this.ivrRecordings = ivrRecordings;
            this.deletedIvrRecordings = deletedIvrRecordings;
        }
    }

    /**
     * Wraps a DevAgentConnectionStatus as it stands.
     */
    public static class TvmStatus extends FeedEventAdto {
        public DevAgentConnectionStatus tvmStatus;
        public TvmStatus(DevAgentConnectionStatus status) {
            tvmStatus = status;
        }
    }
}
