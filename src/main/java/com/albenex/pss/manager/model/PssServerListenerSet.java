/*
 * Routes server events to registered listeners without blocking the caller. addServerListener
 * files each listener into one CopyOnWriteArrayList per listener interface it implements. Listener
 * interfaces that have no list of their own extend MiscListener, and fire methods reach them
 * through the MiscListener list, filtered by class when the event fires. Each public fire method
 * wraps one listener callback in a lambda and passes it to a private fireEvent, which queues one
 * task per listener on the shared eventExecutor. The caller therefore returns before any listener
 * runs, and one listener that throws does not stop the others. A second fireEvent form adds a
 * callback that runs after every listener has signalled completion; configuration changes and
 * crypto key resets use it to finish a preprocessing stage before the next stage starts. flush
 * waits for work already queued, and shutdown stops the executor.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.PssServerListener.AppWarningNotificationCounterListener;
import com.albenex.pss.manager.clientserver.PssServerListener.AuditEntryLoggedListener;
import com.albenex.pss.manager.clientserver.PssServerListener.BackupStatusListener;
import com.albenex.pss.manager.clientserver.PssServerListener.BasestationListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ConfigChangeListener;
import com.albenex.pss.manager.clientserver.PssServerListener.CryptoKeyStateChangeListener;
import com.albenex.pss.manager.clientserver.PssServerListener.DeviceEscalationListener;
import com.albenex.pss.manager.clientserver.PssServerListener.DeviceGroupListener;
import com.albenex.pss.manager.clientserver.PssServerListener.DeviceListener;
import com.albenex.pss.manager.clientserver.PssServerListener.DeviceStreamingListener;
import com.albenex.pss.manager.clientserver.PssServerListener.DevicesStreamingControlsListener;
import com.albenex.pss.manager.clientserver.PssServerListener.DockControllerListener;
import com.albenex.pss.manager.clientserver.PssServerListener.DownloadListener;
import com.albenex.pss.manager.clientserver.PssServerListener.DynamicLicenceStateListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ErrorListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ExportListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ExportNotificationCounterListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ExportRecordingListener;
import com.albenex.pss.manager.clientserver.PssServerListener.FileVerificationListener;
import com.albenex.pss.manager.clientserver.PssServerListener.FilesystemUsageListener;
import com.albenex.pss.manager.clientserver.PssServerListener.GlobalLicenceExpiryStateListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ImportListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ImportNotificationCounterListener;
import com.albenex.pss.manager.clientserver.PssServerListener.IncidentNotificationCountListener;
import com.albenex.pss.manager.clientserver.PssServerListener.LiveStatsListener;
import com.albenex.pss.manager.clientserver.PssServerListener.MiscListener;
import com.albenex.pss.manager.clientserver.PssServerListener.MsiPortalNotificationListener;
import com.albenex.pss.manager.clientserver.PssServerListener.NotificationListener;
import com.albenex.pss.manager.clientserver.PssServerListener.PlatformChangeStatusListener;
import com.albenex.pss.manager.clientserver.PssServerListener.PreprocessConfigChangeListener;
import com.albenex.pss.manager.clientserver.PssServerListener.RedactionNotificationListener;
import com.albenex.pss.manager.clientserver.PssServerListener.RedactionProjectListener;
import com.albenex.pss.manager.clientserver.PssServerListener.RedactionProjectProgressListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ReportListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ServiceStatusListener;
import com.albenex.pss.manager.clientserver.PssServerListener.SystemHealthCheckStateListener;
import com.albenex.pss.manager.clientserver.PssServerListener.TranscriptJobUpdatedListener;
import com.albenex.pss.manager.clientserver.PssServerListener.TvmConnectionStatusListener;
import com.albenex.pss.manager.clientserver.PssServerListener.TvmEventLogListener;
import com.albenex.pss.manager.clientserver.PssServerListener.TvmWallListener;
import com.albenex.pss.manager.clientserver.PssServerListener.UserImportToolListener;
import com.albenex.pss.manager.clientserver.PssServerListener.VdsSiteListener;
import com.albenex.pss.manager.clientserver.PssServerListener.VideoListener;
import com.albenex.pss.manager.clientserver.PssServerListener.VideoNotificationCountListener;
import com.albenex.pss.manager.clientserver.PssServerListener.VideoPropertiesListener;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionProgressStage;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.filestore.FileStorageBytes;
import com.albenex.pss.manager.logic.filestore.FileVerificationState;
import com.albenex.pss.manager.logic.filestore.TimestampVerificationState;
import com.albenex.pss.manager.logic.licence.GlobalLicenceExpiryState;
import com.albenex.pss.manager.logic.notification.NotificationType;
import com.albenex.pss.manager.logic.tvm.DevAgentConnectionStatus;
import com.albenex.pss.manager.logic.tvm.TvmEvent;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.logic.vds.BasestationController;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.msiportal.MsiPortalMetadataAdto;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.webserver.api.dto.BackupStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.manager.webserver.api.dto.UserImportStatusAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.ivr.gpio.LocalGpioOutput;
import com.albenex.pss.manager.clientserver.PssServerListener.CCVaultConnectedListener;
import com.albenex.pss.manager.clientserver.PssServerListener.CCVaultStateListener;
import com.albenex.pss.manager.clientserver.PssServerListener.IvrAtBaseListener;
import com.albenex.pss.manager.clientserver.PssServerListener.IvrAutoViewChangeListener;
import com.albenex.pss.manager.clientserver.PssServerListener.IvrChannelStateListener;
import com.albenex.pss.manager.clientserver.PssServerListener.IvrInputStateListener;
import com.albenex.pss.manager.clientserver.PssServerListener.IvrOutputListener;
import com.albenex.pss.manager.clientserver.PssServerListener.IvrRecordingStateListener;
import com.albenex.pss.manager.clientserver.PssServerListener.IvrRecordingsListener;
import com.albenex.pss.manager.clientserver.PssServerListener.IvrStatusTextListener;
import com.albenex.pss.manager.clientserver.PssServerListener.IvrWifiListener;
import com.albenex.pss.manager.clientserver.PssServerListener.StateReloadListener;
import com.albenex.pss.manager.clientserver.PssServerListener.StickyLoginListener;
import com.albenex.pss.manager.clientserver.PssServerListener.SystemPowerStateListener;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultState;
import com.albenex.pss.manager.logic.ivr.IvrRecordingController;
import com.albenex.pss.manager.webserver.api.IvrChannelState;
import com.albenex.pss.manager.webserver.api.ServerStateSubscription;
import com.albenex.pss.manager.webserver.api.dto.IvrInputStateAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrViewSpecAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.hibernate.Hibernate;

/**
 * Holds no event state of its own. The only state shared between calls is the listener lists and
 * the executor, and the CopyOnWriteArrayList lists let registration run on any thread while events
 * are being fired.
 */
public class PssServerListenerSet {
    
    /**
     * Shared by every instance. It records executor rejections and any Throwable that a listener
     * callback throws, tagged with the event description.
     */
    private static final Log LOG = Log.makeLog();
    /**
     * Each list holds the listeners of one interface. Iterating a CopyOnWriteArrayList walks a
     * snapshot, so a listener added while an event is being queued misses that event. A listener
     * removed after its task was queued still receives the queued callback.
     */
    private final CopyOnWriteArrayList<ExportListener> exportListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DockControllerListener> dockControllerListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<BasestationListener> basestationListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ReportListener> reportListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DownloadListener> downloadListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<FileVerificationListener> verificationListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VdsSiteListener> vdsSiteListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<PreprocessConfigChangeListener> preprocessConfigChangeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ConfigChangeListener> configChangeListeners = new CopyOnWriteArrayList<>();
    /**
     * Catch-all list for every MiscListener. The Class-based fireEvent overloads pick their
     * targets out of it, so interfaces such as ErrorListener or LiveStatsListener need no field of
     * their own.
     */
    private final CopyOnWriteArrayList<MiscListener> miscListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ImportListener> importListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TvmWallListener> tvmWallListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TvmEventLogListener> tvmEventLogListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TvmConnectionStatusListener> tvmConnectionStatusListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AuditEntryLoggedListener> auditEntryLogListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DeviceStreamingListener> deviceStreamingListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoPropertiesListener> videoPropertiesListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ExportRecordingListener> exportRecordingListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DevicesStreamingControlsListener> deviceStreamingControlsListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DeviceEscalationListener> deviceEscalationListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DeviceGroupListener> deviceGroupListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<MsiPortalNotificationListener> msiPortalNotificationListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TranscriptJobUpdatedListener> transcriptJobUpdatedListeners = new CopyOnWriteArrayList<>();
    /**
     * Used only as the argument that fireError passes to ErrorListener.error.
     */
    private final Logic logic;
    /**
     * Runs every listener callback, plus the final countdown task of the completion-tracking
     * fireEvent. flush and the completion counting expect tasks to run in the order they were
     * queued.
     */
    private final ExecutorService eventExecutor;
    
    /**
     * Builds the executor through ThreadUtil.newSingleThreadScheduledExecutor, with the name
     * PssServerListenerSet and the other arguments as shown. With one thread, every listener task
     * runs in the order it was queued.
     */
    public PssServerListenerSet(Logic logic) {
        this(logic, ThreadUtil.newSingleThreadScheduledExecutor("PssServerListenerSet", 0L, true, false));
    }
    
    /**
     * Accepts any ExecutorService, for example a direct or test executor. The ordering that flush
     * and the completion counting depend on then holds only if that executor runs tasks in
     * submission order.
     */
    public PssServerListenerSet(Logic logic, ExecutorService eventExecutor) {
        LOG.info("Creating PssServerListenerList");
        this.logic = logic;
        this.eventExecutor = eventExecutor;
    }
    
    /**
     * Each check is independent, not else-if, so a listener that implements several interfaces
     * joins every matching list. It then gets each kind of event through the list for that kind. A
     * null listener fails every instanceof check and is ignored. Adding the same listener twice
     * stores it twice, because CopyOnWriteArrayList.add does not reject duplicates, and it is then
     * called twice per event.
     */
    public void addServerListener(PssServerListener listener) {
        if (listener instanceof MiscListener) miscListeners.add((MiscListener) listener);
        if (listener instanceof ExportListener) exportListeners.add((ExportListener) listener);
        if (listener instanceof DeviceListener) deviceListeners.add((DeviceListener) listener);
        if (listener instanceof ReportListener) reportListeners.add((ReportListener) listener);
        if (listener instanceof DockControllerListener) dockControllerListeners.add((DockControllerListener) listener);
        if (listener instanceof BasestationListener) basestationListeners.add((BasestationListener) listener);
        if (listener instanceof DownloadListener) downloadListeners.add((DownloadListener) listener);
        if (listener instanceof VideoListener) videoListeners.add((VideoListener) listener);
        if (listener instanceof VdsSiteListener) vdsSiteListeners.add((VdsSiteListener) listener);
        if (listener instanceof PreprocessConfigChangeListener) preprocessConfigChangeListeners.add((PreprocessConfigChangeListener) listener);
        if (listener instanceof ConfigChangeListener) configChangeListeners.add((ConfigChangeListener) listener);
        if (listener instanceof ImportListener) importListeners.add((ImportListener) listener);
        if (listener instanceof TvmWallListener) tvmWallListeners.add((TvmWallListener) listener);
        if (listener instanceof TvmEventLogListener) tvmEventLogListeners.add((TvmEventLogListener) listener);
        if (listener instanceof TvmConnectionStatusListener) tvmConnectionStatusListeners.add((TvmConnectionStatusListener) listener);
        if (listener instanceof FileVerificationListener) verificationListeners.add((FileVerificationListener) listener);
        if (listener instanceof AuditEntryLoggedListener) auditEntryLogListeners.add((AuditEntryLoggedListener) listener);
        if (listener instanceof DeviceStreamingListener) deviceStreamingListeners.add((DeviceStreamingListener) listener);
        if (listener instanceof VideoPropertiesListener) videoPropertiesListeners.add((VideoPropertiesListener) listener);
        if (listener instanceof ExportRecordingListener) exportRecordingListeners.add((ExportRecordingListener) listener);
        if (listener instanceof DevicesStreamingControlsListener) deviceStreamingControlsListeners.add((DevicesStreamingControlsListener) listener);
        // These checks use pattern-matching instanceof, which binds the cast variable. The result
        // is the same as the explicit casts above.
        if (listener instanceof DeviceEscalationListener typedListener) deviceEscalationListeners.add(typedListener);
        if (listener instanceof DeviceGroupListener typedListener) deviceGroupListeners.add(typedListener);
        if (listener instanceof MsiPortalNotificationListener typedListener) msiPortalNotificationListeners.add(typedListener);
        if (listener instanceof TranscriptJobUpdatedListener typedListener) transcriptJobUpdatedListeners.add(typedListener);
    }
    
    /**
     * Mirrors addServerListener check for check. CopyOnWriteArrayList.remove drops only the first
     * equal element, so a listener that was added twice needs two removals. Removing a listener
     * that is not registered does nothing.
     */
    public void removeServerListener(PssServerListener listener) {
        if (listener instanceof MiscListener) miscListeners.remove((MiscListener) listener);
        if (listener instanceof ExportListener) exportListeners.remove((ExportListener) listener);
        if (listener instanceof DeviceListener) deviceListeners.remove((DeviceListener) listener);
        if (listener instanceof ReportListener) reportListeners.remove((ReportListener) listener);
        if (listener instanceof DockControllerListener) dockControllerListeners.remove((DockControllerListener) listener);
        if (listener instanceof BasestationListener) basestationListeners.remove((BasestationListener) listener);
        if (listener instanceof DownloadListener) downloadListeners.remove((DownloadListener) listener);
        if (listener instanceof VideoListener) videoListeners.remove((VideoListener) listener);
        if (listener instanceof VdsSiteListener) vdsSiteListeners.remove((VdsSiteListener) listener);
        if (listener instanceof PreprocessConfigChangeListener) preprocessConfigChangeListeners.remove((PreprocessConfigChangeListener) listener);
        if (listener instanceof ConfigChangeListener) configChangeListeners.remove((ConfigChangeListener) listener);
        if (listener instanceof ImportListener) importListeners.remove((ImportListener) listener);
        if (listener instanceof TvmWallListener) tvmWallListeners.remove((TvmWallListener) listener);
        if (listener instanceof TvmEventLogListener) tvmEventLogListeners.remove((TvmEventLogListener) listener);
        if (listener instanceof TvmConnectionStatusListener) tvmConnectionStatusListeners.remove((TvmConnectionStatusListener) listener);
        if (listener instanceof FileVerificationListener) verificationListeners.remove((FileVerificationListener) listener);
        if (listener instanceof AuditEntryLoggedListener) auditEntryLogListeners.remove((AuditEntryLoggedListener) listener);
        if (listener instanceof DeviceStreamingListener) deviceStreamingListeners.remove((DeviceStreamingListener) listener);
        if (listener instanceof VideoPropertiesListener) videoPropertiesListeners.remove((VideoPropertiesListener) listener);
        if (listener instanceof ExportRecordingListener) exportRecordingListeners.remove((ExportRecordingListener) listener);
        if (listener instanceof DevicesStreamingControlsListener) deviceStreamingControlsListeners.remove((DevicesStreamingControlsListener) listener);
        if (listener instanceof DeviceEscalationListener typedListener) deviceEscalationListeners.remove(typedListener);
        if (listener instanceof DeviceGroupListener typedListener) deviceGroupListeners.remove(typedListener);
        if (listener instanceof MsiPortalNotificationListener typedListener) msiPortalNotificationListeners.remove(typedListener);
        if (listener instanceof TranscriptJobUpdatedListener typedListener) transcriptJobUpdatedListeners.remove(typedListener);
    }
    
    /**
     * Reaches only the MiscListener entries that are ErrorListener. Like every fire method here,
     * it returns once the tasks are queued, so the error is reported later on the executor thread.
     */
    public void fireError(Throwable t) {
        fireEvent(ErrorListener.class, "Error", l -> l.error(logic, t));
    }
    
    public void deviceUpdated(DeviceController controller) {
        // Passes the live controller, not a copy. Listeners read its state when their task runs,
        // which may be after further changes.
        fireEvent(deviceListeners, "deviceUpdated", l -> l.deviceUpdated(controller));
    }
    
    public void fireVideoFileUpdated(VideoFile videoFile) {
        // Checked only when assertions are enabled. Listeners read the operator later on the
        // executor thread, so the association must already be loaded before the hand-off.
        assert Hibernate.isInitialized(videoFile.getOperator());
        fireEvent(videoListeners, "videoFileUpdated", l -> l.videoFileUpdated(videoFile));
    }
    
    public void fireVideoFilePlaybackEnabled(VideoFile videoFile, PssVisit visit) {
        // Same loaded-operator precondition as fireVideoFileUpdated. The visit is passed through
        // so that listeners know which session enabled playback.
        assert Hibernate.isInitialized(videoFile.getOperator());
        fireEvent(videoListeners, "videoFilePlaybackEnabled", l -> l.videoFilePlaybackEnabled(videoFile, visit));
    }
    
    public void fireVideoFileDeleted(VideoFile videoFile) {
        // No initialisation check here, so listeners of a deleted file should not rely on lazy
        // associations being loaded.
        fireEvent(videoListeners, "videoFileDeleted", l -> l.videoFileDeleted(videoFile));
    }
    
    public void fireFileVerificationUpdated(long fileId,
            FileVerificationState state, TimestampVerificationState timestampVerificationState) {
        fireEvent(verificationListeners, "fileVerificationUpdated",
                l -> l.verificationUpdated(fileId, state, timestampVerificationState));
    }
    
    public void fireVideoDownloadCompleted(VideoFile downloadedVideoFile) {
        // Goes to DownloadListener, not VideoListener. Code that needs both events must register a
        // listener that implements both interfaces.
        fireEvent(downloadListeners, "videoDownloadCompleted",
                l -> l.videoDownloadCompleted(downloadedVideoFile));
    }
    
    public void fireExportJobAdded(ExportJob job) {
        // The add, update and delete events for export jobs all go to the same exportListeners
        // list in call order. With a single-thread executor, each listener sees them in that
        // order.
        fireEvent(exportListeners, "exportJobAdded", l -> l.exportJobAdded(job));
    }
    
    public void fireExportJobUpdated(ExportJob job) {
        fireEvent(exportListeners, "exportJobUpdated", l -> l.exportJobUpdated(job));
    }
    
    public void fireExportJobDeleted(ExportJob job) {
        fireEvent(exportListeners, "exportJobDeleted", l -> l.exportJobDeleted(job));
    }
    
    public void fireExportJobAnonymousAccessLinkUpdated(ExportJob job) {
        // The description here is shortened to exportJobAnonLinkUpdate. Descriptions appear only
        // in error log lines and do not affect delivery.
        fireEvent(exportListeners, "exportJobAnonLinkUpdate", l -> l.exportAnonymousAccessLinkUpdated(job));
    }
    
    public void fireExportRecordingUpdated(ExportRecording recording) {
        // Recordings inside an export have their own ExportRecordingListener list, separate from
        // the job-level ExportListener events above.
        fireEvent(exportRecordingListeners, "exportRecordingUpdated", l -> l.exportRecordingUpdated(recording));
    }
    
    public void fireScheduledReportJobAdded(ScheduledReport scheduledReport) {
        // The scheduled-report events share reportListeners with the ReportJob events further
        // down, so a ReportListener handles both kinds.
        fireEvent(reportListeners, "scheduledReportJobAdded",
                l -> l.scheduledReportJobAdded(scheduledReport));
    }
    
    public void fireScheduledReportJobUpdated(ScheduledReport scheduledReport) {
        fireEvent(reportListeners, "scheduledReportJobUpdated",
                l -> l.scheduledReportJobUpdated(scheduledReport));
    }
    
    public void fireScheduledReportJobDeleted(ScheduledReport scheduledReport) {
        fireEvent(reportListeners, "scheduledReportJobDeleted",
                l -> l.scheduledReportJobDeleted(scheduledReport));
    }
    
    public void fireVdsSiteExportUpdated(VdsSiteExport export) {
        fireEvent(vdsSiteListeners, "vdsSiteExportUpdated", l -> l.vdsSiteExportUpdated(export));
    }
    
    public void fireVdsSiteChanged(VdsSiteController site, int changedFlags) {
        // changedFlags is forwarded as an int without being read here. Decoding the flags is left
        // to the listeners.
        fireEvent(vdsSiteListeners, "vdsSiteChanged", l -> l.vdsSiteChanged(site, changedFlags));
    }
    
    public void fireDeviceGroupChanged(DeviceGroup deviceGroup) {
        fireEvent(deviceGroupListeners, "deviceGroupChanged", l -> l.deviceGroupChanged(deviceGroup));
    }
    
    public void fireDeviceGroupDeleted(Long deviceGroupId) {
        // Only the Long id is sent, because the group itself is gone. The value may be null, since
        // it is boxed.
        fireEvent(deviceGroupListeners, "deviceGroupDeleted", l -> l.deviceGroupDeleted(deviceGroupId));
    }
    
    public void fireServiceStatusUpdated(boolean serviceFrozen) {
        // Like the other Class-based fires below, it reaches a listener only if that listener
        // implements both MiscListener and ServiceStatusListener.
        fireEvent(ServiceStatusListener.class, "serviceStatusUpdated",
                l -> l.serviceStatusUpdated(serviceFrozen));
    }
    
    public void fireGlobalLicenceExpiryStateChanged(GlobalLicenceExpiryState state) {
        fireEvent(GlobalLicenceExpiryStateListener.class,
                "globalLicenceExpiryStateChanged",
                l -> l.globalLicenceExpiryStateChanged(state));
    }
    
    /**
     * Carries no payload. Listeners must query the current health-check state themselves when
     * their task runs.
     */
    public void fireSystemHealthCheckStateChanged() {
        fireEvent(SystemHealthCheckStateListener.class, "systemHealthCheckUpdated",
            l -> l.systemHealthCheckStateChanged());
    }
    
    public void fireDynamicLicenceStateChanged() {
        // The event name says licence state, but the callback invoked is licensedFeaturesChanged.
        fireEvent(DynamicLicenceStateListener.class,
                "dynamicLicenceStateChanged",
                l -> l.licensedFeaturesChanged());
    }
    
    public void fireFilesystemBytesAltered(Map<Filesystem.FileSpaceCategory, FileStorageBytes> storageData) {
        // The lambda parameter is typed explicitly here. The storage map is passed as given, so
        // listeners see any later changes to it.
        fireEvent(FilesystemUsageListener.class,
                "filesystemBytesAltered",
                (FilesystemUsageListener l) -> l.filesystemBytesAltered(storageData));
    }
    
    public void fireReportJobAdded(ReportJob job) {
        fireEvent(reportListeners, "reportJobAdded", l -> l.reportJobAdded(job));
    }
    
    public void fireReportJobUpdated(ReportJob updatedJob) {
        fireEvent(reportListeners, "reportJobUpdated", l -> l.reportJobUpdated(updatedJob));
    }
    
    public void fireReportJobProgress(ReportJob job, Integer percentComplete, String message) {
        // percentComplete is a boxed Integer and is forwarded unchecked, so listeners must accept
        // null as well as values from 0 to 100.
        fireEvent(reportListeners, "reportJobProgress", l -> l.reportJobProgress(job, percentComplete, message));
    }
    
    public void fireReportJobDeleted(ReportJob job) {
        fireEvent(reportListeners, "reportJobDeleted", l -> l.reportJobDeleted(job));
    }
    
    public void fireDockControllerStatusChanged(DockControllerController dockController) {
        fireEvent(dockControllerListeners, "dockControllerUpdated", l -> l.dockControllerStatusChanged(dockController));
    }
    
    public void fireBasestationStatusChanged(BasestationController bsController) {
        // The callback on BasestationListener is named basestationChanged, not
        // basestationStatusChanged.
        fireEvent(basestationListeners, "basestationStatusChanged", l -> l.basestationChanged(bsController));
    }
    
    public void fireConfigurationChanged(ConfigChangeInfo changes) {
        // Uses the non-blocking form: it returns at once and the two notification stages happen
        // later on the executor.
        fireConfigurationChanged(changes, false);
    }
    
    /**
     * Runs in two stages. PreprocessConfigChangeListener entries each get a done Runnable. Only
     * after all of them have called it does finishFireConfigurationChanged notify the
     * ConfigChangeListener entries. If waitForFiredEvent is true, the caller blocks until its own
     * ChangeInfo has reached the ConfigChangeListener stage.
     */
    public void fireConfigurationChanged(ConfigChangeInfo changes, boolean waitForFiredEvent) {
        // A ConfigChangeInfo without changes fires nothing in either mode, so a waiting caller
        // returns at once instead of blocking.
        if (changes.hasChanges()) {
            if (!waitForFiredEvent) {
                fireEvent(preprocessConfigChangeListeners, "configurationChange-preprocess",
                    (l, f) -> l.preprocessConfigurationChanged(changes, f),
                    () -> finishFireConfigurationChanged(changes));
            } else {
                // Released by the temporary listener below. It needs a count of one, because
                // exactly one matching configurationChanged call is expected.
                CountDownLatch latch = new CountDownLatch(1);
                // A one-shot ConfigChangeListener that tells the waiting caller when this change
                // has reached the ConfigChangeListener stage.
                ConfigChangeListener waitListener = new ConfigChangeListener() {
                    @Override
                    public void configurationChanged(ConfigChangeInfo changeInfo) {
                        // Compares by identity, so a different ConfigChangeInfo fired at the same
                        // time, even an equal one, does not release this waiter.
                        if (changeInfo == changes) {
                            // Unregisters itself before counting down, so it does not stay in
                            // configChangeListeners for later events.
                            removeServerListener(this);
                            latch.countDown();
                        }
                    }
                };
                try {
                    // Registered before the fire so that it is already in configChangeListeners
                    // when finishFireConfigurationChanged iterates the list. Registering after the
                    // fire could miss the event and leave the latch waiting.
                    addServerListener(waitListener);
                    fireEvent(preprocessConfigChangeListeners, "configurationChange-preprocess",
                        (l, f) -> l.preprocessConfigurationChanged(changes, f),
                        () -> finishFireConfigurationChanged(changes));
                    // Blocks until the waiter runs. Called from a task on a single-thread
                    // eventExecutor, this would wait for tasks that can never start. It also waits
                    // indefinitely if a preprocess listener never calls its done Runnable.
                    latch.await();
                } catch (InterruptedException e) {
                    // The interrupt status is restored and the temporary listener is removed.
                    removeServerListener(waitListener);
                    // The events already queued still run. Only the caller stops waiting.
                    Thread.currentThread().interrupt();
                    LOG.error(e, "Unexpected interruption waiting for fired event");
                }
            }
        }
    }
    
    /**
     * Runs on whichever thread made the last done call. It queues both passes in order: the first
     * notifies listeners that do not ask to go last, the second those whose
     * invokeAfterOtherListeners returns true. On a single-thread executor every first-pass
     * callback therefore finishes before any second-pass one starts.
     */
    private void finishFireConfigurationChanged(ConfigChangeInfo changes) {
        fireEvent(configChangeListeners, "configurationChange", l -> {
            if (!l.invokeAfterOtherListeners()) l.configurationChanged(changes);
        });
        // Iterates configChangeListeners a second time, so a listener registered between the two
        // passes may get only the second-pass call.
        fireEvent(configChangeListeners, "configurationChange-2nd-pass", l -> {
            if (l.invokeAfterOtherListeners()) l.configurationChanged(changes);
        });
    }
    
    public void fireLiveStatsUpdated() {
        // Goes only to MiscListener entries that implement LiveStatsListener. No data is sent, so
        // listeners fetch current stats themselves.
        fireEvent(LiveStatsListener.class, "liveStatsUpdated", l -> l.liveStatsUpdated());
    }
    
    public void firePlatformChangeStatusUpdated(PlatformChangeReportAdto report) {
        fireEvent(PlatformChangeStatusListener.class, "platformChangeStatusUpdated",
                l -> l.platformChangeStatusUpdated(report));
    }
    
    public void fireBackupStatusUpdated(BackupStatusAdto backupStatus) {
        // The DTO is passed through as given; the same object reaches every BackupStatusListener.
        fireEvent(BackupStatusListener.class, "backupStatusUpdated",
                l -> l.backupStatusUpdated(backupStatus));
    }
    
    public void fireUserImportStatusUpdated(UserImportStatusAdto status) {
        // Calls executionStatusUpdated on UserImportToolListener. The name differs from this
        // method's name.
        fireEvent(UserImportToolListener.class, "userImportStatusUpdated",
                l -> l.executionStatusUpdated(status));
    }
    
    public void fireImportJobAdded(ImportJob job) {
        // The import job events use importListeners in call order, the same way the export job
        // events use exportListeners.
        fireEvent(importListeners, "importJobAdded", l -> l.importJobAdded(job));
    }
    
    public void fireImportJobUpdated(ImportJob job) {
        fireEvent(importListeners, "importJobUpdated", l -> l.importJobUpdated(job));
    }
    
    public void fireImportJobDeleted(ImportJob job) {
        fireEvent(importListeners, "importJobDeleted", l -> l.importJobDeleted(job));
    }
    
    public void fireTvmWallUpdated(TvmWall wall) {
        fireEvent(tvmWallListeners, "tvmWallUpdated", l -> l.wallUpdated(wall));
    }
    
    public void fireTvmEventLogged(TvmEvent event) {
        // The description logged on failure is tvmEventAdded, while the callback is
        // tvmEventLogged.
        fireEvent(tvmEventLogListeners, "tvmEventAdded", l -> l.tvmEventLogged(event));
    }
    
    public void fireTvmConnectionStatusUpdated(DevAgentConnectionStatus status) {
        fireEvent(tvmConnectionStatusListeners, "tvmConnectionStatusUpdated",
                l -> l.connectionStatusUpdated(status));
    }
    
    public void fireCryptoKeyRecovered() {
        // A plain notification, unlike fireCryptoKeyAboutToReset: it has no completion callback.
        fireEvent(CryptoKeyStateChangeListener.class, "cryptoKey-recovered",
                l -> l.cryptoKeyRecovered());
    }
    
    /**
     * prepFinished runs once every CryptoKeyStateChangeListener has called the Runnable it was
     * given. With no such listeners it runs as soon as the final queued task executes, on the
     * executor thread, so the caller must not assume it runs on its own thread.
     */
    public void fireCryptoKeyAboutToReset(Runnable prepFinished) {
        fireEvent(CryptoKeyStateChangeListener.class, "cryptoKey-preprocess",
                (l, f) -> l.cryptoKeyResetting(f), prepFinished);
    }
    
    public void fireAuditEntriesLogged(List<AuditEntry> entries) {
        // The whole list is sent to each listener in a single call, not one call per entry.
        fireEvent(auditEntryLogListeners, "auditEntriesLogged",
                l -> l.auditEntriesLogged(entries));
    }
    
    public void fireUpdateVideoNotificationCount(VideoFile videoFile, PssUserOrGroup owner, PssUserOrGroup previousOwner,
            Collection<PssUserOrGroup> addShares, Collection<PssUserOrGroup> removeShares, boolean isDeleted) {
        fireEvent(VideoNotificationCountListener.class, "updateVideoNotificationCount",
                l -> l.updateVideoNotificationCount(videoFile, owner, previousOwner, addShares, removeShares, isDeleted));
    }
    
    public void fireUpdateDownloadedVideoNotificationCount(VideoFile videoFile, PssUserOrGroup owner, boolean isDeleted) {
        // Same listener interface as fireUpdateVideoNotificationCount, but a different callback
        // without share changes.
        fireEvent(VideoNotificationCountListener.class, "updateDownloadedVideoNotificationCount",
                l -> l.updateDownloadedVideoNotificationCount(videoFile, owner, isDeleted));
    }
    
    public void fireUpdateIncidentNotificationCount(Incident incident, PssUserOrGroup owner, PssUserOrGroup previousOwner,
            Collection<PssUserOrGroup> addShares, Collection<PssUserOrGroup> removeShares, boolean isDeleted) {
        fireEvent(IncidentNotificationCountListener.class, "updateIncidentNotificationCount",
                l -> l.updateIncidentNotificationCount(incident, owner, previousOwner, addShares, removeShares, isDeleted));
    }
    
    public void fireUpdateExportNotificationCount(ExportJob job, boolean isDeleted) {
        // isDeleted lets one callback handle both creation or update and removal of an export job.
        fireEvent(ExportNotificationCounterListener.class, "updateExportNotificationCount",
                l -> l.updateExportNotificationCount(job, isDeleted));
    }
    
    public void fireUpdateImportNotificationCount(ImportJob job, boolean isDeleted) {
        fireEvent(ImportNotificationCounterListener.class, "updateImportNotificationCount",
                l -> l.updateImportNotificationCount(job, isDeleted));
    }
    
    public void fireUpdateRedactionNotificationCount(RedactionProject job) {
        fireEvent(RedactionNotificationListener.class, "updateRedactionNotificationCount",
                l -> l.updateRedactionNotificationCount(job));
    }
    
    public void fireAppWarningNotificationCount() {
        // Uses a method reference. It is equivalent to a lambda that calls
        // updateAppWarningNotificationCount with no arguments.
        fireEvent(AppWarningNotificationCounterListener.class, "updateAppWarningNotificationCount",
                AppWarningNotificationCounterListener::updateAppWarningNotificationCount);
    }
    
    public void fireNotificationCleared(PssUserOrGroup user, NotificationType type) {
        // Both the user or group and the notification type are forwarded, so a listener can clear
        // one kind of notification for one recipient.
        fireEvent(NotificationListener.class, "notificationCleared",
                l -> l.clearNotification(user, type));
    }
    
    public void fireUpdateRedactionProjectStatus(RedactionProject redactionProject) {
        fireEvent(RedactionProjectListener.class, "redactionProjectStatusUpdated",
                l -> l.updateRedactionProjectStatus(redactionProject));
    }
    
    public void fireUpdateRedactionProjectProgress(RedactionProject redactionProject, CalipsaRedactionProgressStage stage, int progress) {
        // The stage and the int progress are forwarded unchecked. Their range is defined by
        // CalipsaRedactionProgressStage and its callers.
        fireEvent(RedactionProjectProgressListener.class, "redactionProjectProgressUpdated",
                l -> l.updateRedactionProjectProgress(redactionProject, stage, progress));
    }
    
    public void fireDeviceStreamStarted(DeviceController controller) {
        // Start and stop events share deviceStreamingListeners, so a single-thread executor
        // delivers them to each listener in the order they were fired.
        fireEvent(deviceStreamingListeners, "deviceStreamStarted", l -> l.streamStarted(controller));
    }
    
    public void fireDeviceStreamStopped(DeviceController controller) {
        fireEvent(deviceStreamingListeners, "deviceStreamStopped", l -> l.streamStopped(controller));
    }
    
    public void fireDeviceEscalationStarted(DeviceController controller) {
        fireEvent(deviceEscalationListeners, "deviceEscalationStarted", l -> l.escalationStarted(controller));
    }
    
    public void fireDeviceEscalationStopped(DeviceController controller) {
        fireEvent(deviceEscalationListeners, "deviceEscalationStopped", l -> l.escalationStopped(controller));
    }
    
    public void fireVideoFilePropertiesUpdated(VideoFile videoFile) {
        // Checks the device association, not the operator, because the properties listeners read
        // the device on the executor thread.
        assert Hibernate.isInitialized(videoFile.getDevice());
        fireEvent(videoPropertiesListeners, "videoFilePropertiesUpdated", l -> l.videoFilePropertiesUpdated(videoFile));
    }
    
    public void fireDeviceAvStreamingControlsChanged(DeviceAvStreamController deviceController) {
        // The device-level streaming controls go to DevicesStreamingControlsListener, not to the
        // stream start and stop listeners above.
        fireEvent(deviceStreamingControlsListeners, "deviceStreamControlsUpdated",
                l -> l.deviceStreamControlsUpdated(deviceController));
    }
    
    public void fireMsiPortalConfigurationUpdated(MsiPortalMetadataAdto portalMetadata) {
        fireEvent(msiPortalNotificationListeners, "msiPortalConfigurationUpdated",
                l -> l.configurationUpdated(portalMetadata));
    }
    
    public void fireTranscriptJobUpdated(TranscriptJob transcriptJob) {
        fireEvent(transcriptJobUpdatedListeners, "transcriptJobUpdated", l -> l.transcriptJobUpdated(transcriptJob));
    }
    
    public void fireSystemSuspended() {
        // Suspend and resume are queued like any other event. A listener may therefore run after
        // the system state has already moved on.
        fireEvent(SystemPowerStateListener.class, "systemSuspended", l -> l.systemSuspended());
    }
    
    public void fireSystemResumed() {
        fireEvent(SystemPowerStateListener.class, "systemResumed", l -> l.systemResumed());
    }
    
    public void fireStateReloadRequired(ServerStateSubscription.ServerStateReloadReason reason) {
        // The reason enum comes from ServerStateSubscription and is passed unchanged to every
        // StateReloadListener.
        fireEvent(StateReloadListener.class, "stateReloadRequired", l -> l.stateReloadRequired(reason));
    }
    
    public void fireStickyLoginUpdated(PssUserOrGroup user) {
        fireEvent(StickyLoginListener.class, "stickyLoginUpdated", l -> l.stickyLoginUpdated(user));
    }
    
    public void fireCCVaultConnected() {
        // Carries no state; the vault state itself is sent separately through
        // fireCCVaultStateUpdated.
        fireEvent(CCVaultConnectedListener.class, "ccVaultConnected", l -> l.ccVaultConnected());
    }
    
    public void fireCCVaultStateUpdated(CCVaultState state) {
        fireEvent(CCVaultStateListener.class, "ccVaultStateUpdated", l -> l.ccVaultStateUpdated(state));
    }
    
    public void fireIvrRecordingStateChanged() {
        fireEvent(IvrRecordingStateListener.class, "ivrRecordingStateChanged", l -> l.ivrRecordingStateChanged());
    }
    
    public void fireIvrRecordingUpdated(IvrRecordingController controller) {
        fireEvent(IvrRecordingsListener.class, "ivrRecordingUpdated", l -> l.ivrRecordingUpdated(controller));
    }
    
    public void fireIvrOutputsChanged(List<LocalGpioOutput> changedOutputs) {
        // Only the outputs that changed are passed, not the full set.
        fireEvent(IvrOutputListener.class, "ivrOutputsChanged", l -> l.ivrOutputsChanged(changedOutputs));
    }
    
    public void fireIvrShutdown() {
        // Reuses IvrOutputListener with a different callback, so any output listener also gets the
        // shutdown notice.
        fireEvent(IvrOutputListener.class, "ivrShutdown", l -> l.ivrShutdownIssued());
    }
    
    public void fireIvrAutoViewChange(IvrViewSpecAdto view) {
        fireEvent(IvrAutoViewChangeListener.class, "ivrAutoViewChange", l -> l.ivrAutoViewChange(view));
    }
    
    public void fireIvrStatusTextChanged(String text) {
        fireEvent(IvrStatusTextListener.class, "ivrStatusTextChanged", l -> l.ivrStatusTextChanged(text));
    }
    
    /**
     * ssid and strength are both null when the wifi adapter is not connected.
     */
    public void fireIvrWifiChanged(String ssid, Integer strength) {
        // Both values are boxed so that the not-connected case can be passed through as null.
        fireEvent(IvrWifiListener.class, "ivrWifiChanged", l -> l.ivrWifiChanged(ssid, strength));
    }
    
    public void fireIvrAtBaseChanged(boolean atBase) {
        fireEvent(IvrAtBaseListener.class, "ivrAtBaseChanged", l -> l.ivrAtBaseChanged(atBase));
    }
    
    public void fireIvrChannelStateChanged(List<IvrChannelState> channelStates) {
        // Both IVR state lists are forwarded as given. Listeners receive the full list in one
        // call.
        fireEvent(IvrChannelStateListener.class, "ivrChannelStateChanged", l -> l.ivrChannelStateChanged(channelStates));
    }
    
    public void fireIvrInputStateChanged(List<IvrInputStateAdto> inputStates) {
        fireEvent(IvrInputStateListener.class, "ivrInputStateChanged", l -> l.ivrInputStateChanged(inputStates));
    }
    
    /**
     * shutdownNow interrupts a running task and drops queued ones, so pending events and
     * completion callbacks may never run. Later fire calls are rejected, and fireEvent logs them
     * as Cannot fire event.
     */
    public void shutdown() {
        eventExecutor.shutdownNow();
    }
    
    /**
     * Queues one task per listener instead of calling listeners directly. Callers never run
     * listener code on their own thread, and a listener's slow or blocking call delays only the
     * tasks behind it.
     */
    private <T extends PssServerListener> void fireEvent(Iterable<T> listeners, String description,
            Consumer<T> fireFunc) {
        try {
            for (T listener : listeners) {
                eventExecutor.execute(() -> {
                    // Catches Throwable, Errors included, so one failing listener is logged and
                    // the executor thread goes on to the next task.
                    try {
                        fireFunc.accept(listener);
                    } catch (Throwable t) {
                        LOG.error(t, "Error firing event %s", description);
                    }
                });
            }
        } catch (RejectedExecutionException e) {
            // A rejection, for example after shutdown, ends the loop. Listeners earlier in the
            // snapshot stay queued and later ones are skipped. Only one line is logged per event.
            LOG.error("Cannot fire event %s", description);
        }
    }
    
    /**
     * Every Class-based fire goes through this overload. It passes miscListeners and the class to
     * CollectionUtil.ofType and queues a task for each element of the returned Iterable.
     */
    private <T extends MiscListener> void fireEvent(Class<T> cls, String description, Consumer<T> fireFunc) {
        fireEvent(CollectionUtil.ofType(miscListeners, cls), description, fireFunc);
    }
    
    private <T extends PssServerListener> void fireEvent(Iterable<T> listeners, String description,
            BiConsumer<T, Runnable> fireFunc, Runnable afterFired) {
        // Starts at 1 so afterFired runs only after every listener has signalled and the final queued task has run
        AtomicInteger listenersLeft = new AtomicInteger(1);
        // The increment happens inside each listener task. This is why the final task below must
        // run after those tasks, and why the counter's starting value of 1 matters.
        fireEvent(listeners, description, l -> {
            listenersLeft.incrementAndGet();
            // A guard for each listener, so that calling the done Runnable more than once counts
            // only once. Without it, a double call could bring the counter to zero while other
            // listeners are still working.
            AtomicBoolean b = new AtomicBoolean(false);
            // If fireFunc throws before its Runnable is called, the inner fireEvent logs the
            // error, but the counter is never decremented and afterFired never runs.
            fireFunc.accept(l, () -> {
                // Trace with two listeners that call done inside their task: the counter goes 1,
                // 2, 1, 2, 1, and the final task takes it to 0. If listener A defers its done
                // call, the sequence is 1, 2, 3, 2 (B done), 1 (final task), and afterFired runs
                // when A later takes it to 0, on A's thread.
                if (b.compareAndSet(false, true) && listenersLeft.decrementAndGet() == 0) {
                    afterFired.run();
                }
            });
        });
        // Queued after every listener task, so it releases the initial count only once all
        // increments have happened on an in-order executor. With no listeners, the counter drops
        // from 1 to 0 here and afterFired runs straight away.
        eventExecutor.execute(() -> {
            if (listenersLeft.decrementAndGet() == 0) {
                afterFired.run();
            }
        });
    }
    
    /**
     * The completion-tracking counterpart of the Class-based overload. Only the MiscListener
     * entries of the given class count toward the completion.
     */
    private <T extends MiscListener> void fireEvent(Class<T> cls, String description,
            BiConsumer<T, Runnable> fireFunc, Runnable afterFired) {
        fireEvent(CollectionUtil.ofType(miscListeners, cls), description, fireFunc, afterFired);
    }
    
    /**
     * Blocks until an empty task queued now has run. On an in-order executor this means every
     * earlier listener task has finished, although afterFired work that a listener deferred may
     * still be pending.
     */
    public void flush() {
        try {
            // Any failure is swallowed, including interruption, execution errors or rejection
            // after shutdown, and flush simply returns. The interrupt flag is not set again.
            eventExecutor.submit(() -> {}).get();
        } catch (Throwable t) {
            // ignore
        }
    }
}
