package com.albenex.pss.manager.model;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.logic.copyImports.CopyImportsController;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.feed.FeedsLogic;
import com.albenex.pss.manager.logic.filestore.TempFileAccessLogic;
import com.albenex.pss.manager.logic.fips.FIPSProxyLogic;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.logic.platform.PlatformLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.themeResource.ThemeResourceLogic;
import com.albenex.pss.manager.logic.usb.UsbDrivers;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationManagerLogic;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsIncidentLogic;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.vds.VdsException;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.WebserverException;
import com.albenex.pss.manager.webserver.api.feed.SubscriptionExecutorFactory;
import com.albenex.pss.mediaserver.PlayQualityCodecMapping;
import com.albenex.pss.service.PssServiceException;
import com.albenex.pss.spring.ApplicationContextHolder;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.SaferTimer;
import com.albenex.pss.util.WeakHashSet;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import org.hibernate.exception.ConstraintViolationException;

public class LogicImpl implements Logic {
    private static final Log LOG = Log.makeLog();
    private Logic proxy;

    private PssDatabase db;
    private Filesystem filesystem;

    private boolean shuttingDown;

    private CopyImportsController copyImportsController;
    private UsbDrivers usbDrivers = new UsbDrivers();
    private InitSettings initSettings;

    private PssServerListenerSet listeners = new PssServerListenerSet(this);

    private Timer systemEventTimer = new SaferTimer("system-event-timer", true);

    private VdsClient vdsClient;
    private WebServerController webServerController;
    private VdsLogic vdsLogic;
    private VdsIncidentLogic vdsIncidentLogic;
    private PlatformLogic platformLogic;
    private DeviceLogic deviceLogic;
    private GridLogic gridLogic;
    private ExportLogic exportLogic;
    private IncidentLogic incidentLogic;
    private ThemeResourceLogic themeResourceLogic;
    private LiveStatsTracker liveStatTracker;
    private RTSPServerController rtspServerController;
    private Date lastShutdownTime;

    private ImportLogic importLogic;
    private VdsAuthenticationManagerLogic authenticationManagerLogic;
    private SettingsLogic settingsLogic;
    private FIPSProxyLogic fipsProxyLogic;
    private TempFileAccessLogic tempFileAccessLogic;
    private FeedsLogic feedsLogic;

    private Set<PssServerSessionImpl> clientSessions = new WeakHashSet<PssServerSessionImpl>();

    /**
     * gridLogic, settingsLogic, filesystem and initSettings must be set before this runs, or the
     * first use throws and is wrapped as a VdsException.
     */
    private void initialiseVds() throws WebserverException, VdsException {
        try {
            vdsLogic = new VdsLogic(proxy, listeners, lastShutdownTime);
            vdsLogic.start();

            platformLogic = new PlatformLogic(this, listeners);

            vdsIncidentLogic = new VdsIncidentLogic(this, listeners);

            themeResourceLogic = new ThemeResourceLogic(this, listeners);
            themeResourceLogic.initialise(filesystem.getThemeResourcesDir());

            // A grid worker takes codec overrides from its worker config and ignores the local
            // init settings.
            PlayQualityCodecMapping.addOverrides(
                    gridLogic.isWorker() ? gridLogic.getWorkerConfig().codecOverrides : initSettings.getCodecOverrides());

            authenticationManagerLogic = VdsAuthenticationManagerLogic.create(proxy, listeners);
            // Realm settings must be initialised before they are fixed and before
            // multi-certificate entries are added.
            authenticationManagerLogic.initialise(initSettings, settingsLogic.getSettings().getRealmsSettings().realmsSettings);
            authenticationManagerLogic.fixRealmsSettingsConfiguration();
            authenticationManagerLogic.addMultiCertificateInRealms();

            // Connect ahead of time when this node is the database core and Windows authentication is configured
            if (gridLogic.isDbCore() && authenticationManagerLogic.hasAuthRealm(RealmSettings.RealmAuthType.WINDOWS_AUTH, false)) {
                authenticationManagerLogic.preConnect();
            }

            feedsLogic = new FeedsLogic(proxy, new SubscriptionExecutorFactory(initSettings.getAuditLogSubscriptionMaximumConcurrent()));

            vdsClient = new VdsClient();

            webServerController = new WebServerController(systemEventTimer, initSettings);
            webServerController.initialiseWebserver();
        } catch (WebserverException wx) {
            throw wx;
        } catch (Throwable t) {
            throw new VdsException("Error initialising VDS", t);
        }

        // This is reached only when every step above succeeded, so the USB drivers never see a
        // half-built web server.
        usbDrivers.setVdsServer(webServerController);
    }

    private void initialiseRtspServer() throws WebserverException {
        rtspServerController = new RTSPServerController(proxy);

        rtspServerController.initialise();
    }

    @Override
    public String getSchemaFingerprint() {
        return db.hibernateContext.getSchemaFingerprint();
    }

    private void initialiseExports() {
        // Export logic is started before the copy-imports controller is created.
        exportLogic.start();
        copyImportsController = new CopyImportsController(proxy);
        copyImportsController.start();
    }

    private void initialiseIncidents() {
        incidentLogic.start();
    }

    private void initialiseImports() {
        importLogic.start();
    }

    @Override
    public File getAppTempDir() {
        return filesystem.getAppTempDir();
    }

    @Override
    public File getTempExportDir() {
        return filesystem.getTempExportDir();
    }

    @Override
    public File getDownloadTempDir() throws IOException {
        return filesystem.getDownloadTempDir();
    }

    @Override
    public void purgeAppTempDir() {
        // Temp files belonging to export jobs still uploading are kept. Their signatures are
        // collected first, and the read context is closed before files are deleted.
        HashSet<String> uploadingJobSignatures = new HashSet<String>();
        try (PssHibernateThreadContext ctx = getReadOnlyContext()) {
            for (ExportJob job : db.exportJobs.findUploadingJobs()) {
                uploadingJobSignatures.add(job.getSignature());
            }
        }

        filesystem.purgeAppTempDir(uploadingJobSignatures);
    }

    private void initialiseTempFileAccessLogic() throws PssServiceException {
        try {
            this.tempFileAccessLogic = new TempFileAccessLogic(this);
        } catch (Exception ex) {
            throw new PssServiceException("Failed to start temporal file access logic", ex);
        }
    }

    @Override
    public File getVdsExportTempDir() {
        return filesystem.getVdsExportTempDir();
    }

    @Override
    public Device configureDevice(DeviceMetadata deviceMetadata) {
        String longId = deviceMetadata.getLongId();
        String shortId = deviceMetadata.getShortId();
        Device device = deviceLogic.doImportDeviceMetadata(deviceMetadata, new MetadataImportCache());

        // A non-null id means the device was already stored, so this call updated it rather than
        // creating it.
        if (device.getId() != null) {
            LOG.info("Device with LongId '%s' exists in database", longId);
        }

        try {
            HibernateContext.commit();
        } catch (ConstraintViolationException e) {
            LOG.error(e, "Unexpected error on storing a discovered device longId '%s', shortId '%s'", longId, shortId);
            throw new DeviceConstraintViolationException("Unexpected error on storing a discovered device longId '"
                    + longId + "', shortId '" + shortId + "'");
        }

        return device;
    }

    @Override
    public WifiProfile getDefaultWifiProfile() {
        return settingsLogic.getSettings().get().getDefaultWifiProfile();
    }

    @Override
    public void setDefaultWifiProfile(WifiProfile profile, AuditSession auditSession) {
        // The update lock is held across the lookup and comparison, so the value compared is the
        // one the update replaces.
        try (SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
            if (profile != null) {
                // The profile is swapped for the instance loaded from the database before
                // comparing. A null profile skips the lookup and clears the default.
                try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                    profile = ctxt.db.wifiProfiles.get(profile);
                }
            }

            // An unchanged default is written straight onto the current settings and skips
            // updateSettings, so no audit entry is made. Only a real change goes through the
            // locked copy and is audited.
            if (ObjectUtil.areEqual(profile, getSettings().get().getDefaultWifiProfile())) {
                getSettings().get().setDefaultWifiProfile(profile);
            } else {
                lockedSettings.getNew().setDefaultWifiProfile(profile);
                settingsLogic.updateSettings(lockedSettings, auditSession);
            }
        }
    }

    @Override
    public VehicleNetworkProfile getDefaultVehicleNetworkProfile() {
        return settingsLogic.getSettings().get().getDefaultVehicleNetworkProfile();
    }

    @Override
    public void setDefaultVehicleNetworkProfile(VehicleNetworkProfile profile, AuditSession auditSession) {
        try (SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
            if (profile != null) {
                try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                    profile = ctxt.db.vehicleNetworkProfiles.get(profile);
                }
            }

            // Same rule as the Wi-Fi default: an unchanged profile is set in place with no audit,
            // and a changed one is saved through the lock with an audit entry.
            if (ObjectUtil.areEqual(profile, getSettings().get().getDefaultVehicleNetworkProfile())) {
                getSettings().get().setDefaultVehicleNetworkProfile(profile);
            } else {
                lockedSettings.getNew().setDefaultVehicleNetworkProfile(profile);
                settingsLogic.updateSettings(lockedSettings, auditSession);
            }
        }
    }

    @Override
    public void quit() {
        // The FIPS proxy is stopped before anything else, and the application context is closed
        // only after both shutdown phases.
        if (fipsProxyLogic() != null) {
            fipsProxyLogic().shutdown();
        }

        shutdownLocked();
        shutdownUnlocked();

        ApplicationContextHolder.INSTANCE.close();
    }

    /**
     * Synchronized so concurrent shutdowns run one at a time. A repeat call still rewrites the
     * platform status and logs a warning, but it makes no second audit entry. Sessions are not
     * closed twice because clientSessions is null by then.
     */
    public synchronized void shutdownLocked() {
        openPlatformStatus(false);
        writePlatformStatus("Shutting down");
        
        if (shuttingDown) {
            LOG.warn("Unexpected call to quit() during shutdown");
        } else if (proxy != null) {
            try {
                // The audit entry still gets written when grid logic was never created, using an
                // empty system id.
                String systemId = gridLogic == null ? "" : gridLogic.getSystemAuditId();

                proxy.auditLogic().logAudit(AuditEntryBuilder.create(new AuditSession(getServiceProcessUser(), null)),
                        AuditTemplateType.APPLICATION_SHUTDOWN, systemId);
            } catch (Throwable t) {
                LOG.error(t, "Could not record application shutdown event in database");
            }
        }

        if (liveStatTracker != null) {
            LOG.info("quit: Stopping LiveStats collector");
            liveStatTracker.serverShuttingDown();
        }

        if (clientSessions != null) {
            LOG.info("quit: Closing client sessions");

            for (PssServerSession clientSession : clientSessions) {
                // One failing session is logged and does not stop the others from being told about
                // the shutdown.
                try {
                    clientSession.serverShuttingDown();
                } catch (Throwable t) {
                    LOG.error(t, "Error logging out client session %s", clientSession);
                }
            }

            clientSessions.clear();
            // After shutdown getClientSessions returns null, so callers must handle null.
            clientSessions = null;
            LOG.info("quit: Closed client sessions");
        }

        // Set last, so the audit and session closing above run only on the first call.
        shuttingDown = true;
    }

    @Override
    public Set<PssServerSessionImpl> getClientSessions() {
        return clientSessions;
    }

}
