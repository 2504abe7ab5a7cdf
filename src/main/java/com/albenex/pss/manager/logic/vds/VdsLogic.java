/*
 * Builds and owns the VDS-side managers for this node and hands them out to callers. Only when the
 * grid logic reports a database core does the constructor create the two scheduled executors and
 * the site, proxy, replication, export, monitor and auto-upgrade managers; on other nodes those
 * fields stay null and only the rate-control manager and settings listener exist. start launches
 * the monitor thread and export manager, and shutdown stops everything in dependency order. A
 * cache of default edge controller images per hardware revision is shared between lookups and the
 * config listener that clears it.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.logic.device.EcAutoUpgradeManager;
import com.albenex.pss.manager.logic.vds.replication.ConfigElementReplicatorFactoryImpl;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.proxy.VdsCvmProxyManager;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SimpleTracingExecutorService;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class VdsLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    private ScheduledExecutorService executor;
    private VdsCvmProxyManager proxyManager;
    private VdsSiteManager siteManager;
    private VdsEstateStateReplicator estateReplicator;
    private VdsSiteExportManager siteExportManager;
    private VdsSiteConfigReplicationManager replicationManager;
    private VdsMonitorThread vdsMonitorThread;
    private VdsSiteRateControlManager vdsSiteRateControlManager;
    private EcAutoUpgradeManager autoUpgradeManager;
    /**
     * Registered in the constructor and removed first in shutdown, so no configuration event
     * reaches managers that are being torn down.
     */
    private final VdsSettingsListener settingsListener;
    /**
     * Maps hardware revision to its default edge controller image, guarded by synchronizing on the
     * map itself. A stored null is treated like a missing entry and queried again.
     */
    private final HashMap<String, DeviceImage> hwRevToImage = new HashMap<>();
    private ScheduledExecutorService replicationManagerExecutor;

    public VdsLogic(Logic logic, PssServerListenerSet listeners, Date lastShutdownTime) {
        super(logic, listeners);
        if (logic.gridLogic().isDbCore()) {
            // Single thread shared by the site manager and, through a tracing wrapper, the
            // auto-upgrade manager; it is shut down last for that reason.
            executor = ThreadUtil.newSingleThreadScheduledExecutor("vds-executor", 0, true, false);
            siteManager = new VdsSiteManager(logic, executor, listeners, lastShutdownTime);
            proxyManager = new VdsCvmProxyManager(logic);
            // Replication gets its own thread, so its tasks do not queue behind work on the shared
            // executor.
            replicationManagerExecutor = ThreadUtil.newSingleThreadScheduledExecutor("VdsReplication", 0, true, false);
            replicationManager = new VdsSiteConfigReplicationManager(logic, replicationManagerExecutor, new ConfigElementReplicatorFactoryImpl(logic));
            siteExportManager = new VdsSiteExportManager(logic);

            // enable local handling of download requests
            logic.gridLogic().getDownloadRequestHandler().setHasLocalHandler(true);

            vdsMonitorThread = VdsMonitorThread.create(this, listeners);
            // The number of edge controllers upgraded at once is capped by the init settings.
            autoUpgradeManager = new EcAutoUpgradeManager(
                SimpleTracingExecutorService.create(executor, "ec-auto-upgrade"),
                this.getInitSettings().getMaxSimultaneousEcUpgrades(), logic);
        }

        // Created on every node, unlike the managers above.
        vdsSiteRateControlManager = new VdsSiteRateControlManager(logic.getInitSettings());

        this.settingsListener = new VdsSettingsListener();
        // Listens for device image changes to invalidate the cache and re-check auto-upgrades.
        logic.addServerListener(settingsListener);
    }

    /**
     * On nodes that are not the database core, both fields are null and this does nothing.
     */
    public void start() {
        if (vdsMonitorThread != null) {
            vdsMonitorThread.start();
        }
        if (siteExportManager != null) {
            siteExportManager.start();
        }
    }

    /**
     * Order matters: the monitor thread is stopped and joined before the export and site managers
     * it calls are shut down, the replication manager stops before its executor, and the shared
     * executor goes last. A failure while joining is logged and shutdown carries on.
     */
    public void shutdown() {
        logic.removeServerListener(settingsListener);

        if (autoUpgradeManager != null) {
            autoUpgradeManager.shutdown();
        }

        try {
            if (vdsMonitorThread != null) {
                vdsMonitorThread.shutdown();
                // Returns once the monitor loop sees the shutdown flag; its shutdown call notifies
                // the lock, ending any pending wait.
                vdsMonitorThread.join();
                vdsMonitorThread = null;
            }
        } catch (Throwable e) {
            LOG.warn("Error joining vdsMonitorThread.", e);
        }

        if (replicationManager != null) {
            replicationManager.shutdown();
        }
        if (replicationManagerExecutor != null) {
            // shutdownNow interrupts a running task and drops queued ones rather than letting them
            // finish.
            replicationManagerExecutor.shutdownNow();
        }

        if (siteExportManager != null) {
            siteExportManager.shutdown();
        }
        if (proxyManager != null) {
            proxyManager.shutdown();
        }
        if (siteManager != null) {
            siteManager.shutdown();
        }
        if (executor != null) executor.shutdownNow();
    }

    public VdsCvmProxyManager getProxyManager() {
        return proxyManager;
    }

    public VdsSiteManager getSiteManager() {
        return siteManager;
    }

    public VdsSiteConfigReplicationManager getReplicationManager() {
        return replicationManager;
    }

    public VdsSiteExportManager getSiteExportManager() {
        return siteExportManager;
    }

    public VdsSiteRateControlManager rateControl() {
        return vdsSiteRateControlManager;
    }

    /**
     * Issues fresh credentials for an edge controller's site account and returns the settings it
     * needs to connect. For serial "1234" the account identifier and login are both "ec-1234". The
     * account is created enabled if it does not exist, otherwise updated with the new credentials;
     * the change is saved with the caller's audit session and committed before returning.
     */
    public SiteSettings resetSiteSettings(String ecSerialNo, AuditSession audit) {
        String siteIdentifier = "ec-" + ecSerialNo;
        AuditUserMetadata user = new AuditUserMetadata(audit.getUser());

        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            SettingsController settings = getSettings();
            VdsSettings vdsSettings = settings.vdsSettings();
            WebServerConfig webServerConfig = vdsSettings.getWebServerConfig();
            // The server address handed to the site is the CVM public address from the VDS web
            // server settings, or its fallback.
            PublicAddressConfig publicAddressConfig = webServerConfig.getCvmPublicAddressOrFallback();
            ServerAddress publicAddress = publicAddressConfig.parse();

            VdsSiteAccount site = ctxt.db.vdsSiteAccounts.find(siteIdentifier);
            String serverHost = publicAddress.host;
            Integer serverPort = publicAddress.port;
            boolean serverUseSsl = publicAddress.useSsl;
            // A new 16-character random password is made on every call, so earlier credentials for
            // the site stop matching after the update.
            String password = StringUtil.generateSecureRandom(16);
            Credentials credentials = Credentials.forAppUser(siteIdentifier, password.toCharArray());
            if (site == null) {
                site = new VdsSiteAccount(null, siteIdentifier, siteIdentifier, credentials, VdsSiteAccount.VdsSiteState.ENABLED);
            } else {
                site.update(null, true, null, credentials, null, null, null, null, false, null, false, null, null);
            }
            logic.updateVdsSite(site, true, audit);
            ctxt.commit();
            // The plaintext password is returned only here, together with whether the site secret
            // is already set.
            return new SiteSettings(user, true, serverHost, serverPort, serverUseSsl, siteIdentifier, password, site.isSiteSecretSet());
        }
    }

    /**
     * Repeated calls keep the existing replicator, so at most one runs at a time.
     */
    public synchronized void startEstateReplication() {
        if (estateReplicator == null) {
            estateReplicator = new VdsEstateStateReplicator(logic);
        }
    }

    public synchronized void stopEstateReplication() {
        if (estateReplicator != null) {
            estateReplicator.shutdown();
            estateReplicator = null;
        }
    }

    /**
     * While estate replication runs, sends the state of this site's devices and dock controllers
     * that changed to the central server through the client's connection.
     */
    public void sendEstateState(VdsClient client) throws InterruptedException {
        VdsEstateStateReplicator replicator;
        // Only the reference is read under the lock; the send runs outside it, so a slow send does
        // not block start or stop, and a replicator stopped meanwhile may still serve this one
        // send.
        synchronized (this) {
            replicator = estateReplicator;
        }
        if (replicator != null) {
            replicator.send(client);
        }
    }

    public void notifySiteMetadataChange(VdsClientSession session) {
        boolean globalEnabled = logic.getSettings().getVdsAutoFetchMetadata();
        // The site account decides its fetch mode, using the global auto-fetch setting as input.
        boolean siteEnabled = session.getSite().getAccount().computeMetadataFetchMode(globalEnabled);
        if (siteEnabled) {
            logic.findOrCreateVdsMetadataExport(AuditSession.SYSTEM, session.getSite().getAccount(), true);
        }
    }

    /**
     * Relies on the site manager, which exists only on the database core.
     */
    public VdsSiteController findRouteToBasestation(Basestation bs) {
        return siteManager.findRouteToBasestation(bs);
    }

    public void initiateNewVdsSiteExportJob(VdsSiteExport siteExport, AuditSession auditSession) {
        // A null export is ignored.
        if (siteExport != null) {
            VdsExportController controller = siteExportManager.getExportController(siteExport);
            controller.initiateNewExport(auditSession);
        }
    }

    /**
     * Removes expired site exports in one transaction.
     */
    public void cleanupExpiredData() {
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.vdsSiteExports.cleanupExpiredExports();
            ctxt.commit();
        }
    }

    public void queueAutoUpgrade(VdsSiteController vds) {
        // Upgrades are queued and completed under the site's identifier, so both calls must use
        // the same key.
        autoUpgradeManager.queueTargetUpgrade(vds.getIdentifier(), vds);
    }

    public void upgradeCompleted(VdsSiteController vds) {
        autoUpgradeManager.upgradeComplete(vds.getIdentifier(), "EdgeController reported upgrade completed");
    }

    /**
     * Returns the first image marked default among edge controller images matching the revision,
     * or null for an empty revision or when none is default. The first lookup for revision "B2"
     * queries the database and caches the result; later lookups use the cache until device images
     * change. The lock is held during the query, so concurrent lookups wait for each other.
     */
    public DeviceImage getDefaultEdgeControllerImageForRevision(String hardwareRevision) {
        if (!StringUtil.isEmpty(hardwareRevision)) {
            final DeviceImage image;
            synchronized (hwRevToImage) {
                DeviceImage cached = hwRevToImage.get(hardwareRevision);
                if (cached == null) {
                    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                        List<DeviceImage> images = ctxt.db.deviceImages.getImages(
                            false, DeviceImage.DeviceImageType.edge_controller,
                            new DeviceImageHwRequirements(hardwareRevision, null));
                        cached = images.stream().filter(DeviceImage::getIsDefault).findFirst().orElse(null);
                    }
                    hwRevToImage.put(hardwareRevision, cached);
                }
                image = cached;
            }
            return image;
        }
        return null;
    }

    /**
     * Runs on configuration change notifications from the server listener set.
     */
    private class VdsSettingsListener implements PssServerListener.ConfigChangeListener {

        @Override
        public void configurationChanged(ConfigChangeInfo changes) {
            if (changes.deviceImagesUpdated) {
                synchronized (hwRevToImage) {
                    // Clears every revision, since any image change may alter which one is
                    // default.
                    hwRevToImage.clear();
                }
            }

            if (siteManager != null &&
                (changes.deviceImageSettingsUpdated || changes.deviceImagesUpdated)) {
                // Each site re-evaluates whether it needs an upgrade against the new images or
                // settings.
                siteManager.getSites().forEach(
                    vdsSiteController -> vdsSiteController.evaluateAutoUpgradeStatus(
                        null, "configuration has changed"));
            }
        }
    }
}
