/*
 * Declares the callback contracts through which server events reach interested code, each as a
 * small interface nested in one common marker type. Every nested interface extends
 * PssServerListener, so all of them can be held through that one reference type. Those that also
 * extend MiscListener form a second, coarser grouping. Most callbacks receive model objects or
 * controllers as they are; a few carry ids, counts or flags instead, and two also take a Runnable
 * from the caller.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.ivr.gpio.LocalGpioOutput;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionProgressStage;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultState;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.filestore.FileStorageBytes;
import com.albenex.pss.manager.logic.filestore.FileVerificationState;
import com.albenex.pss.manager.logic.filestore.TimestampVerificationState;
import com.albenex.pss.manager.logic.ivr.IvrRecordingController;
import com.albenex.pss.manager.logic.licence.GlobalLicenceExpiryState;
import com.albenex.pss.manager.logic.notification.NotificationType;
import com.albenex.pss.manager.logic.tvm.DevAgentConnectionStatus;
import com.albenex.pss.manager.logic.tvm.TvmEvent;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.logic.vds.BasestationController;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.DeviceGroup;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.msiportal.MsiPortalMetadataAdto;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.webserver.api.IvrChannelState;
import com.albenex.pss.manager.webserver.api.ServerStateSubscription;
import com.albenex.pss.manager.webserver.api.dto.BackupStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrInputStateAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrViewSpecAdto;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.manager.webserver.api.dto.UserImportStatusAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.Collection;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

/**
 * Marker with no methods; extending EventListener tags it with the standard java.util listener
 * interface.
 */
public interface PssServerListener extends EventListener {

    /**
     * An empty grouping interface. An interface that extends MiscListener is already a
     * PssServerListener, so naming both in an extends clause adds no new type.
     */
    public interface MiscListener extends PssServerListener {
    }

    public interface ErrorListener extends PssServerListener, MiscListener {
        /**
         * Pairs the Throwable with the Logic object it is reported against.
         */
        public void error(Logic logic, Throwable t);
    }

    public interface DeviceListener extends PssServerListener {
        public void deviceUpdated(DeviceController device);
    }
    
    public interface DevicesStreamingControlsListener extends PssServerListener {
        public void deviceStreamControlsUpdated(DeviceAvStreamController deviceAvStreamController);
    }

    public interface DownloadListener extends PssServerListener {
        public void videoDownloadCompleted(VideoFile videoFile);
    }

    /**
     * All three video callbacks sit in one interface, so an implementer must supply each of them
     * even if only deletions matter.
     */
    public interface VideoListener extends PssServerListener {
        public void videoFileUpdated(VideoFile videoFile);
        public void videoFileDeleted(VideoFile videoFile);
        /**
         * Unlike the other two callbacks, it also receives a PssVisit alongside the file.
         */
        public void videoFilePlaybackEnabled(VideoFile videoFile, PssVisit visit);
    }

    public interface VideoPropertiesListener extends PssServerListener {
        public void videoFilePropertiesUpdated(VideoFile videoFile);
    }

    public interface FileVerificationListener extends PssServerListener {
        /**
         * Identifies the file by its long id rather than by a VideoFile. File verification and
         * timestamp verification arrive as two separate state values.
         */
        public void verificationUpdated(long fileId, FileVerificationState result, TimestampVerificationState timestampVerificationState);
    }

    public interface ServiceStatusListener extends PssServerListener, MiscListener {
        public void serviceStatusUpdated(boolean serviceOk);
    }

    public interface GlobalLicenceExpiryStateListener extends PssServerListener, MiscListener {
        public void globalLicenceExpiryStateChanged(GlobalLicenceExpiryState state);
    }

    public interface SystemHealthCheckStateListener extends PssServerListener, MiscListener {
        /**
         * No arguments are passed, so an implementation must fetch any current state it needs on
         * its own.
         */
        public void systemHealthCheckStateChanged();
    }

    public interface DynamicLicenceStateListener extends PssServerListener, MiscListener {
        public void licensedFeaturesChanged();
    }

    public interface FilesystemUsageListener extends PssServerListener, MiscListener {
        /**
         * Keyed by Filesystem.FileSpaceCategory, so each entry pairs one category with its
         * FileStorageBytes.
         */
        public void filesystemBytesAltered(Map<Filesystem.FileSpaceCategory, FileStorageBytes> updates);
    }

    public interface ReportListener extends PssServerListener {
        public void reportJobAdded(ReportJob job);
        public void reportJobUpdated(ReportJob job);
        /**
         * progress is a boxed Integer, so implementations must check it for null before unboxing.
         * destination is a plain string.
         */
        public void reportJobProgress(ReportJob job, Integer progress, String destination);
        public void reportJobDeleted(ReportJob job);
        /**
         * Scheduled reports use callbacks separate from one-off ReportJob events, so an
         * implementation must handle both families.
         */
        public void scheduledReportJobAdded(ScheduledReport job);
        public void scheduledReportJobUpdated(ScheduledReport job);
        public void scheduledReportJobDeleted(ScheduledReport job);
    }

    public interface VdsSiteListener extends PssServerListener {
        /**
         * SESSION, EXPORT_COUNT and OTHER are distinct powers of two, so they can be ORed into the
         * int info argument of vdsSiteChanged. For example, SESSION | OTHER is 5, and (5 &
         * EXPORT_COUNT) is 0, so a test for EXPORT_COUNT fails.
         */
        public static final int SESSION = 1;
        public static final int EXPORT_COUNT = 2;
        public static final int OTHER = 4;

        public void vdsSiteExportUpdated(VdsSiteExport export);
        public void vdsSiteChanged(VdsSiteController site, int info);
    }

    public interface BasestationListener extends PssServerListener {
        public void basestationChanged(BasestationController site);
    }

    public interface DockControllerListener extends PssServerListener {
        public void dockControllerStatusChanged(final DockControllerController controller);
    }

    public interface DeviceGroupListener extends PssServerListener {
        void deviceGroupChanged(DeviceGroup group);

        /**
         * Deletion passes only the Long id, while a change passes the whole DeviceGroup.
         */
        void deviceGroupDeleted(Long groupId);
    }

    public interface PreprocessConfigChangeListener extends PssServerListener {
        /**
         * Receives a ConfigChangeInfo, the same type ConfigChangeListener gets, together with a
         * caller-supplied Runnable named afterProcess.
         */
        public void preprocessConfigurationChanged(ConfigChangeInfo configChangeInfo, Runnable afterProcess);
    }

    public interface ConfigChangeListener extends PssServerListener {
        /**
         * Implementations can read just the ConfigChangeInfo fields that concern them, or call
         * hasChanges or hasChangesForWorker for a summary.
         */
        public void configurationChanged(ConfigChangeInfo propertiesChangeInfo);
        //by default this listener is not deferred until after the other listeners
        default boolean invokeAfterOtherListeners() {
            return false;
        }
    }

    public interface LiveStatsListener extends PssServerListener, MiscListener {
        /**
         * Another argument-free signal; it carries no values, so implementations read live stats
         * themselves.
         */
        public void liveStatsUpdated();
    }

    public interface BackupStatusListener extends PssServerListener, MiscListener {
        public void backupStatusUpdated(BackupStatusAdto backupStatusAdto);
    }

    public interface UserImportToolListener extends PssServerListener, MiscListener {
        public void executionStatusUpdated(UserImportStatusAdto importUserConfigPayload);
    }

    public interface PlatformChangeStatusListener extends PssServerListener, MiscListener {
        public void platformChangeStatusUpdated(PlatformChangeReportAdto report);
    }

    public interface CryptoKeyStateChangeListener extends PssServerListener, MiscListener {
        /**
         * The default does nothing, so an implementer need only supply cryptoKeyResetting, which
         * is handed a Runnable named proceedToReset.
         */
        public default void cryptoKeyRecovered() {}
        public void cryptoKeyResetting(Runnable proceedToReset);
    }

    public interface ExportListener extends PssServerListener {

        public void exportJobAdded(ExportJob job);
        public void exportJobUpdated(ExportJob job);
        public void exportJobDeleted(ExportJob job);
        public void exportAnonymousAccessLinkUpdated(ExportJob exportJobAdto);
    }

    public interface ExportRecordingListener extends PssServerListener {
        public void exportRecordingUpdated(ExportRecording recording);
    }

    public interface ImportListener extends PssServerListener {
        /**
         * Import jobs follow the same added, updated and deleted trio as export jobs.
         */
        public void importJobAdded(ImportJob job);
        public void importJobUpdated(ImportJob job);
        public void importJobDeleted(ImportJob job);
    }

    public interface TvmWallListener extends PssServerListener {
        public void wallUpdated(TvmWall wall);
    }

    public interface TvmEventLogListener extends PssServerListener {
        public void tvmEventLogged(TvmEvent event);
    }

    public interface TvmConnectionStatusListener extends PssServerListener {
        public void connectionStatusUpdated(DevAgentConnectionStatus devAgentConnectionStatus);
    }

    public interface AuditEntryLoggedListener extends PssServerListener {
	    void auditEntriesLogged(List<AuditEntry> auditEntries);
    }

    public interface VideoNotificationCountListener extends PssServerListener, MiscListener {
        /**
         * Receives the new and old owner, the CC recipients added and removed, and the videoIsNew
         * flag, so counts can be adjusted for each user or group involved.
         */
        public void updateVideoNotificationCount(VideoFile video,
                                                    PssUserOrGroup newOwner, PssUserOrGroup oldOwner,
                                                    Collection<PssUserOrGroup> addedCcs, Collection<PssUserOrGroup> removedCcs,
                                                    boolean videoIsNew);

        /**
         * setAsDownloaded gives the direction of the change for one user or group on one video.
         */
        void updateDownloadedVideoNotificationCount(VideoFile videoFile, PssUserOrGroup user, boolean setAsDownloaded);
    }

    public interface IncidentNotificationCountListener extends PssServerListener, MiscListener {
        /**
         * Has the same shape as updateVideoNotificationCount, with an Incident in place of the
         * video and incidentIsNew in place of videoIsNew.
         */
        public void updateIncidentNotificationCount(Incident incident,
                                                    PssUserOrGroup newOwner, PssUserOrGroup oldOwner,
                                                    Collection<PssUserOrGroup> addedCcs, Collection<PssUserOrGroup> removedCcs,
                                                    boolean incidentIsNew);
    }

    public interface ExportNotificationCounterListener extends PssServerListener, MiscListener {
        /**
         * Per-export counterpart with a setAsUnread flag; the import listener below has the same
         * shape.
         */
        void updateExportNotificationCount(ExportJob exportJob, boolean setAsUnread);
    }

    public interface ImportNotificationCounterListener extends PssServerListener, MiscListener {
        void updateImportNotificationCount(ImportJob importJob, boolean setAsUnread);
    }

    public interface AppWarningNotificationCounterListener extends PssServerListener, MiscListener {
        void updateAppWarningNotificationCount();
    }

    public interface RedactionNotificationListener extends PssServerListener, MiscListener {
        void updateRedactionNotificationCount(RedactionProject redactionProject);
    }

    public interface NotificationListener extends PssServerListener, MiscListener {
        /**
         * Takes a user or group and a NotificationType, so one call targets one kind of
         * notification for one recipient.
         */
        void clearNotification(PssUserOrGroup user, NotificationType type);
    }

    public interface RedactionProjectListener extends PssServerListener, MiscListener {
        void updateRedactionProjectStatus(RedactionProject redactionProject);
    }

    public interface RedactionProjectProgressListener extends PssServerListener, MiscListener {
        /**
         * Progress comes as a plain int percentage together with a stage value.
         */
        void updateRedactionProjectProgress(RedactionProject redactionProject, CalipsaRedactionProgressStage calipsaRedactionProgressStage, int progressPercent);
    }

    public interface DeviceStreamingListener extends PssServerListener {
        /**
         * Start and stop arrive as separate callbacks, each with the DeviceController concerned.
         */
        void streamStarted(DeviceController device);

        void streamStopped(DeviceController device);
    }

    public interface DeviceEscalationListener extends PssServerListener {
        /**
         * Escalation uses the same start and stop pairing as streaming.
         */
        void escalationStarted(DeviceController device);

        void escalationStopped(DeviceController device);
    }

    public interface MsiPortalNotificationListener extends PssServerListener {
        void configurationUpdated(MsiPortalMetadataAdto msiPortalMetadataAdto);
    }

    public interface TranscriptJobUpdatedListener extends PssServerListener {
        void transcriptJobUpdated(TranscriptJob transcriptJob);
    }

    public interface SystemPowerStateListener extends PssServerListener, MiscListener {
        /**
         * Suspend and resume are separate callbacks, and neither takes arguments.
         */
        void systemSuspended();

        void systemResumed();
    }

    public interface StickyLoginListener extends PssServerListener, MiscListener {
        void stickyLoginUpdated(PssUserOrGroup user);
    }

    public interface CCVaultConnectedListener extends PssServerListener, MiscListener {
        void ccVaultConnected();
    }

    public interface IvrRecordingStateListener extends PssServerListener, MiscListener {
        void ivrRecordingStateChanged();
    }

    public interface IvrRecordingsListener extends PssServerListener, MiscListener {
        void ivrRecordingUpdated(IvrRecordingController controller);
    }

    public interface IvrOutputListener extends PssServerListener, MiscListener {
        /**
         * Receives a list named changedOutputs. ivrShutdownIssued is a separate argument-free
         * signal in the same interface.
         */
        void ivrOutputsChanged(List<LocalGpioOutput> changedOutputs);

        void ivrShutdownIssued();
    }

    public interface IvrAutoViewChangeListener extends PssServerListener, MiscListener {
        void ivrAutoViewChange(IvrViewSpecAdto view);
    }

    public interface IvrStatusTextListener extends PssServerListener, MiscListener {
        void ivrStatusTextChanged(String text);
    }

    public interface IvrWifiListener extends PssServerListener, MiscListener {
        /**
         * Both values are null when the wifi adapter is not connected.
         */
        void ivrWifiChanged(String ssid, Integer strength);
    }

    public interface IvrAtBaseListener extends PssServerListener, MiscListener {
        void ivrAtBaseChanged(boolean atBase);
    }

    public interface IvrChannelStateListener extends PssServerListener, MiscListener {
        /**
         * Channel states arrive as a whole list in one call rather than one item per call; input
         * states below work the same way.
         */
        void ivrChannelStateChanged(List<IvrChannelState> channelStates);
    }

    public interface IvrInputStateListener extends PssServerListener, MiscListener {
        void ivrInputStateChanged(List<IvrInputStateAdto> inputStates);
    }

    public interface CCVaultStateListener extends PssServerListener, MiscListener {
        void ccVaultStateUpdated(CCVaultState state);
    }

    public interface StateReloadListener extends PssServerListener, MiscListener {
        /**
         * The reason is a ServerStateSubscription.ServerStateReloadReason value, so
         * implementations can respond differently to each cause.
         */
        void stateReloadRequired(ServerStateSubscription.ServerStateReloadReason reason);
    }
}
