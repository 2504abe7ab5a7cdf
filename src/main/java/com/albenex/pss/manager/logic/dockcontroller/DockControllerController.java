/*
 * Holds the live state of one dock controller. It wraps the persisted DockController entity and
 * adds state that is not saved: addresses, agent API details, capability flags, a timed temporary
 * state and upgrade status. Changes arrive as DockControllerStatusUpdate objects through update().
 * That method applies them under this object's lock via applyUpdate, saves the entity when it
 * changed, and fires listener events. State replicated from a remote site goes through
 * updateFromSiteMetadata, which decodes a bit mask to accept, reject or push state back. As a
 * DownloadBandwidthManager it reports the lower of its rate-limit value and its interface speed.
 * It must be built with create(), which registers with the download manager before the first rate
 * limit is applied.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.RateLimitEvaluator;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.device.security.DeviceSecurityStatusEvaluation;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityEvaluator;
import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadManagerDockControllerRegistration;
import com.albenex.pss.manager.logic.vds.EstateReplicationUtil;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.vma.VmaConfigurationAdaptor;
import com.albenex.pss.manager.metadata.DockControllerStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.DockControllerBasState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.StaticNetworkOptions;
import com.albenex.pss.manager.model.TouchAssignChargeCriteria;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerDeviceSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDockAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.manager.webserver.auth.ClientSecurityInfo;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import jakarta.persistence.OptimisticLockException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Every mutating path ends in the synchronized update(), so field changes made through it are
 * serialised on this instance.
 */
public class DockControllerController implements DownloadBandwidthManager
{
    /**
     * Prefix joined with the device id in getLogFileName.
     */
    public static final String LOG_PREFIX = "dc_";
    
    public static final long TIMEOUT_MS = 15000l;
    
    public enum Mode {
        OPEN,
        /**
         * With Gson the value "ASSOCIATED" is also read as CONFIGURED, while writing always emits
         * "CONFIGURED".
         */
        @SerializedName(value = "CONFIGURED", alternate = "ASSOCIATED")
        CONFIGURED;
    }
    
    public static enum DockFamily {
        GENERIC,
        DOCK_CONTROLLER,
        SMART_DOCK
    }
    
    /**
     * Each type carries its family and an interface bandwidth that getMaximumBandwidth compares
     * against bits-per-second values, so GENERIC's 1000000000 acts as 1,000,000,000 bps there.
     */
    public static enum DockType {
        GENERIC(DockFamily.GENERIC, 1000000000l),
        OLIMEX_OLINUXINO_A20(DockFamily.DOCK_CONTROLLER, 100000000),
        E048(DockFamily.DOCK_CONTROLLER, 360000000),
        V500_SMART_DOCK(DockFamily.SMART_DOCK, 1000000000l),
        V200_SMART_DOCK(DockFamily.SMART_DOCK, 1000000000l),
        VX650_SMART_DOCK(DockFamily.SMART_DOCK, 1000000000l);

        private final DockFamily dockFamily;
        public DockFamily getFamily() {
            return dockFamily;
        }
        
        private final long interfaceBandwidth;
        
        DockType(DockFamily dockFamily, long interfaceBandwidth)
        {
            this.dockFamily = dockFamily;
            this.interfaceBandwidth = interfaceBandwidth;
        }
        
        public long getInterfaceBandwidth()
        {
            return interfaceBandwidth;
        }

        /**
         * Matches by prefix and the first matching test wins, so "e048" followed by any suffix
         * gives E048. A null or unrecognised revision gives null. GENERIC is never returned here.
         */
        public static DockType forHwRevision(String hwRev)
        {
            if (hwRev == null)
                return null;
            
            if (hwRev.startsWith("A20-OLinuXino-MICRO"))
            {
                return OLIMEX_OLINUXINO_A20;
            }
            if (hwRev.startsWith("e048"))
            {
                return E048; 
            }
            if (hwRev.startsWith("e082"))
            {
                return V500_SMART_DOCK; 
            }
            if (hwRev.startsWith("e083"))
            {
                return V200_SMART_DOCK; 
            }
            if (hwRev.startsWith("e085"))
            {
                return VX650_SMART_DOCK; 
            }
            return null;
        }
    };   

    /**
     * Checked against characters 1 to 3 of the svn URL tail in isConfigureSupported. For example,
     * a tail whose substring(1, 4) is "6.0" makes configuration unsupported.
     */
    private static final List<String> unconfigurableDevices = new ArrayList<>(Arrays.asList("5.1", "6.0"));

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final PssServerListenerSet listeners;
    private final DockControllerManager dcManager;
    /**
     * The persisted record behind most getters. It is changed through entity.update in applyUpdate
     * and written by saveEntity.
     */
    private DockController entity;

    /**
     * Turns the bandwidth rule's rate-limit profile into a bits-per-millisecond value in
     * applyRateLimit.
     */
    private RateLimitEvaluator rateLimiter;
    /**
     * Last value pushed out, in bits per millisecond. Starting at Integer.MAX_VALUE makes the
     * first applyRateLimit normally see a change and push a value.
     */
    private int currentRateLimit = Integer.MAX_VALUE;

    /**
     * Set by applyUpdate when the entity changed. update() clears it and saves, so several changes
     * in one update cost one save.
     */
    private boolean entityDirty;
    /**
     * Set in applyUpdate before the entity takes the new zone. update() clears it and fires a
     * configuration change.
     */
    private boolean timeZoneChanged;
    private String basestationUuid;
    private String basestationHost;
    /**
     * Transient state shown in getStatus. A timer from rescheduleTempStateClear clears it unless
     * state is taken from a remote site.
     */
    private DockControllerTempState tempState;
    private String clientName;
    private InetAddress ipV4Address;
    private InetAddress ipV6Address;
    private List<String> upgradeExtraHwRevs;
    private DockControllerConfiguration.NetworkingType networkType;
    private StaticNetworkOptions staticNetworkOptions;
    private String imgUuid;
    private List<DeviceController> attachedDevices = new ArrayList<>();
    private String agentId;
    private String apiHost;
    private Integer apiPort;
    private Boolean apiSsl;
    private String apiKey;
    private boolean configureSupported;
    private boolean restartSupported;
    private boolean uploadLogsSupported;
    private boolean upgradeSupported;
    private DockControllerExternalAgentController agent;
    private long upgradeDownloadProgress;
    /**
     * Remote site session whose replicated state is currently accepted, or null when this manager
     * owns the state. While it is set, no temp-state expiry timer is scheduled.
     */
    private VdsClientSession acceptedDcInfoFrom;
    private Long maxUploadSpeed_bps;
    /**
     * Set in create(). applyRateLimit and bandwidth rule changes call into it, so it must exist
     * before they run.
     */
    private DownloadManagerDockControllerRegistration downloadRegistration;
    /**
     * Last status computed by evaluateAutoUpgradeStatus. It is only changed through
     * setAutoUpgradeStatus.
     */
    private DcAutoUpgradeStatus autoUpgradeStatus;
    /**
     * Image id chosen when the status became ReadyForUpgrade. checkIfUpgraded compares the
     * reported image id to it to detect success.
     */
    private String autoUpgradeImageUuid;
    /**
     * Set for one hour after a failed auto upgrade. While set, evaluateAutoUpgradeStatus yields
     * UpgradeFailed for an eligible dock.
     */
    private boolean autoUpgradeFailedRecently;
    /**
     * Generation counter for the temp-state timer. A scheduled task only acts if the counter still
     * equals the value it captured, so a replaced timer that already started does nothing.
     */
    private int tempStateClearIndex;
    private ScheduledFuture<?> clearTempStateTask;
    /**
     * Upgrade status last reported by the agent. It is reset to null whenever the connection state
     * flips in applyUpdate.
     */
    private UpgradeStatusAdto upgradeStatus;



    /**
     * Private so that callers go through create(). The rate limiter starts from the entity's
     * bandwidth rule profile, or null when no rule is set.
     */
    private DockControllerController(Logic logic, PssServerListenerSet listeners,
            DockControllerManager dcManager, DockController entity)
    {
        this.logic = logic;
        this.listeners = listeners;
        this.dcManager = dcManager;
        this.entity = entity;
        this.rateLimiter = new RateLimitEvaluator(null);
        this.rateLimiter.setProfile(entity.getBandwidthRule() == null ? null : entity.getBandwidthRule().getRateLimitProfile());
    }

    private void registerWithDownloadManager()
    {
        this.downloadRegistration = logic.getDownloadManager().registerDockController(this);
    }
    
    /**
     * The order matters: registration must come first, because applyRateLimit can call
     * downloadRegistration.setRateLimit.
     */
    public static DockControllerController create(Logic logic, PssServerListenerSet listeners,
            DockControllerManager dcManager, DockController entity)
    {
        DockControllerController dockControllerController = new DockControllerController(logic, listeners, dcManager, entity);
        dockControllerController.registerWithDownloadManager();
        dockControllerController.applyRateLimit(false, System.currentTimeMillis());
        return dockControllerController;
    }

    public DockController getDockController()
    {
        return entity;
    }
    
    public String getDid()
    {
        return entity.getDid();
    }
    
    public String getShortId()
    {
        return entity.getShortId();
    }
    
    public String getSerial()
    {
        return entity.getSerial();
    }
    
    public Mode getMode()
    {
        return entity.getMode();
    }
    
    /**
     * VISIBLE, ELSEWHERE and FORGOTTEN are told apart by entity.getDeleted(). Only VISIBLE counts
     * here.
     */
    public boolean isVisible()
    {
        return entity.getDeleted() == DeviceDeleted.VISIBLE;
    }

    public boolean isConnected()
    {
        return entity.isConnected();
    }

    public Date getFirstSeenTime()
    {
        return entity.getFirstSeenTime();
    }

    public boolean isElsewhere()
    {
        return entity.getDeleted() == DeviceDeleted.ELSEWHERE;
    }    
    
    public Date getLastSeenTime()
    {
        return entity.getLastSeenTime();
    }

    public AuditLocation getLastKnownLocation()
    {
        return entity.getLocation();
    }

    public String getBasestationUuid()
    {
        return basestationUuid;
    }

    public String getBasestationHost()
    {
        return basestationHost;
    }

    public VdsSiteBandwidthRule getBandwidthRule()
    {
        return entity.getBandwidthRule();
    }

    public String getUseRfidReaderFrom()
    {
        return entity.getUseRfidReaderFrom();
    }
    
    public String getTimeZone()
    {
        return entity.getTimeZone();
    }

    public DockControllerTempState getTempState()
    {
        return tempState;
    }
    
    /**
     * Looks up the dock controller named by getUseRfidReaderFrom. It returns null when that id is
     * unset or unknown to the manager.
     */
    public String getRfidReaderFromShortId()
    {
        DockControllerController dc = dcManager.getDockController(getUseRfidReaderFrom());
        return dc == null ? null : dc.getShortId();
    }
    
    public DockControllerBasState getBasState()
    {
        return entity.getBasState();
    }
    
    /**
     * Checks run in a set order: an agent-reported dock lock first, then any temp state, then mode
     * combined with connection. A temp state value not listed in the switch falls through to the
     * mode check.
     */
    public DockControllerStatus getStatus()
    {
        if (agent != null && agent.isDockLocked())
        {
            return DockControllerStatus.Locked;
        }

        if (tempState != null)
        {
            switch (tempState) {
            case CONFIGURATION_STARTED:
                return DockControllerStatus.ConfigStarted;
            case CONFIGURATION_COMPLETE:
                return DockControllerStatus.ConfigComplete;
            case CONFIGURATION_FAILED:
                return DockControllerStatus.ConfigFailed;
            case RESTARTING:
                return DockControllerStatus.Restarting;
            case RESTART_FAILED:
                return DockControllerStatus.RestartFailed;
            case UPGRADING:
                return DockControllerStatus.FirmwareUpgrade;
            }
        }

        Mode mode = getMode();
        if (mode == Mode.OPEN)
        {
            return isConnected() ? DockControllerStatus.OpenConnected : DockControllerStatus.OpenDisconnected;
        }
        else
        {
            return isConnected() ? DockControllerStatus.ConfiguredConnected : DockControllerStatus.ConfiguredDisconnected;
        }
    }
    
    /**
     * True only when connected and no operation is running. Finished or failed configuration and
     * failed restart count as idle, while started configuration, restarting and upgrading block
     * actions.
     */
    public boolean isReadyForManagementAction() 
    {
        return entity.isConnected() && (tempState == null || 
                tempState == DockControllerTempState.CONFIGURATION_COMPLETE ||
                tempState == DockControllerTempState.CONFIGURATION_FAILED ||
                tempState == DockControllerTempState.RESTART_FAILED);
    }

    public DockControllerConfiguration.NetworkingType getNetworkType()
    {
        return this.networkType;
    }

    public StaticNetworkOptions getStaticNetworkOptions()
    {
        return this.staticNetworkOptions;
    }

    public String getHardwareRevision()
    {
        return entity.getHardwareRevision();
    }

    public List<String> getUpgradeExtraHwRevs()
    {
        return upgradeExtraHwRevs;
    }
    
    public String getSvnUrlTail()
    {
        return entity.getSvnUrlTail();
    }

    /**
     * Returns the same svn URL tail as getSvnUrlTail. Version comparisons in
     * evaluateAutoUpgradeStatus use it.
     */
    public String getBareSoftwareVersion()
    {
        return entity.getSvnUrlTail();
    }

    public String getImgUuid()
    {
        return imgUuid;
    }

    /**
     * Prefers IPv4. It falls back to IPv6 and returns null when neither is known.
     */
    public InetAddress getBestAddress()
    {
        return this.ipV4Address == null ? this.ipV6Address : this.ipV4Address;
    }

    /**
     * A rule is returned only when it is marked as a bandwidth group. Otherwise the download
     * manager gets null.
     */
    @Override
    public VdsSiteBandwidthRule getSharedBandwidthRuleOrNull()
    {
        VdsSiteBandwidthRule bandwidthRule = entity.getBandwidthRule();
        if (bandwidthRule != null && bandwidthRule.getBandwidthGroup())
        {
            return bandwidthRule;
        }
        return null;
    }

    @Override
    public boolean isSlowDownloadDockController()
    {
        if (entity.getBandwidthRule() == null)
        {
            return false;
        }
        return entity.getBandwidthRule().getSlow();
    }

    @Override
    public boolean isHighPriorityDownload()
    {
        return entity.getHighPriority();
    }

    /**
     * Precedence is client name, then "IPv4 (IPv6)" when both are known, then whichever single
     * address exists, else null.
     */
    public String getDisplayAddress()
    {
        if (this.clientName != null)
        {
            return this.clientName;
        }

        if (this.ipV6Address != null && this.ipV4Address != null)
        {
            return this.ipV4Address.getHostAddress() + " (" + this.ipV6Address.getHostAddress() + ")";
        }

        if (this.ipV4Address != null)
        {
            return this.ipV4Address.getHostAddress();
        }

        if (this.ipV6Address != null)
        {
            return this.ipV6Address.getHostAddress();
        }

        return null;
    }
    
    public List<DeviceController> getAttachedDevices()
    {
        return attachedDevices;
    }

    /**
     * Replaces the list reference rather than copying it, then notifies listeners.
     */
    public void updateDeviceList(List<DeviceController> attachedDevices)
    {
        this.attachedDevices = attachedDevices;
        listeners.fireDockControllerStatusChanged(this);
    }
    
    public String getAgentId()
    {
        return agentId;
    }

    public String getApiHost()
    {
        return apiHost;
    }
    
    public Integer getApiPort()
    {
        return apiPort;
    }

    public Boolean getApiSsl()
    {
        return apiSsl;
    }
    
    public String getApiKey()
    {
        return apiKey;
    }

    /**
     * Needs the agent flag, an svn tail whose characters 1 to 3 are not listed in
     * unconfigurableDevices, and a local dock. The tail must have at least four characters or
     * substring throws.
     */
    public boolean isConfigureSupported()
    {
        String svnTail = getSvnUrlTail();
        
        return configureSupported && svnTail != null && 
                !unconfigurableDevices.contains(svnTail.substring(1, 4)) && isLocal();
    }
    
    public boolean isRestartSupported()
    {
        return restartSupported && isLocal();
    }
    
    public boolean isUploadLogsSupported()
    {
        return uploadLogsSupported && isLocal();
    }
    
    /**
     * Beyond the flag and locality, upgrade is offered only when no upgrade status is known or the
     * status has flag 'i' set.
     */
    public boolean isUpgradeSupported()
    {
        return upgradeSupported && isLocal() &&
                (upgradeStatus == null || upgradeStatus.isFlagSet('i'));
    }

    public DockControllerExternalAgentController getAgent()
    {
        return agent;
    }
    
    public void setAgent(DockControllerExternalAgentController agent)
    {
        this.agent = agent;
    }
    
    /**
     * Reads the agent once into a local variable, so a concurrent delete() clearing the field
     * cannot cause a null between the check and the use. The agent's evaluation is combined with
     * the VMA configuration's two warning switches.
     */
    public DeviceSecurityStatusEvaluation getSecurityStatusEvaluation()
    {
        DockControllerExternalAgentController agentController = this.agent;
        
        if (agentController == null)
        {
            return null;
        }
        
        ExternalAgentSecurityEvaluator.ExternalAgentSecurityEvaluation dockEvaluation = agentController.getSecurityEvaluation();
        VmaConfigurationAdaptor configurationAdaptor = logic.vmaLogic().getConfigurationAdaptor();
        return new DeviceSecurityStatusEvaluation(dockEvaluation, 
                configurationAdaptor.shouldShowClientToServerVerificationWarnings(),
                configurationAdaptor.shouldShowServerToClientVerificationWarnings());
    }
    
    
    /**
     * Walks agent, then session, then registered agent, returning null at the first missing link.
     * getFirmware and getConfiguration depend on this.
     */
    private ExternalAgentAdto getAgentAdto()
    {
        DockControllerExternalAgentController agent = this.agent;
        
        if (agent == null)
        {
            return null;
        }
        
        ExternalAgentSession session = agent.getAgentSession();
        
        if (session == null)
        {
            return null;
        }
        
        return session.getRegisteredAgent();
    }
    
    public PssFirmwareAdto getFirmware()
    {
        ExternalAgentAdto agentInfo = getAgentAdto();
        
        if (agentInfo == null)
        {
            return null;
        }
        
        return agentInfo.firmware;
    }
    
    public long getUpgradeDownloadProgress()
    {
        return upgradeDownloadProgress;
    }

    public DockControllerConfiguration getConfiguration()
    {
        ExternalAgentAdto agentInfo = getAgentAdto();
        
        if (agentInfo == null)
        {
            return null;
        }
        
        return agentInfo.dockControllerConfiguration;
    }
    
    /**
     * Writes the audit entry first, then applies the rule through update with local=true. The
     * setBandwidthRule flag lets a null rule mean "clear" rather than "not part of this update".
     */
    public void setBandwidthRule(VdsSiteBandwidthRule bandwidthRule, boolean highPriority,
            AuditSession auditSession)
    {
        AuditTemplateTypeWithArgs auditInfo = getAuditInfoForSetBandwidthRule(bandwidthRule);
        logic.auditLogic().log(new AuditEntryBuilder().withAuditSession(auditSession), auditInfo);
        
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(null);
        update.highPriority = highPriority;
        update.bandwidthRule = bandwidthRule;
        update.setBandwidthRule = true;
        update(update, true);
    }
    
    /**
     * Picks the cleared or applied template. The applied form also records the rule name next to
     * the serial.
     */
    private AuditTemplateTypeWithArgs getAuditInfoForSetBandwidthRule(VdsSiteBandwidthRule bandwidthRule)
    {
        if (bandwidthRule == null)
        {
            return new AuditTemplateTypeWithArgs(AuditTemplateType.DOCKCONTROLLER_APPLY_BANDWIDTH_RULE_CLEARED,
                    List.of(getSerial()));
        }
        else
        {
            return new AuditTemplateTypeWithArgs(AuditTemplateType.DOCKCONTROLLER_APPLY_BANDWIDTH_RULE_APPLIED,
                    List.of(getSerial(), bandwidthRule.getName()));
        }
    }

    /**
     * Audited like setBandwidthRule. The setRfidConfig flag makes a null source mean clearing the
     * RFID reader setting.
     */
    public void setRFIDConfig(String useRfidReaderFrom, AuditSession auditSession)
    {
        AuditTemplateTypeWithArgs auditInfo = getAuditInfoForSetRfidConfig(useRfidReaderFrom);
        logic.auditLogic().log(new AuditEntryBuilder().withAuditSession(auditSession), auditInfo);
        
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(null);
        update.useRfidReaderFrom = useRfidReaderFrom;
        update.setRfidConfig = true;
        update(update, true);
    }
    
    private AuditTemplateTypeWithArgs getAuditInfoForSetRfidConfig(String useRfidReaderFrom)
    {
        if (useRfidReaderFrom == null)
        {
            return new AuditTemplateTypeWithArgs(AuditTemplateType.DOCKCONTROLLER_APPLY_RFID_CONFIGURATION_CLEARED,
                    List.of(getSerial()));
        }
        else
        {
            return new AuditTemplateTypeWithArgs(AuditTemplateType.DOCKCONTROLLER_APPLY_RFID_CONFIGURATION_APPLIED,
                    List.of(getSerial(), useRfidReaderFrom));
        }
    }

    /**
     * Touch-assign criteria are only sent when defaults are not used. The text list cache is
     * updated with the old entity map and the new map before update() replaces the entity's value,
     * so the old values are still readable.
     */
    public void setDeviceSettings(DockControllerDeviceSettingsAdto adto, PssUserOrGroup autoChangeOwner,
            Map<CustomField, Variant> offloadDefaults)
    {
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(null);
        update.useDefaultDeviceSettings = adto.useDefaultSettings;
        update.timeZone = adto.timeZone;
        if (!update.useDefaultDeviceSettings)
        {
            update.touchAssignChargeCriteria = new TouchAssignChargeCriteria(
                    adto.touchAssignFullBatteryRequired, adto.touchAssignMinChargeTimeMinutes);
        }
        update.autoChangeOwner = autoChangeOwner;
        if (offloadDefaults != null)
        {
            update.offloadDefaults = offloadDefaults;
            logic.dockControllerLogic().getTextListCache().update(entity.getOffloadDefaults(), offloadDefaults);
        }
        update(update, true);
    }

    /**
     * Clears the agent field before tearing down its session, so other threads stop reaching a
     * dying agent. The final update marks the dock disconnected and FORGOTTEN with local=true,
     * which pushes the deletion to any accepted remote site.
     */
    public void delete()
    {
        DockControllerExternalAgentController agent = this.agent;
        this.agent = null;
        
        if (agent != null)
        {
            ExternalAgentSession session = agent.getAgentSession();
            if (session != null)
            {
                session.tearDown();
            }
        }
        
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(null);
        update.setConnected(false, true);
        update.deleted = DeviceDeleted.FORGOTTEN;
        update(update, true);
    }
    
    /**
     * Nothing happens unless applyUpdate reports a change. Local updates then push visibility or
     * deletion to the data source site, the entity is saved once, a time zone change fires a
     * configuration event, and a status event always follows.
     */
    public synchronized void update(DockControllerStatusUpdate statusUpdate, boolean local)
    {
        if (applyUpdate(statusUpdate))
        {
            if (local)
            {
                if (statusUpdate.deleted == DeviceDeleted.VISIBLE)
                {
                    // A local update that makes the dock visible tells the accepted remote site
                    // the dock is elsewhere. That push also drops acceptedDcInfoFrom.
                    pushDcStateToDataSourceSite(null, true, null);
                }
                else if (statusUpdate.deleted == DeviceDeleted.FORGOTTEN)
                {
                    pushDcStateToDataSourceSite(null, false, entity.getDeletedTime());
                }
            }
            if (entityDirty)
            {
                entityDirty = false;
                saveEntity();
            }
            if (timeZoneChanged)
            {
                timeZoneChanged = false;
                ConfigChangeInfo cci = new ConfigChangeInfo();
                cci.dockControllerTimeZoneChanged = this;
                listeners.fireConfigurationChanged(cci);
            }
            listeners.fireDockControllerStatusChanged(this);
        }
    }
    
    /**
     * Inserts a transient entity and updates a persisted one. On an optimistic lock conflict for a
     * persisted entity, the local state wins: the stored version number is copied in and the
     * update is retried. Every failure, including the rethrown conflict for a transient entity,
     * ends in the outer catch and is only logged.
     */
    private void saveEntity() {
        try
        {
            try (PssHibernateThreadContext ctxt = logic.getContext())
            {
                if (entity.isTransient())
                {
                    ctxt.db.dockControllers.save(entity);
                }
                else
                {
                    ctxt.db.dockControllers.update(entity);
                }
                ctxt.commit();
            } catch (OptimisticLockException e) {
                if (entity.isTransient())
                {
                    throw e;
                }
                LOG.warn("DC entity for %s changed in DB - overwriting", entity.getDid());
                // ok -we were overwritten ... just copy the changes over a newly pulled object
                try (PssHibernateThreadContext ctxt = logic.getContext())
                {
                    // Reloads the stored row only to learn its current version number. That number
                    // is copied onto our entity so the retried update matches it.
                    DockController dbEntity = ctxt.db.dockControllers.get(entity);
                    if (dbEntity != null)
                    {
                        entity.setVersion(dbEntity.getVersion());
                    }
                    // Detaches the freshly loaded copy so that only our entity is written by the
                    // following update.
                    ctxt.db.dockControllers.evict(dbEntity);
                    ctxt.db.dockControllers.update(entity);
                    ctxt.commit();
                }
            }
        } catch (Throwable t) {
            LOG.error(t, "Failed to save DC entity %s %s", entity.getId(), entity.getDid());
        }
    }

    /**
     * computeIfSiteDataValid returns a bit mask. Bit 1 means accept the site's data, 2 reject it,
     * 4 tell the old site the dock is elsewhere, 8 copy the site's deletion, and 0x10 push our
     * deletion. For example, 9 means accept the site's fields and copy its deletion state.
     */
    public synchronized void updateFromSiteMetadata(DockControllerStateMetadata dsm, VdsClientSession session, MetadataImportCache importCache) 
    {
        int repl = EstateReplicationUtil.computeIfSiteDataValid(acceptedDcInfoFrom, entity.getDeleted(),
                entity.getLocation(), entity.isConnected(), entity.getLastSeenTime(), entity.getDeletedTime(),
                session, dsm.deleted, dsm.isConnected(), dsm.lastSeen);
        
        boolean acceptSiteDcInfo = (repl & 1) != 0; 
        boolean rejectSiteDcInfo = (repl & 2) != 0;
        boolean elsewhereDcAtOldSite = (repl & 4) != 0;
        boolean copySiteDeletion = (repl & 8) != 0;
        boolean pushDeletionToSite = (repl & 0x10) != 0;
        
        // Must run before acceptedDcInfoFrom is replaced. The null session makes the push go to
        // the previously accepted site, which is the old site.
        if (elsewhereDcAtOldSite)
        { 
            // Let old site know dc is elsewhere
            pushDcStateToDataSourceSite(null, true, null);
        }

        if (acceptSiteDcInfo)
        { 
            // We are confident of external site's information and will accept it
            acceptedDcInfoFrom = session;
            session.getSite().setHasReplicatedEstateState();
        }

        if (rejectSiteDcInfo || pushDeletionToSite)
        { 
            // We have made changes to dc - push them to the external site
            pushDcStateToDataSourceSite(session, rejectSiteDcInfo, pushDeletionToSite ? entity.getDeletedTime() : null);
        }

        // Only this path passes local=false to update, so the change is not pushed straight back
        // to the site it came from.
        if (acceptSiteDcInfo || copySiteDeletion)
        {
            DockControllerStatusUpdate update = new DockControllerStatusUpdate(getDid());
            if (acceptSiteDcInfo)
            { 
                // Accept external updates
                copyStateReplicationFieldsToUpdate(update, dsm, session.getSite().getBasestationEntity(), importCache);
            }
            if (copySiteDeletion)
            { 
                // Accept external deletion
                copyStateReplicationDeletionToUpdate(update, dsm);
            }
            
            // Remote-sourced state reports all four capability arguments as false.
            update.setCapabilities(false, false, false, false);
            update(update, false);
        }
    }

    /**
     * A null session falls back to the accepted site, and with neither set nothing is sent.
     * Sending "elsewhere" also ends acceptance of that site's data.
     */
    private void pushDcStateToDataSourceSite(VdsClientSession session, boolean elseWhere, Date forgetTime) 
    {
        if (session == null)
        {
            session = acceptedDcInfoFrom;
        }
        if (session != null)
        {
            LOG.info("%s: Update site %s - %s %s", getDid(), session.getSite(), elseWhere ? "elsewhere" : "",
                    forgetTime != null ? "push deletion" : "");
            session.updateSiteDockController(this.getDid(), elseWhere, forgetTime);
            if (elseWhere)
            {
                acceptedDcInfoFrom = null;
            }
        }
    }

    /** Expires dock controller state replicated from data source site when it is offline */
    void expireReplicatedEstateInfoIfSiteOffline()
    {
        // The field is read once without the lock, then checked again under the lock. If another
        // thread changed it meanwhile, the expiry is skipped.
        VdsClientSession s = acceptedDcInfoFrom;
        if (s != null && s.getSite().getSession() == null)
        {
            synchronized (this)
            {
                if (s == acceptedDcInfoFrom) 
                {
                    acceptedDcInfoFrom = null;
                    DockControllerStatusUpdate update = new DockControllerStatusUpdate(getDid());
                    // The dock is marked disconnected with local=true, because its state is no
                    // longer backed by a live remote session.
                    update.setConnected(false, true);
                    update(update, true);
                }
            }
        }
    }

    /** Update for dock controller state data which can be accepted from remote site / cvm */
    private void copyStateReplicationFieldsToUpdate(DockControllerStatusUpdate update, DockControllerStateMetadata dcsm, Basestation siteBasestation, MetadataImportCache importCache)
    {
        // Copies every replicated field and sets clearAnyTempState, so a temp state held here is
        // dropped in favour of the remote one.
        update.shortId = dcsm.dc.getShortId();
        update.serial = dcsm.serial;
        update.connected = dcsm.isConnected();
        update.tempState = dcsm.getTempState();
        update.clearAnyTempState = true;
        update.mode = dcsm.mode;
        // The location is imported only when it differs. A matching location keeps the existing
        // local object and its base station.
        if (dcsm.location != null && !dcsm.location.isSameAs(this.entity.getLocation()))
        {
            // If location already matches, keep this vms existing location (which includes its base station)
            update.location = logic.importAuditLocation(dcsm.location, siteBasestation, importCache);
        }
        update.svnUrlTail = dcsm.svnUrlTail;
        update.firstSeen = dcsm.firstSeen;
        update.lastSeen = dcsm.lastSeen; 
        update.type = dcsm.type; 
        update.hwRev = dcsm.hwRev;
        update.timeZone = dcsm.timeZone;
    }
    private void copyStateReplicationDeletionToUpdate(DockControllerStatusUpdate update, DockControllerStateMetadata dsm)
    {
        // A remote deleted flag becomes FORGOTTEN. Otherwise the dock becomes VISIBLE, which also
        // undoes an ELSEWHERE state.
        update.deleted = dsm.deleted ? DeviceDeleted.FORGOTTEN : DeviceDeleted.VISIBLE;
        update.deletionTime = dsm.deletedTime;
    }
    
    /** Forces an update to forgotten / elsewhere state */
    public void handleCvmPushedStateUpdate(boolean elsewhere, Date forgetTime) {
        if (!this.entity.isConnected())
        { // Only setting remote info on offline devices
            DockControllerStatusUpdate update = new DockControllerStatusUpdate(getDid());
            if (elsewhere)
            {
                update.deleted = DeviceDeleted.ELSEWHERE;
            }
            else if (forgetTime != null)
            {
                update.deleted = DeviceDeleted.FORGOTTEN;
                update.deletionTime = forgetTime;
            }
            update(update, false);
            
            // Propagate forced update to data source site
            pushDcStateToDataSourceSite(null, elsewhere, forgetTime);
        }
    }

    /**
     * Returns true when anything listeners should see changed. Entity changes also set entityDirty
     * for update() to save.
     */
    private boolean applyUpdate(DockControllerStatusUpdate statusUpdate)
    {
        // Compared before entity.update runs. Afterwards the entity would already hold the new
        // zone and the change would not be detected.
        if (statusUpdate.timeZone != null && !StringUtil.areEqual(statusUpdate.timeZone, this.entity.getTimeZone()))
        {
            timeZoneChanged = true;
        }
        
        // Connection state before the update. It is used to detect a connect or disconnect and to
        // pick the serial for the audit.
        boolean connected = entity.isConnected();
        // Original serial number from update can get nulled when dc is seen connecting from elsewhere. keep for logging.
        String serial = connected ? this.entity.getSerial() : statusUpdate.serial;
        
        boolean entityUpdated = this.entity.update(statusUpdate);
        entityDirty |= entityUpdated;
        
        // A connection flip writes a connect or disconnect audit entry and discards any stored
        // agent upgrade status.
        boolean connectedChanged = this.entity.isConnected() != connected;
        if (connectedChanged)
        {
            if (this.entity.isConnected())
            {
                logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(), AuditTemplateType.DOCKCONTROLLER_CONNECT, this.entity.getSerial());
            }
            else
            {
                logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(), AuditTemplateType.DOCKCONTROLLER_DISCONNECT, serial);
            }
            upgradeStatus = null;
        }
        
        boolean updated = entityUpdated;
        // The address fields act as one group. If any of the three is present, or clearIPAddress
        // is set, each one takes the update's value, including null. For example, an update
        // carrying only an IPv4 address also clears the IPv6 address and client name.
        if ((statusUpdate.clearIPAddress || statusUpdate.ipV4Address != null || statusUpdate.ipV6Address != null || statusUpdate.clientName != null) &&
                !ObjectUtil.areEqual(ipV4Address, statusUpdate.ipV4Address))
        {
            this.ipV4Address = statusUpdate.ipV4Address;
            updated = true;
        }

        if ((statusUpdate.clearIPAddress || statusUpdate.ipV4Address != null || statusUpdate.ipV6Address != null || statusUpdate.clientName != null) &&
                !ObjectUtil.areEqual(ipV6Address, statusUpdate.ipV6Address))
        {
            this.ipV6Address = statusUpdate.ipV6Address;
            updated = true;
        }
        
        if ((statusUpdate.clearIPAddress || statusUpdate.ipV4Address != null || statusUpdate.ipV6Address != null || statusUpdate.clientName != null) &&
                !StringUtil.areEqual(clientName, statusUpdate.clientName))
        {
            this.clientName = statusUpdate.clientName;
            updated = true;
        }

        // Base station, image, network and API fields change only on non-null values. An update
        // can replace them but never clear them.
        if (statusUpdate.basestationUuid != null &&
                !StringUtil.areEqual(this.basestationUuid, statusUpdate.basestationUuid))
        {
            this.basestationUuid = statusUpdate.basestationUuid;
            updated = true;
        }
        
        if (statusUpdate.basestationHost != null &&
                !StringUtil.areEqual(this.basestationHost, statusUpdate.basestationHost))
        {
            this.basestationHost = statusUpdate.basestationHost;
            updated = true;
        }

        // The new image id is stored before checkIfUpgraded runs, because that method compares
        // against this.imgUuid.
        if (statusUpdate.imgUuid != null && !StringUtil.areEqual(statusUpdate.imgUuid, this.imgUuid))
        {
            this.imgUuid = statusUpdate.imgUuid;
            updated = true;
            checkIfUpgraded();
        }

        // A new temp state re-evaluates auto upgrade when connection is known. UPGRADING resets
        // download progress to 0. The timer is restarted even when the state is unchanged, which
        // extends its timeout.
        if (statusUpdate.tempState != null) 
        {
            if (this.tempState != statusUpdate.tempState)
            {
                tempState = statusUpdate.tempState;
                if (statusUpdate.connected != null || entity.isConnected())
                {
                    this.evaluateAutoUpgradeStatus(null, false);
                }
                if (tempState == DockControllerTempState.UPGRADING)
                {
                    upgradeDownloadProgress = 0l;
                }
                updated = true;
            }
            rescheduleTempStateClear();
        } 
        else if (this.tempState != null && 
                (tempState == statusUpdate.cancelTempState || statusUpdate.clearAnyTempState || connectedChanged))
        {
            tempState = null;
            updated = true;
            if (statusUpdate.connected != null || this.entity.isConnected())
            {
                this.evaluateAutoUpgradeStatus(null, false);
            }
            rescheduleTempStateClear();
        } 
        else if (statusUpdate.connected != null && evaluateAutoUpgradeStatus(null, false))
        {
            updated = true;
        }

        // Runs after the temp state branches, so a non-visible dock ends with no temp state and no
        // pending timer whatever the update carried.
        if (this.entity.getDeleted() != DeviceDeleted.VISIBLE)
        { 
            // Override - if DC is deleted, don't show any temp state
            tempState = null;
            rescheduleTempStateClear();
        }


        if (statusUpdate.networkType != null && !ObjectUtil.areEqual(this.networkType, statusUpdate.networkType))
        {
            this.networkType = statusUpdate.networkType;
            updated = true;
        }
        if (statusUpdate.staticNetworkOptions != null && 
                !ObjectUtil.areEqual(this.staticNetworkOptions, statusUpdate.staticNetworkOptions))
        {
            this.staticNetworkOptions = statusUpdate.staticNetworkOptions;
            updated = true;
        }
        if (statusUpdate.agentId != null && !StringUtil.areEqual(this.agentId, statusUpdate.agentId))
        {
            this.agentId = statusUpdate.agentId;
            updated = true;
        }
        if (statusUpdate.apiHost != null && !StringUtil.areEqual(this.apiHost, statusUpdate.apiHost))
        {
            this.apiHost = statusUpdate.apiHost;
            updated = true;
        }

        if (statusUpdate.apiPort != null && !ObjectUtil.areEqual(this.apiPort, statusUpdate.apiPort))
        {
            this.apiPort = statusUpdate.apiPort;
            updated = true;
        }

        if (statusUpdate.apiSsl != null && !ObjectUtil.areEqual(this.apiSsl, statusUpdate.apiSsl))
        {
            this.apiSsl = statusUpdate.apiSsl;
            updated = true;
        }

        if (statusUpdate.apiKey != null && !StringUtil.areEqual(this.apiKey, statusUpdate.apiKey))
        {
            this.apiKey = statusUpdate.apiKey;
            updated = true;
        }
        if (statusUpdate.configureSupported != null && statusUpdate.configureSupported != this.configureSupported)
        {
            this.configureSupported = statusUpdate.configureSupported;
            updated = true;
        }
        if (statusUpdate.restartSupported != null && statusUpdate.restartSupported != this.restartSupported)
        {
            this.restartSupported = statusUpdate.restartSupported;
            updated = true;
        }
        if (statusUpdate.uploadLogsSupported != null && statusUpdate.uploadLogsSupported != this.uploadLogsSupported)
        {
            this.uploadLogsSupported = statusUpdate.uploadLogsSupported;
            updated = true;
        }
        if (statusUpdate.upgradeSupported != null && statusUpdate.upgradeSupported != this.upgradeSupported)
        {
            this.upgradeSupported = statusUpdate.upgradeSupported;
            updated = true;
        }
        
        if (updated)
        {
            LOG.info("DC %s, applied update %s", getDid(), statusUpdate);
        }
        
        // Runs whenever the flag is set, whether or not the rule changed. It refreshes the
        // limiter's profile, pushes any new limit and tells the download registration its
        // configuration changed.
        if (statusUpdate.setBandwidthRule)
        {
            this.rateLimiter.setProfile(statusUpdate.bandwidthRule == null ? null : statusUpdate.bandwidthRule.getRateLimitProfile());
            this.applyRateLimit(false, DateUtil.currentTimeMillis());
            this.downloadRegistration.configChanged();
        }

        if (statusUpdate.maxUploadSpeed_bps != null &&
                !ObjectUtil.areEqual(statusUpdate.maxUploadSpeed_bps, this.maxUploadSpeed_bps))
        {
            this.maxUploadSpeed_bps = statusUpdate.maxUploadSpeed_bps;
            updated = true;
        }
        
        // useDefaultDeviceSettings() here already reflects entity.update. Iterating a copy means
        // the list can be replaced or changed while each device's charge status is recalculated.
        if (statusUpdate.useDefaultDeviceSettings != null || (!this.useDefaultDeviceSettings() &&
                statusUpdate.touchAssignChargeCriteria != null))
        {
            // Recalculate charging status for all devices attached to this dock controller
            new ArrayList<>(this.attachedDevices).forEach(dc -> dc.getChargeStatus().chargeCriteriaChanged());
        }

        // Extra hw revisions
        if (statusUpdate.rawHardwareRevision != null || statusUpdate.hwRev != null || statusUpdate.upgradeExtraHwRevs != null)
        {
            this.upgradeExtraHwRevs = statusUpdate.upgradeExtraHwRevs;
        }
        
        return updated;
    }

    public void updateDockStatus(ExternalAgentDockAdto dockStatus)
    {
        this.updateDockStatus(dockStatus, null);
    }

    /** Applies the dock status reported by the agent; the server to client security info may be null. */
    public void updateDockStatus(ExternalAgentDockAdto dockStatus, ClientSecurityInfo clientSecurityInfo)
    {
        boolean updates = false;
        if (dockStatus.upgradeStatus != null &&
                !ObjectUtil.areEqual(this.upgradeStatus, dockStatus.upgradeStatus))
        {
            this.upgradeStatus = dockStatus.upgradeStatus;
            updates = true;
        }
        boolean dockStatusErrorChanged = false;
        // Update the security status of the agent if available
        if (agent != null)
        {
            boolean agentUpdates = false;
            if (dockStatus.security != null)
            {
                agentUpdates |= agent.updateSecurityState(dockStatus.security);
            }
            if (clientSecurityInfo != null)
            {
                agentUpdates |= agent.updateServerToClientState(clientSecurityInfo);
            }
            // Do not update certificate info whilst firmware upgrade is in progress
            if (!isFirmwareUpgradeInProgress(dockStatus.upgradeStatus))
            {
                agentUpdates |= agent.updateCertificatesState(dockStatus.certificates);
            }
            dockStatusErrorChanged = agent.updateDockStatusError(dockStatus.error);
            
            if (agentUpdates)
            {
                agent.kickStateMachine();
            }
        }
        if (updates || dockStatusErrorChanged)
        {
            listeners.fireDockControllerStatusChanged(this);
        }
    }

    /**
     * In progress when flag 'd' or 'r' is set or any step key or text is present. A null status
     * counts as not in progress.
     */
    private boolean isFirmwareUpgradeInProgress(UpgradeStatusAdto upgradeStatus)
    {
        if (upgradeStatus == null)
        {
            return false;
        }
        
        return upgradeStatus.isFlagSet('d') || upgradeStatus.isFlagSet('r') || upgradeStatus.stepKey != null ||
                upgradeStatus.stepText != null;
    }

    
    /**
     * Cancels any pending timer, then schedules a new one only while a temp state is held and no
     * remote site supplies the state. The delay comes from the state's own timeout.
     */
    private void rescheduleTempStateClear()
    {
        if (clearTempStateTask != null)
        {
            clearTempStateTask.cancel(false);
            clearTempStateTask = null;
        }
        
        if (tempState != null && acceptedDcInfoFrom == null)
        {
    		DockControllerTempState clearState = this.tempState;
    		int clearStateId = ++tempStateClearIndex;
            clearTempStateTask = dcManager.getExecutor().schedule(() -> {
            	synchronized (this) 
            	{
                    // The task acts only if the same state is still held and no newer timer was
                    // scheduled. The nested update() call takes the same lock again, which Java
                    // monitors allow.
                    if (clearState == this.tempState && tempStateClearIndex == clearStateId)
                    {
                        clearTempStateTask = null;
                        DockControllerStatusUpdate statusUpdate = new DockControllerStatusUpdate(getDid());
                        statusUpdate.clearTempState(clearState);

                        update(statusUpdate, true);
                    }
            	}
            }, clearState.getStateTimeoutSecs(), TimeUnit.SECONDS);
        }
    }

    @Override
    public String toString()
    {
       return this.entity.toString();
    }

    /**
     * currentRateLimit is in bits per millisecond, so multiplying by 1000 gives bits per second,
     * done in long to avoid overflow. For example, a limit of 5000 gives 5,000,000 bps. An E048
     * without a reported upload speed offers 360,000,000, so the result is 5,000,000. An explicit
     * maxUploadSpeed_bps replaces the type's interface value.
     */
    @Override
    public long getMaximumBandwidth()
    {
        long rateLimitBitsPerSecond = this.currentRateLimit * 1000l;
        
        long interfaceBandwidth = maxUploadSpeed_bps != null ? maxUploadSpeed_bps.longValue() :  
                entity.getType().getInterfaceBandwidth();
        
        return Math.min(rateLimitBitsPerSecond, interfaceBandwidth);
    }
    
    @Override
    public long getAvailableBandwidthForDownload(long deviceMaxSpeed, DownloadBatch downloadBatch)
    {
        return Math.min(this.getMaximumBandwidth(), deviceMaxSpeed);
    }

    /**
     * For example, a did of "abc" gives "dc_abc_logs.zip" before sanitising.
     */
    public static String getLogFileName(String did)
    {
        return FileUtil.sanitizeFilename(LOG_PREFIX + did + "_logs.zip");
    }

    /**
     * Acts only when the changed rule is the one this dock uses. A deleted rule is cleared through
     * setBandwidthRule, which audits with the given session. Otherwise the new profile is applied
     * directly to the limiter and entity.
     */
    void bandwidthRuleUpdated(VdsSiteBandwidthRule bandwidthRule, long now, AuditSession auditSession)
    {
        synchronized (this)
        {
            if (bandwidthRule != null && ObjectUtil.areEqual(bandwidthRule, this.entity.getBandwidthRule()))
            {
                if (bandwidthRule.isDeleted())
                {
                    setBandwidthRule(null, this.entity.getHighPriority(), auditSession);
                }
                else 
                {
                    this.rateLimiter.setProfile(bandwidthRule.getRateLimitProfile());
                    entity.setBandwidthRule(bandwidthRule);
                    this.applyRateLimit(false, now);
                    this.downloadRegistration.configChanged();
                }
            }
        }
    }

    /** Applies the rate limit profile for this dock controller, 
     * if the rate limit value has changed or a resend is forced */
    @Override
    public void applyRateLimit(boolean forceResend, long now)
    {
        synchronized (this)
        {
            int newLimit = rateLimiter.getBitsPerMillisecond(0, now);
            if (newLimit != currentRateLimit || forceResend)
            {
                currentRateLimit = newLimit;
                if (agent != null)
                {
                   agent.setRateLimit(newLimit);
                }
                this.downloadRegistration.setRateLimit(this.getMaximumBandwidth());
            }
        }
    }

    /**
     * Sends the system-wide RFID configuration to the agent. It does nothing while no agent is
     * attached.
     */
    void applyRfidConfig()
    {
        synchronized (this)
        {
            if (agent != null)
            {
                agent.setRfidConfig(logic.rfidLogic().getRfidConfig());
            }
        }
    }

    /**
     * Progress is reported as a rounded percentage: 37 of 200 gives 18.5, which rounds to 19. A
     * total of 0 makes the double division NaN or infinite, which rounds to 0 or Long.MAX_VALUE.
     */
    public synchronized void firmwareDownloadProgressChange(Progress progress)
    {
        if (upgradeStatus != null)
        {
            // Hide now outdated firmware download progress if we have an upgrade status (this is after the download phase).
            return;
        }

        long newProgress = Math.round((double)progress.getDone() / progress.getTotal() * 100);
        if (upgradeDownloadProgress == newProgress)
        {
            return;
        }
        
        upgradeDownloadProgress = newProgress;

        // Each change in download progress during UPGRADING restarts the temp-state timer, so a
        // long but active download keeps the state alive.
        if (tempState == DockControllerTempState.UPGRADING)
        {
            rescheduleTempStateClear();
        }
        
        listeners.fireDockControllerStatusChanged(this);
    }

    /**
     * A dock without a recorded location counts as local, as does one whose location's base
     * station equals Basestation.LOCAL.
     */
    public boolean isLocal()
    {
        return entity.getLocation() == null || 
                Basestation.LOCAL.equals(entity.getLocation().getBasestation());
    }
    
    public static enum DcAutoUpgradeStatus {
        Disabled, Offline, NotEligible, PendingSubscription, NotDowngrading, AwaitingImage, ReadyForUpgrade, Upgrading, UpgradeFailed,
        Upgraded;
    }
    
    /**
     * For API output, both null and Disabled are reported as null.
     */
    public DcAutoUpgradeStatus getAutoUpgradeStatus(boolean forAdto)
    {
        if (forAdto)
        {
            if (autoUpgradeStatus == null || autoUpgradeStatus == DcAutoUpgradeStatus.Disabled)
            {
                return null;
            }
        }
        return autoUpgradeStatus;
    }
    
    /**
     * Fires the upgraded notification only once, since the expected id is cleared after a match.
     */
    private void checkIfUpgraded()
    {
        if (autoUpgradeImageUuid != null && StringUtil.areEqual(autoUpgradeImageUuid, this.imgUuid))
        { // Successfully upgraded to expected image uuid
            logic.dockControllerLogic().dockControllerUpgraded(this);
            autoUpgradeImageUuid = null;
        }
    }

    public boolean evaluateAutoUpgradeStatus(String targetImageVersion, boolean fire)
    {
        return evaluateAutoUpgradeStatus(targetImageVersion, fire, true);
    }
    
    /**
     * The first matching condition wins. No matching image gives NotEligible, then Disabled,
     * recent failure, no agent, and NotDowngrading when isNewerFirmwareVersion(current, image) is
     * true. A running upgrade or an image already on the agent gives Upgrading. A matching image
     * id, or matching version when no id is known, gives Upgraded. After that come no
     * subscription, no local image file, and otherwise ReadyForUpgrade.
     */
    public boolean evaluateAutoUpgradeStatus(String targetImageVersion, boolean fire, boolean queueIfReady)
    {
        boolean requiresFire = false;
        DcAutoUpgradeStatus autoUpgradeStatus;
        DeviceImage upgradeImage = logic.dockControllerLogic().getDockControllerImageForRevision(
                this.getHardwareRevision(), this.getUpgradeExtraHwRevs());
        if (upgradeImage == null)
        {
            autoUpgradeStatus = DcAutoUpgradeStatus.NotEligible;
        }
        else if (!logic.getSettings().isDcAutoUpgradeEnabled())
        {
            autoUpgradeStatus = DcAutoUpgradeStatus.Disabled;
        }
        else if (autoUpgradeFailedRecently)
        {
            autoUpgradeStatus = DcAutoUpgradeStatus.UpgradeFailed;
        }
        else if (agent == null)
        {
            autoUpgradeStatus = DcAutoUpgradeStatus.Offline;
        }
        else if (DeviceImageLogic.isNewerFirmwareVersion(
                this.getBareSoftwareVersion(), upgradeImage.getBareSoftwareVersion()))
        {
            autoUpgradeStatus = DcAutoUpgradeStatus.NotDowngrading;
        }
        else if (isUpgradeInProgress() || agent.hasUpgradeImage())
        {
            // During an upgrade, a target version for which isNewerFirmwareVersion(target, image)
            // is true is reported as NotDowngrading instead of Upgrading.
            if (targetImageVersion != null && DeviceImageLogic.isNewerFirmwareVersion(
                    targetImageVersion, upgradeImage.getBareSoftwareVersion()))
            {
                autoUpgradeStatus = DcAutoUpgradeStatus.NotDowngrading;
            }
            else
            {
                autoUpgradeStatus = DcAutoUpgradeStatus.Upgrading;
            }
        }
        else if (targetImageVersion == null && (this.imgUuid != null ?
                StringUtil.areEqual(upgradeImage.getImageId(), this.imgUuid) : 
                StringUtil.areEqual( upgradeImage.getBareSoftwareVersion(), this.getBareSoftwareVersion())))
        {
            autoUpgradeStatus = DcAutoUpgradeStatus.Upgraded;
        }
        else if (!readyToUpgrade())
        {
            autoUpgradeStatus = DcAutoUpgradeStatus.PendingSubscription;
        }
        else if (upgradeImage.getImageFile() == null)
        {
            autoUpgradeStatus = DcAutoUpgradeStatus.AwaitingImage;
        }
        else
        {
            autoUpgradeStatus = DcAutoUpgradeStatus.ReadyForUpgrade;
        }
        
        // Side effects run only on a status transition. Entering ReadyForUpgrade records the image
        // id and optionally queues the upgrade, and entering AwaitingImage starts a fetch of the
        // image from the CVM. A repeated ReadyForUpgrade only kicks the auto upgrader.
        if (setAutoUpgradeStatus(autoUpgradeStatus))
        {
            if (autoUpgradeStatus == DcAutoUpgradeStatus.ReadyForUpgrade)
            {
                autoUpgradeImageUuid = upgradeImage.getImageId();
                if (queueIfReady)
                {
                    logic.dockControllerLogic().queueAutoUpgrade(this);
                }
            }
            else if (autoUpgradeStatus == DcAutoUpgradeStatus.AwaitingImage)
            {
                logic.deviceLogic().images().initiateFetchFromCvm(upgradeImage);
            }
            
            requiresFire = true;
        }
        else if (autoUpgradeStatus == DcAutoUpgradeStatus.ReadyForUpgrade && queueIfReady)
        {
            logic.dockControllerLogic().kickAutoUpgrader();
        }
        
        if (requiresFire && fire)
        {
            listeners.fireDockControllerStatusChanged(this);
        }
        
        return requiresFire;
    }

    /**
     * Compare-and-set under the lock. Its result tells evaluateAutoUpgradeStatus whether to run
     * transition side effects.
     */
    private synchronized boolean setAutoUpgradeStatus(DcAutoUpgradeStatus status) 
    {
        if (status != autoUpgradeStatus)
        {
            this.autoUpgradeStatus = status;
            return true;
        }
        return false;
    }

    /**
     * Needs an agent whose session exists and is subscribed. Otherwise evaluateAutoUpgradeStatus
     * reports PendingSubscription.
     */
    private boolean readyToUpgrade()
    {
        return this.agent != null && this.agent.getAgentSession() != null && this.agent.getAgentSession().isSubscribed();
    }

    private boolean isUpgradeInProgress()
    {
        return tempState == DockControllerTempState.UPGRADING;
    }

    /**
     * Clears the UPGRADING state first. On error, the failure flag makes the immediate
     * re-evaluation report UpgradeFailed. A task one hour later clears the flag and evaluates
     * again.
     */
    public void autoUpgradeComplete(String error)
    {
        if (isUpgradeInProgress())
        {
            DockControllerStatusUpdate completeUpdate = new DockControllerStatusUpdate(getDid());
            completeUpdate.clearTempState(DockControllerTempState.UPGRADING);
            update(completeUpdate, true);
        }

        if (error == null)
        {
            // Success condition is for the device imageId to change at next connect
            LOG.info("Dock controller %s auto upgrade complete", getDid());
        }
        else
        {
            LOG.error("Dock controller %s failed to upgrade: %s", getDid(), error);
            autoUpgradeFailedRecently = true;
            logic.scheduleLongTask(() -> 
            {
                autoUpgradeFailedRecently = false;
                evaluateAutoUpgradeStatus(null, true);
            }, 1, TimeUnit.HOURS);
            evaluateAutoUpgradeStatus(null, true);
        }
    }

    /**
     * Returns the site whose replicated state is accepted, or null when this manager owns the
     * state.
     */
    public VdsSiteController getRemoteSiteController()
    {
        VdsClientSession s = acceptedDcInfoFrom;
        if (s != null)
        {
            return s.getSite();
        }
        return null;
    }

    public boolean useDefaultDeviceSettings()
    {
        return entity.getUseDefaultDeviceSettings();
    }

    public TouchAssignChargeCriteria getTouchAssignChargeCriteria()
    {
        return entity.getTouchAssignChargeCriteria();
    }

    public PssUserOrGroup getAutoChangeOwner()
    {
        return entity.getAutoChangeOwner();
    }

    public boolean getBasEnabled()
    {
        return entity.getBasEnabled();
    }
    
    /**
     * Expired when no request time is stored, or when the request time plus the configured seconds
     * times 1000 lies before now. For example, an expiry of 600 seconds expires 600,000 ms after
     * the request.
     */
    public boolean bootstrapRequestExpired()
    {
        return entity.getBasBootstrapRequestTime() == null || DateUtil.plusMillis(entity.getBasBootstrapRequestTime(),
                logic.getInitSettings().getBasBootstrapKeyExpiryTimeSecs() * 1000l).before(DateUtil.getNow());
    }

    public DockType getType()
    {
        return entity.getType();
    }

    public DockFamily getFamily()
    {
        return entity.getType().dockFamily;
    }

    public UpgradeStatusAdto getUpgradeStatus()
    {
        return upgradeStatus;
    }

    public String getMacAddress()
    {
        return entity.getMacAddress();
    }

    /**
     * Returns a new map holding only the configured offload-defaults field. It returns null when
     * that field is not configured or the entity has no map.
     */
    public Map<CustomField, Variant> getOffloadDefaults()
    {
        CustomField offloadDefaultsField = logic.customFieldsLogic().getOffloadDefaultsField();
        if (offloadDefaultsField != null && entity.getOffloadDefaults() != null)
        {
            return entity.getOffloadDefaults().entrySet()
                .stream()
                .filter((entry) -> entry.getKey().equals(offloadDefaultsField))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        return null;
    }

    /**
     * Delegates to the current agent and does nothing without one.
     */
    public void clearConnectionInfo()
    {
        DockControllerExternalAgentController agent = this.agent;
        
        if (agent != null)
        {
            agent.clearConnectionInfo();
        }
    }
}
