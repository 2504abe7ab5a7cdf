package com.albenex.pss.manager.model;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.manager.comms.CommsServer;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.PssDatabaseServer;
import com.albenex.pss.manager.logic.attachment.AttachmentUploadLogic;
import com.albenex.pss.manager.logic.auror.AurorLogic;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.logic.authentication.TwoFactorAuthenticationLogic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.authentication.UserRelationsLogic;
import com.albenex.pss.manager.logic.authentication.saml.SamlLogic;
import com.albenex.pss.manager.logic.backups.BackupsLogic;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.ccaware.CCAwareLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.clearance.ClearanceLogic;
import com.albenex.pss.manager.logic.copyImports.CopyImportsController;
import com.albenex.pss.manager.logic.crs.CRSLogic;
import com.albenex.pss.manager.logic.cryptshare.CryptshareLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.download.DownloadLogic;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.event.SystemEventLogic;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComLogic;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.export.RecordingExportLogic;
import com.albenex.pss.manager.logic.feed.FeedsLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.logic.imageanalysis.ImageAnalysisLogic;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.logic.iris.IrisLogic;
import com.albenex.pss.manager.logic.justizbox.JustizboxLogic;
import com.albenex.pss.manager.logic.msiportal.MsiPortalLogic;
import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.logic.pendoanalytics.PendoAnalyticsLogic;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.logic.rfid.UsbDeviceServer;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.streaming.StreamingLogic;
import com.albenex.pss.manager.logic.timezone.TimeZoneLogic;
import com.albenex.pss.manager.logic.transcription.TranscriptionsLogic;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.usb.UsbDrivers;
import com.albenex.pss.manager.logic.usbtransfer.UsbTransferLogic;
import com.albenex.pss.manager.logic.userImport.UserImportLogic;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationManagerLogic;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.logic.videoedgenvr.VideoEdgeNvrLogic;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.DeadlockMonitor;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.genetec.GenetecGateway;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SaferTimer;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Business logic. See {@link Logic} for description.
 */
public class LogicImpl implements Logic {
    private static final Log LOG = Log.makeLog();

    private LogicExecutor logicExecutor;

    // servers and related
    private PssDatabaseServer dbServer;
    private PssDatabase db;
    private Filesystem filesystem;
    private FileStorageLogic fileStorageLogic;
    private CopyImportsController copyImportsController;
    private UsbDeviceServer usbDeviceServer;
    private CommsServer commsServer;
    private UsbDrivers usbDrivers = new UsbDrivers(); // handles detecting new usb drivers

    private InitSettings initSettings;

    private DeletionThread deletionThread;

    private AppMonitor appMonitor;

    private ScheduledExecutorService longTaskExecutor; // primarily for longer tasks

    private DownloadManager downloadManager;

    // Core logic classes

    private Discovery discovery;
    /**
     * This set is built from this object at construction. Shutdown stops it last and clears the
     * field.
     */
    private PssServerListenerSet listeners = new PssServerListenerSet(this);
    /**
     * A daemon timer, so it does not keep the JVM alive on its own. Shutdown cancels it.
     */
    private Timer systemEventTimer = new SaferTimer("system-event-timer", true);

    /**
     * Encryption has no object field. This flag alone decides whether shutdownEncryption is
     * called.
     */
    private boolean encryptionInitialised;

    private VdsClient vdsClient;

    private WebServerController webServerController;
    private VdsLogic vdsLogic;
    /**
     * Passed to the grid at the start of shutdown and shown in the final status line. It is false
     * unless set before shutdown.
     */
    private boolean restarting = false;
    private DeviceLogic deviceLogic;
    private GridLogic gridLogic;
    private DockControllerLogic dockControllerLogic;
    private ExportLogic exportLogic;
    private IncidentLogic incidentLogic;
    private CRSLogic crsLogic;
    private RfidLogic rfidLogic;
    private OnvifLogic onvifLogic;
    private VideoEdgeNvrLogic videoEdgeNvrLogic;
    private StreamingLogic streamingLogic;
    private NotificationLogic notificationLogic;
    private TwoFactorAuthenticationLogic twoFactorAuthenticationLogic;
    private GenetecGateway genetecGateway;
    private RTSPServerController rtspServerController;
    private ClearanceLogic clearanceLogic;
    private CustomFieldsLogic customFieldsLogic;
    private ImportLogic importLogic;
    private TvmLogic tvmLogic;
    private CCVaultLogic ccVaultLogic;
    private UserAndGroupLogic userAndGroupLogic;
    private UserRelationsLogic userRelationsLogic;
    private OAuth2Logic oAuth2Logic;
    private SelfServiceLogic selfServiceLogic;
    private VdsAuthenticationManagerLogic authenticationManagerLogic;
    private UserImportLogic userImportLogic;
    private IrisLogic irisLogic;
    private RecordingExportLogic recordingExportLogic;
    private CCAwareLogic ccAwareLogic;
    private TimeZoneLogic timeZoneLogic;
    private CalipsaRedactionLogic calipsaRedactionLogic;
    private BackupsLogic backupsLogic;
    private UsbTransferLogic usbTransferLogic;
    private CryptshareLogic cryptshareLogic;
    private AurorLogic aurorLogic;
    private EvidenceComLogic evidenceComLogic;
    private CustomFieldValidationLogic customFieldValidationLogic;
    private JustizboxLogic justizboxLogic;
    private AttachmentUploadLogic attachmentUploadLogic;
    private PendoAnalyticsLogic pendoAnalyticsLogic;
    private MsiPortalLogic msiPortalLogic;
    private FeedsLogic feedsLogic;
    private DownloadLogic downloadLogic;
    private SystemEventLogic systemEventLogic;
    private TranscriptionsLogic transcriptionsLogic;
    private ImageAnalysisLogic imageAnalysisLogic;
    private SamlLogic samlLogic;

    private CodecManager codecManager;

    private Log.LogExceptionHandler outOfMemoryShutdownHandler;

    private DeadlockMonitor deadlockMonitor;

    // ---------- shutdown code -----------
    private void shutdownUnlocked() {
        // Stops every service in a fixed order. Each block runs only if its field is set and
        // clears the field afterwards, so services that never started are skipped and a repeated
        // call skips what is already stopped. No lock is taken here and no step catches
        // exceptions, so one failing shutdown ends the method and leaves every later field still
        // set. The out-of-memory handler is removed before any service stops; its field is not
        // cleared, so a second call deregisters the same handler again.
        if (outOfMemoryShutdownHandler != null)
            Log.deregisterExceptionHandler(outOfMemoryShutdownHandler);

        // The grid is told first, with the restarting flag, while every other service is still
        // running. Its field is left set here so that its real shutdown, further down after device
        // logic, still runs.
        if (gridLogic!=null) {
            gridLogic.shuttingDown(restarting);
        }

        if (backupsLogic != null) {
            LOG.info("quit: stopping backups logic");
            backupsLogic.shutdown();
            backupsLogic = null;
            LOG.info("quit: stopped backups logic");
        }

        // stop deletion thread
        if (deletionThread != null) {
            LOG.info("quit: stopping deletion thread");
            deletionThread.shutdown();
            deletionThread = null;
            LOG.info("quit: stopped deletion thread");
        }

        // stop logic executor
        if (logicExecutor != null) {
            LOG.info("quit: stopping logicExecutor");
            logicExecutor.shutdown();
            logicExecutor = null;
            LOG.info("quit: stopped logicExecutor");
        }

        // Comms stops before discovery and before device and grid logic, which are shut down
        // further down.
        if (commsServer != null) {
            LOG.info("quit: Stopping commsServer");
            commsServer.shutdown();
            commsServer = null;
            LOG.info("quit: stopped commsServer");
        }

        // Stop core services
        if (discovery != null) {
            LOG.info("quit: stopping discovery");
            discovery.shutDown(true);
            discovery = null;
            LOG.info("quit: stopped discovery");
        }

        if (imageAnalysisLogic != null) {
            LOG.info("quit: stopping image analysis logic");
            imageAnalysisLogic.shutdown();
            imageAnalysisLogic = null;
            LOG.info("quit: stopped image analysis logic");
        }

        if (calipsaRedactionLogic != null) {
            LOG.info("quit: stopping calipsa redaction logic");
            calipsaRedactionLogic.shutdown();
            calipsaRedactionLogic = null;
            LOG.info("quit: stopped calipsa redaction logic");
        }

		if (cryptshareLogic != null) {
			LOG.info("quit: stopping cryptshareLogic logic");
			cryptshareLogic.shutdown();
			cryptshareLogic = null;
			LOG.info("quit: stopped cryptshareLogic logic");
		}

        if (aurorLogic != null) {
            LOG.info("quit: stopping aurorLogic logic");
            aurorLogic.shutdown();
            aurorLogic = null;
            LOG.info("quit: stopped aurorLogic logic");
        }

        if (justizboxLogic != null) {
            LOG.info("quit: stopping justizboxLogic logic");
            justizboxLogic.shutdown();
            justizboxLogic = null;
            LOG.info("quit: stopped justizboxLogic logic");
        }

        if (evidenceComLogic != null) {
            LOG.info("quit: stopping evidenceComLogic logic");
            evidenceComLogic.shutdown();
            evidenceComLogic = null;
            LOG.info("quit: stopped evidenceComLogic logic");
        }

        if (msiPortalLogic != null) {
            LOG.info("quit: stopping msiPortalLogic logic");
            msiPortalLogic.shutdown();
            msiPortalLogic = null;
            LOG.info("quit: stopped msiPortalLogic logic");
        }

        if (pendoAnalyticsLogic != null) {
            LOG.info("quit: stopping pendoAnalyticsLogic logic");
            pendoAnalyticsLogic.shutdown();
            pendoAnalyticsLogic = null;
            LOG.info("quit: stopped pendoAnalyticsLogic logic");
        }

        if (customFieldValidationLogic != null) {
            LOG.info("quit: stopping custom field validation logic");
            customFieldValidationLogic.shutdown();
            customFieldValidationLogic = null;
            LOG.info("quit: stopped custom field validation logic");
        }

        if (ccVaultLogic != null) {
            LOG.info("quit: stopping ccvault logic");
            ccVaultLogic.shutdown();
            ccVaultLogic = null;
            LOG.info("quit: stopped ccvault logic");
        }

        // stop custom fields logic
        if (customFieldsLogic != null) {
            LOG.info("quit: stopping custom fields logic");
            customFieldsLogic.shutdown();
            customFieldsLogic = null;
            LOG.info("quit: stopped custom fields logic");
        }

        if (dockControllerLogic != null) {
            LOG.info("quit: terminating dock controller logic");
            dockControllerLogic.shutdown();
            dockControllerLogic = null;
            LOG.info("quit: terminated dock controller logic");
        }

        if(genetecGateway != null){
            genetecGateway.shutdown();
            genetecGateway = null;
            LOG.info("quit: stopped genetecGateway");
        }

        if (deviceLogic != null) {
            LOG.info("quit: terminating device logic");
            deviceLogic.shutdown();
            deviceLogic = null;
            LOG.info("quit: terminated device logic");
        }

        // The grid is stopped after device logic. It was already told about the shutdown at the
        // top of this method.
        if (gridLogic != null) {
            LOG.info("quit: terminating grid logic");
            gridLogic.shutdown();
            gridLogic = null;
            LOG.info("quit: terminated grid logic");
        }

        // stop RFID
        if (rfidLogic != null) {
            LOG.info("quit: stopping rfid logic");
            rfidLogic.shutdown();
            rfidLogic = null;
            LOG.info("quit: stopped rfid logic");
        }

        // Stop timers and time-based stuff
        if (systemEventTimer != null) {
            LOG.info("quit: stop systemEventTimer");
            systemEventTimer.cancel();
            systemEventTimer = null;
            LOG.info("quit: stoppped systemEventTimer");
        }

        // stop VDS
        if (vdsClient != null) {
            LOG.info("quit: stopping vdsClient");
            vdsClient.shutdown();
            vdsClient = null;
            LOG.info("quit: stopped vdsClient");
        }

        if (rtspServerController != null) {
            LOG.info("quit: stopping rtspServer");
            rtspServerController.shutdown();
            rtspServerController = null;
            LOG.info("quit: stopped rtspServer");
        }

        if (onvifLogic != null) {
            LOG.info("Quit: stopping onvif");
            onvifLogic.shutdown();
            onvifLogic = null;
            LOG.info("Quit: stopped onvif");
        }

        if (vdsLogic != null) {
            LOG.info("quit: stop vdsLogic");
            vdsLogic.shutdown();
            vdsLogic = null;
            LOG.info("quit: stopped vdsLogic");
        }

        if (webServerController != null) {
            LOG.info("quit: stopping webServerController");
            webServerController.shutdown();
            webServerController = null;
            LOG.info("quit: stopped webServerController");
        }

        if (feedsLogic != null) {
            LOG.info("quit: stop feedsLogic");
            feedsLogic.shutdown();
            feedsLogic = null;
            LOG.info("quit: stopped feedsLogic");
        }

        // stop authentication logic
        if (authenticationManagerLogic != null) {
            LOG.info("quit: stopping authenticationManagerLogic");
            authenticationManagerLogic.shutdown();
            authenticationManagerLogic = null;
            LOG.info("quit: stopped authenticationManagerLogic");
        }

        // Stop encryption
        if (encryptionInitialised) {
            LOG.info("quit: stopping encryption");
            shutdownEncryption();
            LOG.info("quit: stopped encryption");
        }

        // stop copy imports
        if (copyImportsController != null) {
            LOG.info("quit: stopping copy imports controller");
            copyImportsController.shutdown();
            copyImportsController = null;
            LOG.info("quit: stopped copy imports controller");
        }

        // stop incident logic
        if (incidentLogic != null) {
            LOG.info("quit: stopping incident logic");
            incidentLogic.shutdown();
            incidentLogic = null;
            LOG.info("quit: stopped incident logic");
        }

        // stop export logic
        if (exportLogic != null) {
            LOG.info("quit: stopping export logic");
            exportLogic.shutdown();
            exportLogic = null;
            LOG.info("quit: stopped export logic");
        }

        if (tvmLogic != null) {
            LOG.info("quit: stopping TVM logic");
            tvmLogic.shutdown();
            tvmLogic = null;
            LOG.info("quit: stopped TVM logic");
        }

        if (streamingLogic != null) {
            LOG.info("quit: stopping streaming logic");
            streamingLogic.shutdown();
            streamingLogic = null;
            LOG.info("quit: stopped streaming logic");
        }

        if (notificationLogic != null) {
            LOG.info("quit: stopping notification logic");
            notificationLogic.shutdown();
            notificationLogic = null;
            LOG.info("quit: stopped notification logic");
        }

        if (twoFactorAuthenticationLogic != null) {
            LOG.info("quit: stopping two factor authentication logic");
            twoFactorAuthenticationLogic.shutdown();
            twoFactorAuthenticationLogic = null;
            LOG.info("quit: stopped two factor authentication logic");
        }

        if (clearanceLogic != null) {
            LOG.info("quit: stopping clearanceLogic");
            clearanceLogic.shutdown();
            clearanceLogic = null;
            LOG.info("quit: stopped clearanceLogic");
        }

        if (importLogic != null) {
            LOG.info("quit: stopping importLogic");
            importLogic.shutdown();
            importLogic = null;
            LOG.info("quit: stopped importLogic");
        }

        if (crsLogic != null) {
            LOG.info("quit: stopping crsLogic");
            crsLogic.shutdown();
            crsLogic = null;
            LOG.info("quit: stopped crsLogic");
        }

        if (videoEdgeNvrLogic != null) {
            LOG.info("quit: stopping videoEdgeNvrLogic");
            videoEdgeNvrLogic.shutdown();
            videoEdgeNvrLogic = null;
            LOG.info("quit: stopped videoEdgeNvrLogic");
        }

        // stop iris logic
        if (irisLogic != null) {
            LOG.info("quit: stopping irisLogic");
            irisLogic.shutdown();
            irisLogic = null;
            LOG.info("quit: stopped irisLogic");
        }

        // stop self-service logic
        if (selfServiceLogic != null) {
            LOG.info("quit: Stopping selfServiceLogic");
            selfServiceLogic.shutdown();
            selfServiceLogic = null;
            LOG.info("quit: stopped selfServiceLogic");
        }

        if (userImportLogic != null) {
            LOG.info("quit: Stopping userImportLogic");
            userImportLogic.shutdown();
            userImportLogic = null;
            LOG.info("quit: stopped userImportLogic");
        }

        if (recordingExportLogic != null) {
            LOG.info("quit: Stopping recordingExportLogic");
            recordingExportLogic.shutdown();
            recordingExportLogic = null;
            LOG.info("quit: stopped recordingExportLogic");
        }

        if (attachmentUploadLogic != null) {
            LOG.info("quit: Stopping attachmentUploadLogic");
            attachmentUploadLogic.shutdown();
            attachmentUploadLogic = null;
            LOG.info("quit: stopped attachmentUploadLogic");
        }

        if (downloadLogic != null) {
            LOG.info("quit: Stopping download logic");
            downloadLogic.shutdown();
            downloadLogic = null;
            LOG.info("quit: stopped download logic");
        }

        // stop system events logic
        if (systemEventLogic != null) {
            LOG.info("quit: Stopping system events logic");
            systemEventLogic.shutdown();
            systemEventLogic = null;
            LOG.info("quit: stopped system events logic");
        }

        if (transcriptionsLogic != null) {
            LOG.info("quit: Stopping transcriptions logic");
            transcriptionsLogic.shutdown();
            transcriptionsLogic = null;
            LOG.info("quit: stopped transcriptions logic");
        }

        if (ccAwareLogic != null) {
            LOG.info("quit: stopping ccaware logic");
            ccAwareLogic.shutdown(true);
            ccAwareLogic = null;
            LOG.info("quit: stopped ccaware logic");
        }

        // USB transfer logic
        if (usbTransferLogic != null) {
            LOG.info("quit: stopping ecms logic");
            usbTransferLogic.shutdown();
            usbTransferLogic = null;
            LOG.info("quit: stopped ecms logic");
        }

        // end of shutdown for main logic classes

        LOG.info("quit: Interrupting RMI Reaper");
        // Threads are matched by the name "RMI Reaper". This has no guard and runs on every call.
        ThreadUtil.interruptThreads("RMI Reaper");

        if (downloadManager != null) {
            LOG.info("quit: stopping downloadManager");
            downloadManager.shutdown();
            downloadManager = null;
            LOG.info("quit: stopped downloadManager");
        }

        if (userRelationsLogic != null) {
            LOG.info("quit: stopping userRelationsLogic");
            userRelationsLogic.shutdown();
            userRelationsLogic = null;
            LOG.info("quit: stopped userRelationsLogic");
        }

        if (userAndGroupLogic != null) {
            LOG.info("quit: stopping userAndGroupLogic");
            userAndGroupLogic.shutdown();
            userAndGroupLogic = null;
            LOG.info("quit: stopped userAndGroupLogic");
        }

        if (oAuth2Logic != null) {
            LOG.info("quit: stopping oAuth2Logic");
            oAuth2Logic.shutdown();
            oAuth2Logic = null;
            LOG.info("quit: stopped oAuth2Logic");
        }

        if (samlLogic != null) {
            LOG.info("quit: stopping samlLogic");
            samlLogic.shutdown();
            samlLogic = null;
            LOG.info("quit: stopped samlLogic");
        }

        if (appMonitor != null) {
            LOG.info("quit: Shutting down AppMonitor");
            appMonitor.shutdown();
            appMonitor = null;
            LOG.info("quit: Stopped AppMonitor");
        }

        // Stop usb stuff
        if (usbDrivers != null) {
            LOG.info("quit: Stopping usbDrivers");
            usbDrivers.shutdown();
            usbDrivers = null;
            LOG.info("quit: stopped usbDrivers");
        }

        if (usbDeviceServer != null) {
            LOG.info("quit: Stopping usbDeviceServer");
            usbDeviceServer.shutdown();
            usbDeviceServer = null;
            LOG.info("quit: stopped usbDeviceServer");
        }

        // Stop executor stuff
        if (longTaskExecutor != null) {
            LOG.info("quit: stopping longTaskExecutor");
            // shutdownNow interrupts running tasks and returns the queued ones unstarted. That
            // list is discarded here, so those tasks never run.
            longTaskExecutor.shutdownNow();
            longTaskExecutor = null;
            LOG.info("quit: stopped longTaskExecutor");
        }

        // kill codec stuff
        if (codecManager != null) {
            LOG.info("quit: Stopping codecManager");
            codecManager.close();
            codecManager = null;
            LOG.info("quit: stopped codecManager");
        }

        if(timeZoneLogic != null){
            LOG.info("quit: Stopping timezoneLogic");
            timeZoneLogic.shutdown();
            timeZoneLogic =null;
            LOG.info("quit: stopped timezoneLogic");
        }

        // Stop DB stuff
        if (db != null) {
            LOG.info("quit: Stopping DB");
            // This runs while the DB is still open, so it must stay before db.shutdown(). It is
            // skipped on WORKER grid nodes. initSettings is read only when db is set, and it must
            // be non-null then or this throws.
            if (initSettings.getGridNodeType() != GridNodeType.WORKER)
                recordServiceUp();

            db.shutdown();
            db = null;
            LOG.info("quit: stopped DB");
        }

        // Under JUnit the DB server is left running and its field keeps its value, so a later call
        // in the same JVM skips it again.
        if (dbServer != null && !OsUtil.RUNNING_IN_JUNIT) {
            LOG.info("quit: Stopping DB Server");
            dbServer.stopServer();
            dbServer = null;
            LOG.info("quit: Stopped DB server");
        }

        if (fileStorageLogic != null) {
            LOG.info("quit: Stopping fileStorage");
            fileStorageLogic.shutdown();
            fileStorageLogic = null;
            LOG.info("quit: Shut down fileStorage");
        }

        if (filesystem != null) {
            LOG.info("quit: Stopping filesystem");
            filesystem.shutdown();
            filesystem = null;
            LOG.info("quit: Shut down filesystem");
        }

        if (deadlockMonitor != null) {
            LOG.info("quit: Stopping deadlock monitor");
            deadlockMonitor.shutdown();
            deadlockMonitor = null;
            LOG.info("quit: Shut down deadlock monitor");
        }

        // HttpUtil and the SVC_STOP hook script run on every call, even when nothing above was
        // running.
        HttpUtil.shutdown();

        // The hook runs after the DB, file storage and filesystem are down, but before the
        // listener set is stopped.
        OsUtil.runHookScript(OsUtil.Hook.SVC_STOP, null);

        // The listener set goes last, so it is still in place while every other service shuts
        // down. Its field is cleared, so the set made at construction is not used again after
        // this.
        if (listeners != null) {
            LOG.info("quit: Stopping PssServerListenerSet");
            listeners.shutdown();
            listeners = null;
        }

        // The restarting flag drives both the grid notice at the top and this suffix, e.g.
        // "Shutdown complete (restarting)".
        writePlatformStatus("Shutdown complete" + (restarting ? " (restarting)" : ""));
        LOG.info("Quit: Logic shutdown complete (restarting=%s)", restarting);
    }

}
