/*
 * Coordinates dock controllers for the server. It reacts to external agent sessions of
 * dock-controller type, builds and sends dock configurations along with their API keys, and
 * switches BAS on or off per dock, including when the licence changes. Most per-dock work is
 * handed to a DockControllerManager, which the constructor either receives or creates and which
 * shutdown releases. The constructor also registers session, settings and licence listeners and
 * starts a rate-limit task that reschedules itself each minute. API keys are named from a dock's
 * DID or serial, and are found again by those names or by the bootstrap prefix when they must be
 * replaced or deleted.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.boundary.BoundaryService;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.device.DcAutoUpgradeManager;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceManager;
import com.albenex.pss.manager.logic.device.ExternalAgentDownloadInputStream;
import com.albenex.pss.manager.logic.device.ExternalAgentDownloadStreamManager;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.dockcontroller.exceptions.DockControllerConfigurationGenerationException;
import com.albenex.pss.manager.logic.dockcontroller.exceptions.VmaCertificateNotFoundException;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.metadata.DockControllerMetadata;
import com.albenex.pss.manager.metadata.DockControllerStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.DockControllerBasState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDockAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SecurityOptionsAdto;
import com.albenex.pss.manager.webserver.auth.ClientSecurityInfo;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TracingExecutorWithContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class DockControllerLogic extends BaseLogic {

    private final static Log LOG = Log.makeLog();

    /**
     * Handed to every DockControllerExternalAgentController created for a newly connected agent,
     * and to the default DcAutoUpgradeManager.
     */
    private final TracingExecutorWithContext agentExecutor;
    /**
     * Second executor passed alongside agentExecutor to each new agent controller; only the agent
     * controllers use it.
     */
    private final TracingExecutorWithContext agentSlowExecutor;

    /**
     * Registered with the ExternalAgentDeviceManager in the constructor and removed in shutdown,
     * so the same instance must be kept for removal to match.
     */
    private final ExternalAgentDeviceManager.AgentSessionListener agentSessionListener;

    /**
     * Not final because shutdown sets it to null after shutting it down; nearly every public
     * method delegates to it.
     */
    private DockControllerManager dockControllerManager;
    /**
     * Replaced on every run, because each run schedules the next one; shutdown cancels whichever
     * future is current.
     */
    private ScheduledFuture<?> rateLimitUpdateTask;

    private final DcAutoUpgradeManager autoUpgradeManager;

    // maintain a single copy of each DC image (firmware file) for each supported
    // hardware revision
    private final HashMap<DcImageCacheKey, DeviceImage> imageCache = new HashMap<>();

    /**
     * Created lazily by maybeInitBasCache once BAS is licensed and at least one RTA device exists;
     * shutdown shuts it down and clears it.
     */
    private BasCache basCache;

    /**
     * Held so that shutdown can remove exactly the listener instances that the constructor added.
     */
    private final DockControllerSettingsListener settingsListener;
    private final LicenceChangeListener licenceChangeListener;

    /**
     * Created before the manager because the default DockControllerManager is given this same
     * cache, so both read and fill one shared instance.
     */
    private final TextListValuesCache textListCache;

    /**
     * Convenience constructor that passes null for the manager, the upgrade manager and the
     * session listener, so all three get their default implementations.
     */
    public DockControllerLogic(Logic logic,
                               PssServerListenerSet listeners,
                               TracingExecutorWithContext agentExecutor,
                               TracingExecutorWithContext agentSlowExecutor,
                               ScheduledExecutorService scheduledExecutor,
                               Date lastShutdownTime) {

        this(logic, listeners, agentExecutor, agentSlowExecutor, scheduledExecutor, lastShutdownTime,
             null, null, null);
    }

    public DockControllerLogic(Logic logic,
                               PssServerListenerSet listeners,
                               TracingExecutorWithContext agentExecutor,
                               TracingExecutorWithContext agentSlowExecutor,
                               ScheduledExecutorService scheduledExecutor,
                               Date lastShutdownTime,
                               DockControllerManager dockControllerManager,
                               DcAutoUpgradeManager autoUpgradeManager,
                               ExternalAgentDeviceManager.AgentSessionListener agentSessionListener) {

        // The order below matters: the manager must exist before scheduleRateLimitUpdate and
        // disableBasOnDcsWhenNotLicenced run, because both go through it, and the session listener
        // is registered only after the executors it relies on are stored.
        super(logic, listeners);

        // Only the DB core node rewrites the stored connected flags; other nodes leave the
        // database records alone.
        if (logic.gridLogic().isDbCore()) {
            cleanupConnectedDockControllerStates(lastShutdownTime);
        }
        this.textListCache = new TextListValuesCache();
        this.dockControllerManager = (dockControllerManager != null) ?
                dockControllerManager :
                new DockControllerManager(logic, listeners, Basestation.LOCAL.getUuid(), scheduledExecutor, textListCache);
        this.autoUpgradeManager = (autoUpgradeManager != null) ?
                autoUpgradeManager :
                new DcAutoUpgradeManager(agentExecutor, logic);
        this.agentExecutor = agentExecutor;
        this.agentSlowExecutor = agentSlowExecutor;
        this.agentSessionListener = (agentSessionListener != null) ?
                agentSessionListener :
                new SessionListener();
        // From here on agent sessions can arrive, and they call updateAgentModeDockController,
        // which needs the manager and both executors set above.
        logic.deviceLogic().getExternalAgentDeviceManager().addListener(this.agentSessionListener);

        scheduleRateLimitUpdate();

        settingsListener = new DockControllerSettingsListener();
        logic.addServerListener(settingsListener);

        licenceChangeListener = new LicenceChangeListener();
        logic.addServerListener(licenceChangeListener);

        // Runs once at start-up so that docks with BAS enabled are switched off straight away if
        // the licence no longer includes BAS; after that the licence listener repeats the check.
        disableBasOnDcsWhenNotLicenced();

    }

    public void logicInitComplete() {
        dockControllerManager.logicInitComplete();
    }

    /**
     * Unregisters the listeners first so no new callbacks reach the manager while it is being shut
     * down; the null checks let a second call pass without error.
     */
    public void shutdown() {
        logic.removeServerListener(settingsListener);
        logic.removeServerListener(licenceChangeListener);
        logic.deviceLogic().getExternalAgentDeviceManager().removeListener(agentSessionListener);
        autoUpgradeManager.shutdown();

        if (dockControllerManager != null) {
            LOG.info("quit: terminating dock controller manager");
            dockControllerManager.shutdown();
            dockControllerManager = null;
            LOG.info("quit: terminated dock controller manager");
        }

        if (rateLimitUpdateTask != null) {
            // false lets a rate-limit run already in progress finish; only future runs are
            // stopped.
            rateLimitUpdateTask.cancel(false);
        }

        if(basCache != null) {
            LOG.info("quit: terminating rta cache");
            basCache.shutdown();
            basCache = null;
            LOG.info("quit: terminated rta cache");
        }
    }

    /**
     * Called for each new agent session of dock-controller type. Any missing hardware, firmware,
     * configuration or agent configuration logs an error and returns before the manager is
     * touched. Otherwise it builds a status update, creates or refreshes the dock, binds the
     * session to it, and then applies the rate limit, RFID config, auto-upgrade state and BAS
     * status in that order.
     */
    private void updateAgentModeDockController(ExternalAgentSession session, ExternalAgentAdto agent,
                                               InetAddress addr, String clientName) {

        assert (agent.agentType ==  ExternalAgentType.dock_controller);
        PssHardwareAdto hardware = agent.hardware;
        if(hardware == null) {
            LOG.error("DockController agent didn't report hardware");
            return;
        }

        PssFirmwareAdto firmware = agent.firmware;
        if(firmware == null) {
            LOG.error("DockController agent didn't report firmware");
            return;
        }

        DockControllerConfiguration cfg = agent.dockControllerConfiguration;
        if(cfg == null) {
            LOG.error("DockController agent didn't report configuration");
            return;
        }

        AgentConfiguration agentCfg = cfg.getAgentConfiguration();
        if(agentCfg == null) {
            LOG.error("DockController agent didn't report agent configuration");
            return;
        }

        ExternalAgentCapability[] caps = agent.agentCapabilities;

        // The hardware DID is the key by which the manager finds or creates the dock.
        DockControllerStatusUpdate dc = new DockControllerStatusUpdate(hardware.did);
        dc.setConnected(true, true);
        dc.setDeviceInfo(cfg.getShortId(), hardware.serial, hardware.hardwareRevision,
                         firmware.upgradeExtraHwRevs, DockControllerController.Mode.CONFIGURED);
        dc.setConfig(agent.agentId, cfg.getStaticNetworkOptions(), cfg.getAgentConfiguration());
        dc.setSoftware(firmware.svnUrlTail, firmware.imgUuid);
        dc.setMaxUploadSpeed_bps(hardware.maxUploadSpeed_bps);
        dc.macAddress = hardware.macAddress;
        // When the agent sends no capability list, setCapabilities is not called, so the update
        // carries none of the four capabilities.
        if(caps != null) {
            dc.setCapabilities(ArrayUtil.containsRef(caps, ExternalAgentCapability.configure_dc),
                               ArrayUtil.containsRef(caps, ExternalAgentCapability.restart),
                               ArrayUtil.containsRef(caps, ExternalAgentCapability.upload_logs),
                               ArrayUtil.containsRef(caps, ExternalAgentCapability.firmware_upgrade));
        }

        // An address that is neither IPv4 nor IPv6, including null, leaves both address fields
        // unset.
        if(addr instanceof Inet4Address) {
            dc.ipV4Address = addr;
        } else if(addr instanceof Inet6Address) {
            dc.ipV6Address = addr;
        }
        dc.clientName = clientName;

        DockControllerController dockController = dockControllerManager.createOrUpdateDockController(dc, "agent");
        // The session must know its dock before the agent controller is attached, so that later
        // agent traffic is routed to this dock.
        session.setAgentLocation(dockController);

        DockControllerExternalAgentController agentController = dockController.getAgent();
        // A reconnecting dock keeps its existing agent controller and only has its session
        // swapped; a new controller is built only the first time an agent is seen for this dock.
        if(agentController == null) {
            agentController = new DockControllerExternalAgentController(logic, hardware.did, hardware.serial, session, agentExecutor, agentSlowExecutor);
            dockController.setAgent(agentController);
        } else {
            agentController.setAgentSession(session);
        }
        // The true flag and the current time are passed so that the limit is applied now for the
        // fresh connection, rather than waiting for the per-minute task.
        dockController.applyRateLimit(true, System.currentTimeMillis());
        dockController.applyRfidConfig();
        dockController.evaluateAutoUpgradeStatus(null, true);
        dockControllerManager.updateDockControllerBasStatus(dockController);
    }

    /**
     * Mirror of updateAgentModeDockController for a closed session; without a hardware DID the
     * dock cannot be identified, so it only logs.
     */
    private void removeAgentModeDockController(ExternalAgentAdto agent) {
        assert (agent.agentType ==  ExternalAgentType.dock_controller);
        PssHardwareAdto hardware = agent.hardware;
        if(hardware == null) {
            LOG.error("DockController agent didn't report hardware");
            return;
        }

        // The "agent" path string matches the one used when the dock was created from an agent
        // session.
        dockControllerManager.dockControllerDisconnected(hardware.did, "agent");
    }

    public void updateDockStatus(ExternalAgentDockAdto dockStatus) {
        updateDockStatus(dockStatus, null);
    }

    /**
     * A null clientSecurityInfo is what the one-argument overload passes.
     */
    public void updateDockStatus(ExternalAgentDockAdto dockStatus, ClientSecurityInfo clientSecurityInfo) {
        dockControllerManager.updateDockStatus(dockStatus, clientSecurityInfo);
    }

    /**
     * The discovery path is a label passed to the manager, such as the "agent" string used by the
     * session handlers.
     */
    public DockControllerController findOrAddDockController(DockControllerStatusUpdate dockController, String discoveryPath) {
        return dockControllerManager.createOrUpdateDockController(dockController, discoveryPath);
    }

    public DockControllerController findDockController(String did) {
        return dockControllerManager.getDockController(did);
    }

    public List<DockControllerController> getAllDockControllers() {
        return dockControllerManager.getDockControllers();
    }

    public void dockControllerTimedOut(String did, String discoveryPath) {
        dockControllerManager.dockControllerDisconnected(did, discoveryPath);
    }

    public void dockControllerDisableBas(DockControllerController dc, AuditSession auditSession) {
        // Marks RTA as disabled, deletes the DC's RTA and bootstrap API keys, then tells the DC to disable RTA
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(dc.getDid());
        update.basEnabled = false;
        update.basDisableRequestTime = DateUtil.getNow();
        dc.update(update, true);
        removeBasKeys(dc.getDid(), auditSession, true);
        dockControllerManager.disableBas(dc, auditSession);
    }

    /**
     * Clears the bootstrap request time once the dock reports a state that holds an API key, or
     * NotConfigured, since no bootstrap is pending in either case. In the Active state the
     * bootstrap keys are not searched for or deleted here.
     */
    public void updateBasState(DockControllerController dc, DockControllerBasState state, AuditSession auditSession) {
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(dc.getDid());
        update.basState = state;
        if(state.hasApiKey() || state == DockControllerBasState.NotConfigured) {
           update.basBootstrapRequestTime = DockControllerStatusUpdate.CLEAR_DATE;
        }
        dc.update(update, true);
        // now, if state has an ApiKey it must mean the DC has successfully swapped out the bootstrap key for the main key, therefore we delete the bootstrap key
        if(state.hasApiKey() && state != DockControllerBasState.Active) {
            String bootstrapPrefix = logic.deviceLogic().getBootstrapPrefix(dc.getDid());
            List<ApiKey> keys;
            // Keys are read in a read-only context that is closed before deleteApiKeys runs, so
            // the deletion and its audit happen outside this context.
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                keys = ctxt.db.apiKeys.findByPrefix(bootstrapPrefix);
            }
            if(!keys.isEmpty()) {
                logic.deviceLogic().deleteApiKeys(keys, auditSession, AuditTemplateType.API_KEY_DELETE_RTA,
                        AuditTemplateType.API_KEY_DELETE_RTA_WITH_EXPIRY, Collections.emptyList());
            }
        }
    }

    /**
     * Fills in the server-side values before forwarding, so the manager always receives the
     * current init settings whatever the caller set.
     */
    public void updateDockControllerSettings(DockControllerSettingsAdto settings) {
        populateDockControllerSettings(settings);
        dockControllerManager.updateDockControllerSettings(settings);
    }

    /**
     * Overwrites three fields of the DTO with init-setting values; any values the caller placed
     * there are lost.
     */
    public void populateDockControllerSettings(DockControllerSettingsAdto settings) {
        settings.basDownloadChunkDelayMs = logic.getInitSettings().getBasDownloadChunkDelayMs();
        settings.basMaxDownloadChunkSize = logic.getInitSettings().getBasMaxDownloadChunkSize();
        settings.acsConnectorPolicy = logic.getInitSettings().getAcsConnectorPolicy();
    }

    /**
     * Clears the in-memory connection details of every dock controller
     */
    public void connectionInfoReload() {
        // Works on the list returned by the manager; a dock added during the loop may be missed.
        List<DockControllerController> docks = dockControllerManager.getDockControllers();
        for(DockControllerController dock : docks) {
            dock.clearConnectionInfo();
        }
    }

    /**
     * Declared on the two configuration methods.
     */
    public static class DockControllerApiKeyCreationPermissionDeniedException extends Exception {
        private static final long serialVersionUID = 1L;

        public DockControllerApiKeyCreationPermissionDeniedException() {
            super("Insufficient permissions to create an API key");
        }
    }

    /**
     * Mutates the given configuration in place before it is sent. It adds VMEL settings when SVX
     * is true, a new agent API key only when both key and secret are empty, a BAS bootstrap key
     * when a BAS block is present, and security options taken from init settings. Any step that
     * throws leaves the earlier steps done, including saved keys.
     */
    public void createApiKeyAndApplyInitSettingsForConfiguration(String did, DockControllerConfiguration configuration, AuditSession auditSession) throws DockControllerApiKeyCreationPermissionDeniedException, VmaCertificateNotFoundException, DockControllerConfigurationGenerationException {
        AgentConfiguration agentConfiguration = configuration.getAgentConfiguration();

        // Apply VMEL settings when SVX is enabled
        if (agentConfiguration.getSvxEnabled() != null && agentConfiguration.getSvxEnabled())
            applyVmelSettingsForConfiguration(configuration);

        // A configuration that carries either a key or a secret is left untouched, so a caller can
        // supply its own credentials.
        if (StringUtil.isEmpty(agentConfiguration.getApiKey()) && StringUtil.isEmpty(agentConfiguration.getApiSecret())) {
            // The key is named from the DID, for example "dcagent-" followed by the DID, which is
            // one of the names delete later searches for.
            ApiKey key = new ApiKey(getApiKeyNameForDc(did), ApiKeyRole.CAMERA_AGENT, null, null, null, false);
            agentConfiguration.setApiKey(key.getKey());
            agentConfiguration.setApiSecret(key.getSecret());
            // The key is committed before the audit entry is written, so an audit entry is only
            // written for a key that was saved.
            try (PssHibernateThreadContext ctxt = getContext()) {
                ctxt.db.apiKeys.save(key);
                ctxt.commit();
            }
            logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.API_KEY_ADD_DOCK_CONTROLLER_AUTO_CREATED, key.generateKeyAuditMessage());
        }

        if(configuration.basBootstrapConfiguration != null)
            createBasBootstrapForConfiguration(did, configuration.basBootstrapConfiguration, auditSession);

        // Each security block below creates SecurityOptionsAdto only when it is still null, so
        // options set by an earlier block or by the caller are kept.
        if(logic.getInitSettings().dockControllerEnableSSH()) {
            if(configuration.security == null)
                configuration.security = new SecurityOptionsAdto();
            configuration.security.enableSSH = true;
        }

        if(!logic.getInitSettings().dockControllerAllowDeviceForwarding()) {
            if(configuration.security == null)
                configuration.security = new SecurityOptionsAdto();
            configuration.security.allowDeviceForwarding = false;
        }

        // The CA is embedded only when certificates can be signed now; if signing is possible but
        // no root PEM is returned, configuration stops with VmaCertificateNotFoundException.
        if(logic.certificateLogic().vmaCertLogic().canSignCertificatesRightNow(false)) {
            if(configuration.security == null)
                configuration.security = new SecurityOptionsAdto();
            configuration.security.pemEncodedVmaCa = logic.certificateLogic().vmaCertLogic().getVmaRootPem();

            if(configuration.security.pemEncodedVmaCa == null) {
                throw new VmaCertificateNotFoundException("Unable to configure docks at this time, VMA CA certificate not found");
            }
        }
    }

    /**
     * Removes both bootstrap keys and any existing BAS key for this DID first, so after the save
     * exactly one key with the BAS name exists for the dock, and its credentials and version
     * limits are written into the configuration.
     */
    public void createBasApiKeyForConfiguration(String did, DockControllerBasConfiguration configuration, AuditSession auditSession) {
        removeBasKeys(did, auditSession, true);
        ApiKey key = new ApiKey(getBasApiKeyNameForDc(did), ApiKeyRole.BAS_AGENT, null, null, null, false);
        configuration.setApiKey(key.getKey());
        configuration.setApiSecret(key.getSecret());
        configuration.setRtaVersion(logic.getInitSettings().getVideoManagerVersion());
        configuration.setMinSupportedDCVersion(logic.getInitSettings().getMinDCVersionSupportedByRta());
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.apiKeys.save(key);
            ctxt.commit();
        }
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.API_KEY_ADD_RTA_CREATED, key.generateKeyAuditMessage());

    }

    /**
     * Replaces any previous BAS keys with a bootstrap key whose lifetime in seconds comes from
     * init settings, records on a known dock that BAS is enabled but its key is not yet installed,
     * and fills the configuration with the new credentials. An unknown DID still gets a key and a
     * configuration, but no status update and no cache start.
     */
    public void createBasBootstrapForConfiguration(String did, DockControllerBasConfiguration configuration, AuditSession auditSession) {
        int basBootstrapExpiryTimeSecs = logic.getInitSettings().getBasBootstrapKeyExpiryTimeSecs();
        removeBasKeys(did, auditSession, true);
        ApiKey key = logic.deviceLogic().createBootstrapApiKey(did, auditSession, ApiKeyRole.BAS_AGENT_BOOTSTRAP,
                                                               basBootstrapExpiryTimeSecs, null, null, true, "DockController RTA");
        DockControllerController dc = dockControllerManager.getDockController(did);
        if(dc != null) {
            DockControllerStatusUpdate update = new DockControllerStatusUpdate(did);
            update.setBasEnabled(true);
            update.setBasKeyInstalled(false);
            update.setBasBootstrapRequestTime(DateUtil.getNow());
            update.setBasState(DockControllerBasState.Unknown);
            dc.update(update, true);
            // The first dock to get a bootstrap may be what makes the RTA device count non-zero,
            // which is when the BAS cache can start.
            maybeInitBasCache();
        }

        configuration.setApiKey(key.getKey());
        configuration.setApiSecret(key.getSecret());
        // Keys without an expiry time leave the configuration's expiry unset.
        if(key.getExpiryTimeStamp() != null) {
            configuration.setExpires(key.getExpiryTimeStamp().toInstant());
        }
        configuration.setRtaVersion(logic.getInitSettings().getVideoManagerVersion());
        configuration.setMinSupportedDCVersion(logic.getInitSettings().getMinDCVersionSupportedByRta());
    }

    /**
     * With removeBoostrap false only keys with the BAS name are deleted; with true, keys with the
     * DID's bootstrap prefix go too. Nothing is deleted, and no audit is written, when neither
     * lookup finds a key.
     */
    void removeBasKeys(String did, AuditSession auditSession, boolean removeBoostrap) {
        List<ApiKey> keysToDelete = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            if(removeBoostrap) {
                //remove any bootstrap keys
                keysToDelete.addAll(ctxt.db.apiKeys.findByPrefix(logic.deviceLogic().getBootstrapPrefix(did)));
            }
            // remove any keys targeted for this DC
            keysToDelete.addAll(ctxt.db.apiKeys.findByName(getBasApiKeyNameForDc(did)));
        }

        if(!keysToDelete.isEmpty()) {
            logic.deviceLogic().deleteApiKeys(keysToDelete, auditSession, AuditTemplateType.API_KEY_DELETE_RTA,
                    AuditTemplateType.API_KEY_DELETE_RTA_WITH_EXPIRY, Collections.emptyList());
        }
    }

    /**
     * For serial "S1" this gives "dcagent-S1"; delete looks up keys by both the serial form and
     * the DID form.
     */
    private String getApiKeyNameForDc(String serialOrDid) {
        return "dcagent-" + serialOrDid;
    }

    /**
     * For DID "D1" this gives "dcagent-rta-D1"; removeBasKeys finds the dock's BAS key by exactly
     * this name.
     */
    private String getBasApiKeyNameForDc(String serialOrDid) {
        return "dcagent-rta-" + serialOrDid;
    }

    // throws exception if there is an error
    public void configureDockController(String did, DockControllerConfiguration configuration, AuditSession auditSession)
            throws DockControllerApiKeyCreationPermissionDeniedException, IOException, VmaCertificateNotFoundException, DockControllerConfigurationGenerationException {

        // Keys and settings must be in place before sending; if this step throws, nothing is sent
        // to the dock.
        createApiKeyAndApplyInitSettingsForConfiguration(did, configuration, auditSession);
        dockControllerManager.sendConfiguration(did, configuration, auditSession);
    }

    /**
     * The dock side always gets a fresh DockVmelConfiguration, while the device side keeps any
     * VMEL settings the caller supplied.
     */
    private void applyVmelSettingsForConfiguration(DockControllerConfiguration configuration) throws DockControllerConfigurationGenerationException {
        configuration.deviceVmelConfiguration = getDeviceVmelConfiguration(configuration);
        configuration.dockVmelConfiguration = new DockVmelConfiguration();
    }

    /**
     * The agency ID is always overwritten. The server address and port fall back to the host and
     * port of the public boundary URI, together, as soon as either one is missing; a caller-set
     * URL is replaced in that case.
     */
    private DeviceVmelConfiguration getDeviceVmelConfiguration(DockControllerConfiguration configuration) throws DockControllerConfigurationGenerationException {
        DeviceVmelConfiguration deviceVmelConfiguration = getOrCreateDeviceVmelConfiguration(configuration);

        deviceVmelConfiguration.setAgencyId(logic.getSettings().getAgencyId());

        // Fall back to the public boundary service address when the server URL or port is not set
        if(deviceVmelConfiguration.getServerPrimaryUrl() == null || deviceVmelConfiguration.getServerPort() == null) {
            URI boundaryServicePublicUri = BoundaryService.getPublicUri(logic.getSettings().get().getWebServerConfig());
            if (boundaryServicePublicUri == null) {
                String errorMessage = "No public boundary service address defined";
                LOG.error(errorMessage);
                throw new DockControllerConfigurationGenerationException(errorMessage);
            }
            deviceVmelConfiguration.setServerPrimaryUrl(boundaryServicePublicUri.getHost());
            // URI.getPort returns -1 when the boundary URI has no explicit port, and that value is
            // stored as is.
            deviceVmelConfiguration.setServerPort(boundaryServicePublicUri.getPort());
        }

        return deviceVmelConfiguration;
    }

    private DeviceVmelConfiguration getOrCreateDeviceVmelConfiguration(DockControllerConfiguration configuration) {
        DeviceVmelConfiguration deviceVmelConfiguration = configuration.getDeviceVmelConfiguration();
        return  deviceVmelConfiguration != null ? deviceVmelConfiguration : new DeviceVmelConfiguration();
    }

    /**
     * Used when BAS is switched on: the configuration starts empty, is filled with the bootstrap
     * key and version limits, and is then sent.
     */
    private void basBootstrapConfigureDockController(String did, DockControllerBasConfiguration configuration, AuditSession auditSession) {
        createBasBootstrapForConfiguration(did, configuration, auditSession);
        dockControllerManager.sendBasBoostrapConfiguration(did, configuration, auditSession);
    }

    /**
     * Cleans up in this order: agent API keys under both the serial and the DID name, then BAS
     * keys and state if BAS is on, then an audit entry, and finally the controller itself. A null
     * controller is ignored.
     */
    public void delete(DockControllerController  controller, AuditSession auditSession) {
        if (controller == null)
            return;

        LOG.info("Deleting DockController %s %s", controller.getDid(), controller.getSerial());
        List<ApiKey> keys = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            for (String keyName: new String[]{getApiKeyNameForDc(controller.getSerial()),
                                              getApiKeyNameForDc(controller.getDid())}) {
                keys.addAll(ctxt.db.apiKeys.findByName(keyName));
            }
        }

        if(!keys.isEmpty()) {
            logic.deviceLogic().deleteApiKeys(keys, auditSession, AuditTemplateType.API_KEY_DELETE_DOCK_CONTROLLER,
                    AuditTemplateType.API_KEY_DELETE_DOCK_CONTROLLER_WITH_EXPIRY, List.of(controller.getDid()));
        }

        // Disabling BAS here also deletes the BAS and bootstrap keys, which the agent-key lookup
        // above does not find because their names differ.
        if(controller.getBasEnabled()) {
            dockControllerDisableBas(controller, auditSession);
        }

        logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
                                    AuditTemplateType.DOCKCONTROLLER_DELETE,
                                    controller.getSerial());

        controller.delete();
    }

    public void restartDockController(String did, AuditSession auditSession) {
        dockControllerManager.restartDockController(did, auditSession);
    }

    /**
     * Returns a stream that starts the upload only when the download machinery calls the initiator
     * with a stream URL. An error reported by the dock, or an IOException while asking for the
     * upload, closes the stream with that message so the reader sees a failure.
     */
    public InputStream getDockControllerLogs(String did) {
        ExternalAgentDownloadStreamManager streamManager = logic.deviceLogic().getAgentDownloadStreamManager();
        ExternalAgentDownloadInputStream.DownloadInitiator downloadInitiator = stream -> {
            try{
                dockControllerManager.uploadDockControllerLogs(did, stream.getUrl(), (dcDid, error) -> {
                    // The callback also runs on success with an empty error, in which case the
                    // stream is left open.
                    if(!StringUtil.isEmpty(error)) {
                        stream.close(error);
                    }
                });
            }
            catch (IOException e) {
                stream.close(e.getMessage());
            }
        };
        return new ExternalAgentDownloadInputStream(streamManager, downloadInitiator, 0, -1);
    }

    public void requestUpgrade(String did, DeviceImageFile image, AuditSession auditSession) throws DockControllerUpgradeError.DockControllerUpgradeException {
        dockControllerManager.requestUpgrade(did, logic, image, auditSession);
    }

    public DeviceImageFile.DeviceImageFileSlice getUpgradeImage(String imageId) {
        return dockControllerManager.getUpgradeImage(imageId);
    }

    /**
     * Builds controllers for the reported device IDs, creating device entries as needed, and hands
     * the whole list to the manager. In production mode IDs starting with the fixed prefix are
     * skipped and logged.
     */
    public void updateDeviceList(String did, Collection<String> devices) {
        List<DeviceController> controllers = new ArrayList<>();
        for (String device: devices) {
            if (device.startsWith("00:c0:d4:d") && logic.productionMode()) {
                LOG.info("Ignoring device with comms DID: %s", device);
                continue;
            }
            controllers.add(logic.deviceLogic().findOrAddDeviceController(device));
        }
        dockControllerManager.updateDeviceList(did, controllers);
    }

    public void bandwidthRuleUpdated(VdsSiteBandwidthRule rule, AuditSession auditSession) {
        dockControllerManager.bandwidthRuleUpdated(rule, auditSession);
    }

    /**
     * Aligns each run to the next whole minute plus 15 ms. For example, now = 125000 gives (125000
     * + 59999) / 60000 = 3, so the next update is at 180000 and the delay is 55015 ms; when now =
     * 120000 exactly the next update is at 120000 and the delay is 15 ms.
     */
    void scheduleRateLimitUpdate() {
        long now = System.currentTimeMillis();
        long nextUpdateTime = ((now + (60000L - 1)) / 60000L) * 60000L;

        // The task reschedules itself after reapplying the limits, and each call stores the new
        // future so that shutdown cancels the latest one.
        this.rateLimitUpdateTask = logic.scheduleLongTask(() -> {
            dockControllerManager.reapplyRateLimitsIfChanged();
            scheduleRateLimitUpdate();
        }, nextUpdateTime - now + 15L, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs at start-up on the DB core. Every dock stored as connected is marked disconnected. When
     * a shutdown time is known, its last-seen time is moved to that time if the last-seen time is
     * missing or DateUtil.isAfter puts the shutdown time after it. All changes are committed
     * together.
     */
    private void cleanupConnectedDockControllerStates(Date lastShutdownTime) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            List<DockController> dockControllers = ctxt.db.dockControllers.getAllDockControllersRecordedAsConnected();
            for (DockController d: dockControllers) {
                if (lastShutdownTime != null &&
                    (d.getLastSeenTime() == null ||
                     DateUtil.isAfter(lastShutdownTime, d.getLastSeenTime()))) {
                    d.setLastSeenTime(lastShutdownTime);
                }
                d.setConnected(false);
            }
            ctxt.commit();
        }
    }

    public void handleSiteDockControllerStateMetadata(List<DockControllerStateMetadata> dcs, VdsClientSession session, MetadataImportCache importCache) {
        dockControllerManager.handleSiteDockControllerStateMetadata(dcs, session, importCache);
    }

    /**
     * The import cache is keyed by the metadata object, so within one import the same metadata
     * gives the same DockController without asking the manager again. Null metadata returns null.
     */
    public DockController importDockControllerMetadata(DockControllerMetadata dcMetadata, MetadataImportCache importCache) {
        if (dcMetadata == null)
            return null;

        DockController dc = importCache.dockControllerMap.get(dcMetadata);
        if (dc == null) {
            DockControllerController dcc = dockControllerManager.createOrFindRemoteDockController(dcMetadata);
            dc = dcc.getDockController();
            importCache.dockControllerMap.put(dcMetadata, dc);
        }

        return dc;
    }

    public void expireReplicatedEstateInfoForOfflineSites() {
        dockControllerManager.expireReplicatedEstateInfoForOfflineSites();
    }

    /**
     * Queued under the dock's DID; the upgrade manager decides when it starts.
     */
    public void queueAutoUpgrade(DockControllerController dc) {
        autoUpgradeManager.queueTargetUpgrade(dc.getDid(), dc);
    }

    public void kickAutoUpgrader() {
        autoUpgradeManager.tryStartNextAutoUpgrade();
    }

    /**
     * Reports completion to the upgrade manager under the dock's DID, with a fixed reason text.
     */
    public void dockControllerUpgraded(DockControllerController dcc) {
        autoUpgradeManager.upgradeComplete(dcc.getDid(), "dock controller reported upgrade completed");
    }

    /**
     * Finds an image of one of the dock platform types that supports the specified hardware revisions,
     * preferring a default image. The result is cached per hardware revision combination.
     * @param hardwareRevision The hardware revision supported by the expected image
     * @param upgradeExtraHwRevs The extra hardware revisions supported by the expected image
     * @return Any image matching the specification, or null if none
     */
    public DeviceImage getDockControllerImageForRevision(String hardwareRevision, List<String> upgradeExtraHwRevs) {
        // An empty or null revision returns null before any lookup and without touching the cache.
        if (StringUtil.isEmpty(hardwareRevision))
            return null;

        // The lock on imageCache also guards against clear() in the settings listener, so a lookup
        // never mixes results from before and after an image change.
        synchronized(imageCache) {
            DcImageCacheKey cacheKey = new DcImageCacheKey(hardwareRevision, upgradeExtraHwRevs);
            DeviceImage cachedImage = imageCache.get(cacheKey);
            if(cachedImage == null) {
                try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                    DeviceImageHwRequirements hwRequirements = new DeviceImageHwRequirements(hardwareRevision, upgradeExtraHwRevs);
                    for(DeviceImage.DeviceImageType type: DeviceImage.DOCK_PLATFORM_TYPES) {
                        List<DeviceImage> images = ctxt.db.deviceImages.getImages(false, type, hwRequirements);
                        for(DeviceImage image: images) {
                            // Keeps the first image found unless a later one is the default and
                            // the current one is not. So the first default image across all dock
                            // platform types wins, and the first image at all is used when none is
                            // the default.
                            if((cachedImage == null) || (!cachedImage.getIsDefault() && image.getIsDefault())) {
                                cachedImage = image;
                            }
                        }
                    }

                    imageCache.put(cacheKey, cachedImage);
                }
            }
            return cachedImage;
        }
    }

    /**
     * Repeats the start-up licence check whenever the licensed features change.
     */
    private class LicenceChangeListener implements PssServerListener.DynamicLicenceStateListener {

        @Override
        public void licensedFeaturesChanged() {
            disableBasOnDcsWhenNotLicenced();
        }
    }

    /**
     * Only acts on the DB core when BAS is not licensed. Every dock with BAS enabled has it
     * disabled, with a null audit session, and the DIDs it touched are logged as one
     * comma-separated warning.
     */
    final void disableBasOnDcsWhenNotLicenced() {
        if (logic.gridLogic().isDbCore() && !PssOptionalFeature.hasBas()) {
            // The map step both disables BAS and yields the DID; toList forces it to run for every
            // matching dock.
            List<String> disabledOnDcs = dockControllerManager.getDockControllers()
                .stream()
                .filter(DockControllerController::getBasEnabled)
                .map(dc -> {
                    dockControllerDisableBas(dc, null);
                    return dc.getDid();
                }).toList();
            if (!disabledOnDcs.isEmpty() && LOG.doWarning()) {
                LOG.warn("RTA feature no longer licenced; automatically DISABLED on DCs: " + disabledOnDcs.stream().collect(Collectors.joining(",")));
            }
        }
    }

    /**
     * Passes only registered agents of dock-controller type on to the add and remove handlers;
     * sessions with no registered agent are ignored.
     */
    private class SessionListener implements ExternalAgentDeviceManager.AgentSessionListener {

        @Override
        public void agentSessionAdded(ExternalAgentSession session) {
            ExternalAgentAdto agent = session.getRegisteredAgent();
            if(agent != null && agent.agentType == ExternalAgentType.dock_controller)
                updateAgentModeDockController(session, agent, session.getRegistrationRemoteIpAddr(), session.getRegistrationRemoteClientName());
        }

        @Override
        public void agentSessionRemoved(ExternalAgentSession session) {
            ExternalAgentAdto agent = session.getRegisteredAgent();
            if(agent != null && agent.agentType == ExternalAgentType.dock_controller)
                removeAgentModeDockController(agent);
        }

    }

    /**
     * Reacts to configuration changes. A device-image change clears the image cache, an
     * image-settings change resets the upgrade window, either one makes the manager re-check
     * auto-upgrades, and an RFID change pushes the new RFID config to the manager.
     */
    private class DockControllerSettingsListener implements PssServerListener.ConfigChangeListener {
        @Override
        public void configurationChanged(ConfigChangeInfo changes) {
            if (changes.deviceImagesUpdated) {
                synchronized(imageCache) {
                    // Clearing under the same lock as the lookup makes the next
                    // getDockControllerImageForRevision read the updated images from the database.
                    imageCache.clear();
                }
            }
            if (changes.deviceImageSettingsUpdated) {
                autoUpgradeManager.updateActiveWindow(logic.getSettings().getDcAutoUpgradeWindowStartTime(),
                        logic.getSettings().getDcAutoUpgradeWindowEndTime());
            }
            if (changes.deviceImageSettingsUpdated
                    || changes.deviceImagesUpdated) {
                dockControllerManager.reevaluateAutoUpgrade();
            }
            if (changes.rfidSettingsUpdated) {
                dockControllerManager.updateRfidSettings(logic.rfidLogic().getRfidConfig());
            }
        }
    }

    public long getRtaDeviceCount() {
       return dockControllerManager.getRtaDeviceCount();
    }

    /**
     * Synchronized so that two callers cannot both create a cache. It returns early when BAS is
     * unlicensed, a cache already exists, or there are no RTA devices. Any Throwable is logged; if
     * initialise throws, basCache is already assigned and later calls do not try again.
     */
    public synchronized void maybeInitBasCache() {
        try {
            if(!PssOptionalFeature.hasBas() || basCache != null)
                return;

            long count = getRtaDeviceCount();
            if(count == 0) {
                return;
            }

            LOG.info("Initialising RTA Cache. DC : %s",  count);
            basCache = new BasCache(logic, listeners);
            basCache.initialise();
        } catch(Throwable e) {
            LOG.error(e, "Problem with RTA Cache initialisation.");
        }
    }

    public BasCache getBasCache() {
        return basCache;
    }

    public TextListValuesCache getTextListCache() {
        return textListCache;
    }

    public void unitTest_resetAutoUpgrades() {
        autoUpgradeManager.unitTest_resetAutoUpgrades();
    }

    /**
     * Enabling sends a fresh bootstrap configuration to the dock; disabling runs the full disable
     * path, including key removal.
     */
    public void updateBasEnable(DockControllerController dc, AuditSession auditSession, boolean enabled) {
        if(enabled) {
            basBootstrapConfigureDockController(dc.getDid(), new DockControllerBasConfiguration(), auditSession);
        } else {
            dockControllerDisableBas(dc, auditSession);
        }
    }

    /**
     * Returns an empty set when no offload-defaults custom field is configured; otherwise the set
     * comes from the shared text-list cache.
     */
    public Set<String> getOffloadDefaultsForActiveCustomField() {
        CustomField customField = logic.customFieldsLogic().getOffloadDefaultsField();
        if (customField == null) {
            return Collections.emptySet();
        }

        return textListCache.getCacheForCustomField(customField);
    }
}
