/*
 * Builds, runs and tears down the in-vehicle recording runtime. Setup resolves the hardware
 * platform and turns one of three configuration sources into an IvrConfigContainer. It then
 * configures the platform manager and builds a GPIO expression manager fed with derived inputs and
 * platform sensors. With that in place it creates the channel manager, the channel devices, the
 * recorder and the controllers that react to GPIO expressions (outputs, auto-shutdown, at-base,
 * view changes, camera power). logicInitComplete must follow setup so that network-policy and mute
 * listeners attach to the components it created; restart runs doShutdown, setup and
 * logicInitComplete in that order. Upload requests go to the IvrRecordingManager, with
 * high-priority recordings handled first.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.ivr.CCVaultJsonConverter;
import com.albenex.pss.ivr.IvrChannelManager;
import com.albenex.pss.ivr.IvrConfigContainer;
import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.IvrPlatformManager;
import com.albenex.pss.ivr.VBPatrolJsonConverter;
import com.albenex.pss.ivr.gpio.AtBaseSensor;
import com.albenex.pss.ivr.gpio.DerivedGpioInput;
import com.albenex.pss.ivr.gpio.GpioExpressionListener;
import com.albenex.pss.ivr.gpio.GpioExpressionManager;
import com.albenex.pss.ivr.gpio.GpioExpressionManagerImpl;
import com.albenex.pss.ivr.gpio.GpioValue;
import com.albenex.pss.ivr.gpio.InvalidGpioExpressionException;
import com.albenex.pss.ivr.gpio.LocalGpioOutput;
import com.albenex.pss.ivr.gpio.LocalSensor;
import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.network.NetworkPolicyManager;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.CCVaultConfigVersion;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.CCVaultDeviceConfig;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceUpdateBatch;
import com.albenex.pss.manager.logic.ivr.devAgent.IvrDevAgent;
import com.albenex.pss.manager.logic.tvm.DevAgentConnectionStatus;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.monitor.CCVaultUploadSystemWarning;
import com.albenex.pss.manager.model.monitor.IvrSystemWarning;
import com.albenex.pss.manager.model.vds.PssActiveWebSessionSummary;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.IvrChannelState;
import com.albenex.pss.manager.webserver.api.ServerStateSubscription;
import com.albenex.pss.manager.webserver.api.dto.IvrInputStateAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrViewSpecAdto;
import com.albenex.pss.manager.webserver.api.dto.WifiConfigAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.netty.channel.nio.NioEventLoopGroup;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Keeps every IVR component in a mutable field that setup fills and doShutdown tears down. Most
 * getters return an empty or null value when a component was never created, so callers must cope
 * with IVR being disabled or failing to start.
 */
public class IvrLogic extends BaseLogic {

    private static final Log LOG                        = Log.makeLog();

    /**
     * Puts high-priority recordings first and returns 0 when both share a priority; because
     * sorting an ordered stream is stable, the manager's order is kept within each group. For
     * example, priorities [false, true, false] sort to [true, false, false], and the two false
     * entries keep their original order.
     */
    private static final Comparator<IvrRecordingController> UPLOAD_COMPARATOR = (rc1, rc2) -> rc1.isHighPriority() == rc2.isHighPriority() ? 0 :
        rc1.isHighPriority() ? -1 : 1;

    /**
     * Created in setup only when the IVR feature is present; otherwise it stays null and is passed
     * as null to the platform manager. When present it is shared by the GPIO manager, the derived
     * inputs, the controllers and the shutdown timers.
     */
    private NioEventLoopGroup           executor;
    private IvrPlatformManager          platformManager;
    private IvrChannelManager           channelManager;
    private GpioExpressionManagerImpl   gpioManager;
    private IvrBehaviourConfigDto       ivrBehaviourConfig;
    /**
     * Filled by createDevicesForLocalInputs with one entry per channel and cleared on restart; a
     * non-empty map is one of the two ways isIvr returns true.
     */
    private HashMap<LocalVideoChannel, DeviceController> inputControllers          = new HashMap<>();
    private IvrRecorderController       recorder;
    private IvrAutoViewChangeController autoViewChangeController;
    private IvrStatusPanelController    statusPanelController;
    private IvrCameraPowerController cameraPowerController;
    private IvrDevAgent                 devAgent;
    private IvrPlatformType             platform;
    /**
     * Each timer is non-null only from the first listener call that finds its ignition-off
     * expression active until the expression goes inactive or doShutdown runs; the null check is
     * what stops a new count from starting on every listener call.
     */
    private ScheduledFuture<?>          idleShutdownTimer          = null;
    private ScheduledFuture<?>          immediateShutdownTimer     = null;
    private NetworkPolicyManager        networkPolicyManager;
    /**
     * SSIDs marked temporary in the in-car config; the wifiChanged listener deletes them once the
     * device joins a different network.
     */
    private List<String>                temporarySsids              = new ArrayList<>();
    private String                      ivrDid;
    /**
     * Handed to the recorder when it is created; restart sets it to the current time before
     * running setup again.
     */
    private Instant                     lastShutdownTime;
    private IvrGpioEventAuditor         gpioEventAuditor;
    private IvrInputStateMonitor        inputStateMonitor;
    /**
     * These derived inputs are created in addGpioManagerInputs and passed to the recorder and the
     * camera power controller, so GPIO expressions can refer to recording, error, sticky-login and
     * camera-power states by name.
     */
    private DerivedGpioInput            recordingStateGpio;
    private DerivedGpioInput            recordingErrorStateGpio;
    private DerivedGpioInput            stickyLoginStateGpio;
    private DerivedGpioInput            camerasPoweredGpio;
    private AtBaseSensor                atBaseGpio;
    private IvrRecordingManager         ivrRecordingManager;

    // if things haven't changed much, don't trigger a lot of changes in the UI
    private final Gson gson = MetadataGsonBuilder.createSimpleGson();
    /**
     * The platform config from the previous requiresReload call. It is null before the first call,
     * and gson turns null into the JSON text null, so the first comparison always reports a
     * change.
     */
    private IvrPlatformConfigDto oldPlatformConfig = null;
    /**
     * The wifi list from the most recent platform configuration; getVaultWifiNetworks filters it.
     */
    private List<WifiConfigAdto> wifiConfigs;

    /**
     * The recording manager is created here rather than in setup, so it outlives restart and
     * exists even when IVR is disabled; shutdown, the upload methods and
     * transitionCompletedIvrRecordings rely on it.
     */
    public IvrLogic(Logic logic, PssServerListenerSet listeners, Instant lastShutdownTime) {
        super(logic, listeners);
        this.lastShutdownTime = lastShutdownTime;
        ivrRecordingManager = new IvrRecordingManager(logic, listeners).init();
    }

    /**
     * Runs in two guarded phases. The first turns settings into a config and configures the
     * platform and GPIO layers; the second, which runs only if a config was produced, builds the
     * channels and controllers. Errors in either phase are logged and also collected by the
     * platform manager, and the method still ends by making sure a channel manager exists and by
     * turning the collected errors into warnings. restart calls it again on the same instance.
     */
    public void setup() {
        // Remembered so that, after a restart where a new channel manager could not be built, the
        // old one that doShutdown has already shut down is replaced by a placeholder instead of
        // being reused.
        IvrChannelManager previousChannelManager = channelManager;
        String settingsPlatform = logic.getInitSettings().getIvrPlatform(logic.getSite().getIvrPlatform());
        setPlatform(settingsPlatform);
        if (PssOptionalFeature.hasIvr()) {
            executor = new NioEventLoopGroup();
        }
        // The platform manager is always created, even without the IVR feature, because
        // getSensors, getErrors, getIvrChannelStates and doShutdown call it without a null check.
        platformManager = new IvrPlatformManager(executor, logic.getCodecManager(), listeners, platform, logic.getInitSettings().useFakeIo());

        IvrConfigContainer config = null;
        boolean requiresUiReload = true;
        if (PssOptionalFeature.hasIvr()) {
            IvrConfig uiConfig = logic.getSettings().getIvrConfig();

            CCPatrolInCarConfig inCarConfig = logic.getSettings().getCcPatrolInCarConfig();
            // A stored config with no type is treated as VBPATROL.
            IvrSettingsAdto.ConfigType configType = uiConfig.settings.configType == null ? IvrSettingsAdto.ConfigType.VBPATROL : uiConfig.settings.configType;

            try {
                switch (configType) {
                    case VBPATROL:
                        // The VBPATROL path converts the stored IVR config itself; the in-car
                        // settings are overlaid on it only when the CC patrol feature is present.
                        config = new VBPatrolJsonConverter(logic.getSettings().getIvrConfig(), logic.getServerBundle(), platform).getConfig();
                        if (PssOptionalFeature.hasCcPatrol()) {
                            config.applyInCarConfig(inCarConfig);
                        }
                        break;
                    case CCPATROL_MANUAL: {
                        // The manual path parses vault JSON entered in the IVR settings, while the
                        // vault path uses the JSON that updateCCVaultConfiguration stores. Either
                        // parse can return null after recording an error, and the converter then
                        // receives that null.
                        CCVaultDeviceConfig manualVaultConfig = parseVaultDeviceConfig(uiConfig.settings.ccVaultConfig);
                        config = new CCVaultJsonConverter(manualVaultConfig, inCarConfig, platform, logic.getServerBundle(), logic.getSettings().getIvrConfig()).getConfig();
                        break;
                    }
                    case CCPATROL_VAULT: {
                        CCVaultDeviceConfig vaultConfig = parseVaultDeviceConfig(logic.getSettings().getCcPatrolVaultConfigJson());
                        config = new CCVaultJsonConverter(vaultConfig, inCarConfig, platform, logic.getServerBundle(), logic.getSettings().getIvrConfig()).getConfig();
                        break;
                    }
                    default:
                        break;
                }

                config.logConfig();

                if (PssOptionalFeature.hasCcPatrol()) {
                    // Recording which networks are temporary happens before the platform is
                    // configured; a null wifi list keeps the previous set.
                    updateTemporaryNetworks(inCarConfig.wifiConfigs);
                }
                IvrPlatformConfigDto newPlatformConfig = config.getPlatformConfig();
                // The platform is configured before the GPIO manager is built, because
                // addGpioManagerInputs registers the sensors that this configuration creates.
                platformManager.configure(newPlatformConfig, logic.getWifiTempDir());
                wifiConfigs = newPlatformConfig.wifiConfigs;

                // requiresReload also stores this config as the baseline for the next setup. If
                // anything above throws, requiresUiReload stays true, so sticky and default users
                // are still set up.
                requiresUiReload = requiresReload(newPlatformConfig);

                if (requiresUiReload) {
                    listeners.fireStateReloadRequired(ServerStateSubscription.ServerStateReloadReason.IVR_SETTINGS_CHANGE);
                }

                // A new GPIO manager is created on every setup, so listeners registered by a
                // previous run are not carried over; doShutdown shuts the old one down.
                gpioManager = new GpioExpressionManagerImpl(executor);
                addGpioManagerInputs();

                // The auditor receives the platform sensors only after configure has created them.
                gpioEventAuditor = new IvrGpioEventAuditor(logic, platformManager.getSensors());

                ivrBehaviourConfig = config.getBehaviour();

            } catch (Throwable t) {
                // Errors are logged and not rethrown, so setup continues to the placeholder
                // channel manager and the warnings below.
                LOG.error(t, "Fatal error starting IVR platform");
            }
        } else {
            LOG.info("IVR is not enabled");
        }

        if (requiresUiReload) {
            // This also runs when IVR is disabled, because requiresUiReload keeps its initial true
            // value; getLoginConfig then passes null.
            logic.setupStickyAndDefaultUsers(getLoginConfig());
        }

        if (PssOptionalFeature.hasIvr() && config != null) {
            try {
                IvrIdConfigDto ivrId = config.getId();
                ivrDid = ivrId.did;
                // Prefixes handed to the channel manager; a DID of X and a name of Car give the
                // prefixes "X-" and "Car ".
                String baseDid = ivrId.did + "-";
                String baseName = ivrId.name + " ";
                channelManager = new IvrChannelManager(platformManager, gpioManager, baseDid, baseName, ivrBehaviourConfig.channels, ivrBehaviourConfig.burnin, ivrBehaviourConfig.jsonBurnin);
                LOG.info("Created local %s avinput, %s channels, %s sensors", platformManager.getInputs().size(), channelManager.getChannels().size(), platformManager.getSensors().size());

                try {
                    // Devices are created before anything else, so inputControllers already holds
                    // every channel when the recorder and other controllers start.
                    createDevicesForLocalInputs(logic);
                    // A recorder is built only if at least one channel records video or audio.
                    // Without it, hasRecordingCapability and isRecording return false and no dev
                    // agent is created.
                    if (channelManager.getChannels().stream().anyMatch(c -> c.getRecordVideo() != null || c.getRecordAudio() != null)) {
                        recorder = new IvrRecorderController(logic, listeners, channelManager, platformManager.getGpsSource(), gpioManager,
                                ivrBehaviourConfig.getRecordPolicy(), executor, lastShutdownTime, recordingStateGpio, recordingErrorStateGpio, stickyLoginStateGpio);
                    }
                    // setupGpioOutputs throws an Error for an unknown output name or a bad
                    // expression; the inner catch records it, and nothing after that point in this
                    // block is created.
                    if (ivrBehaviourConfig.gpioOutputs != null) {
                        setupGpioOutputs(ivrBehaviourConfig.gpioOutputs);
                    }
                    autoViewChangeController = new IvrAutoViewChangeController(ivrBehaviourConfig.getAutoViewChangeConfig(), channelManager.getChannels(), gpioManager, listeners);
                    statusPanelController = new IvrStatusPanelController(ivrBehaviourConfig.statusDisplay, ivrId.name, gpioManager, executor, listeners, platformManager.getSensors());
                    if (ivrBehaviourConfig.cameraPowerPolicy != null) {
                        cameraPowerController = new IvrCameraPowerController(ivrBehaviourConfig.cameraPowerPolicy, logic, executor, platformManager, gpioManager, camerasPoweredGpio);
                    }
                    setupAutoShutdown();
                    // The dev agent needs both a recorder and agent settings.
                    if (recorder != null && ivrBehaviourConfig.agent != null) {
                        devAgent = new IvrDevAgent(logic, ivrBehaviourConfig.agent, executor, channelManager.getChannels(), ivrBehaviourConfig.agentStatusInputs, gpioManager, recorder, platformManager.getGpsSource(),
                                listeners);
                    }
                    // The network policy manager is created after the other controllers and handed
                    // to the at-base sensor. logicInitComplete later attaches the listener that
                    // applies its policies.
                    networkPolicyManager = new NetworkPolicyManager(ivrBehaviourConfig.getNetworkPolicy(), executor, listeners);
                    atBaseGpio.setNetworkPolicyManager(networkPolicyManager);
                    inputStateMonitor = new IvrInputStateMonitor(this, gpioManager);
                    setupAtBaseListeners();
                } catch (Throwable t) {
                    // The message is recorded so that it becomes an IVR system warning at the end
                    // of setup; the error is then rethrown so that the outer handler logs it.
                    platformManager.addError(t.getMessage());
                    throw t;
                }
            } catch (Throwable t) {
                LOG.error(t, "Fatal error starting IVR platform");
            }
        } else {
            LOG.info("IVR is not enabled");
        }

        // make a placeholder channel manager so that GUI interactions are simple
        if (channelManager == null || channelManager == previousChannelManager) {
            // The placeholder has empty prefixes and no channel or burn-in settings, so
            // getChannels and getChannel can always be called after setup.
            channelManager = new IvrChannelManager(platformManager, gpioManager, "", "", null, null, null);
        }

        // Each collected error string becomes one IVR warning, including errors added by the
        // catches above and by setupAutoShutdown.
        for (String error : platformManager.getErrors()) {
            logic.addWarning(new IvrSystemWarning(error));
        }
    }

    /**
     * Decides whether the UI needs a reload by comparing the gson JSON of the new and old platform
     * configs with the wifi lists removed from both, then stores the new config as the baseline.
     * For example, two configs that differ only in their wifi networks give identical JSON, so the
     * result is false. The method mutates both objects: the old config is left without its wifi
     * list.
     */
    private boolean requiresReload(IvrPlatformConfigDto newPlatformConfig) {
        boolean reload = false;

        // differences in the Wifi configs never trigger a reload
        List<WifiConfigAdto> newWifiConfigs = newPlatformConfig.wifiConfigs;
        // Nulling the lists here removes them from both JSON strings.
        newPlatformConfig.wifiConfigs = null;
        if (oldPlatformConfig != null) {
            oldPlatformConfig.wifiConfigs = null;
        }

        if (!StringUtil.areEqual(gson.toJson(newPlatformConfig), gson.toJson(oldPlatformConfig))) {
            reload = true;
        }

        // ensure wifi configs are still populated
        newPlatformConfig.wifiConfigs = newWifiConfigs;
        // The new config keeps its wifi list until the next call clears it for comparison.
        oldPlatformConfig = newPlatformConfig;
        return reload;
    }

    /**
     * Must run after setup. It first stops VDS and vault connections, then applies the current
     * network policy at once through policyChange and registers a listener for later changes. It
     * also sets up mute rules, whose listener reads the channelManager field each time it fires.
     */
    public void logicInitComplete() {
        if (PssOptionalFeature.hasIvr()) {
            // Connection and replication start disabled, so nothing connects until a policy allows
            // it; if setup created no policy manager, they stay disabled.
            logic.getVdsClient().setIvrConnectPolicy(false, false);
            logic.ccVaultLogic().setIvrConnectPolicy(false, false);

            // policyChange pushes the VDS policy to both clients and the TVM policy to the dev
            // agent; wifiChanged removes temporary networks once the device leaves them.
            NetworkPolicyManager.PolicyListener listener = new NetworkPolicyManager.PolicyListener() {

                @Override
                public void policyChange() {
                    IvrBehaviourConfigDto.VdsPolicyDto vdsPolicy = networkPolicyManager.getVdsPolicy();
                    LOG.info("VdsPolicy: connect=%s, replicate=%s, upload=%s (%s, %s)",
                            vdsPolicy.connect, vdsPolicy.replicate, vdsPolicy.upload, vdsPolicy.uploadMediaFilter, vdsPolicy.uploadMediaFilter);
                    logic.getVdsClient().setIvrConnectPolicy(vdsPolicy.connect, vdsPolicy.replicate);
                    // The vault connection receives autoUploadAtBase where the VDS client receives
                    // replicate.
                    logic.ccVaultLogic().setIvrConnectPolicy(vdsPolicy.connect, vdsPolicy.autoUploadAtBase);
                    // Auto-upload is triggered only when connecting and uploading at base are both
                    // allowed.
                    triggerIvrAutoUploadPolicyChange(vdsPolicy.connect && vdsPolicy.autoUploadAtBase);

                    IvrBehaviourConfigDto.TvmPolicyDto tvmPolicy = networkPolicyManager.getTvmPolicy();
                    LOG.info("TvmPolicy: connect=%s", tvmPolicy.connect);
                    // No dev agent exists when there is no recorder or no agent config.
                    if (devAgent != null) {
                        devAgent.setConnectPolicy(tvmPolicy.connect);
                    }
                }

                @Override
                public void wifiChanged(String ssid) {
                    // Temporary networks are kept while the device is on one of them or the SSID
                    // is null. For example, with temporary networks [A], a change to B deletes A
                    // and empties the list, while a change to A keeps it.
                    if (!temporarySsids.isEmpty() && ssid != null && !temporarySsids.contains(ssid)) {
                        deleteWifiNetworks(temporarySsids);
                        temporarySsids.clear();
                    }
                }
            };

            if (networkPolicyManager != null) {
                networkPolicyManager.addListener(listener);
                // Called once directly so that the current policy takes effect without waiting for
                // the first change.
                listener.policyChange();
            }
            if (ivrBehaviourConfig != null) {
                setupMute(ivrBehaviourConfig.muteConfig);
            }
        }
    }

    /**
     * If we are connectable and permitted, let the IVR auto-upload any footage that needs it
     */
    private void triggerIvrAutoUploadPolicyChange(boolean shouldAutoUpload) {
        // A false value does nothing here; uploads that have already started are not stopped.
        if (shouldAutoUpload) {
            ivrRecordingManager.autoUploadRecordings();
        }
    }

    /**
     * Tears everything down with willRestart true, which is passed to the recorder, then rebuilds.
     * The recording manager is not shut down, so it survives the restart.
     */
    public void restart() {
        LOG.info("Stopping IvrLogic ready for restart");
        lastShutdownTime = Instant.now();
        doShutdown(true);
        // Nulling these two makes the checks in setup, and the getters, see the new configuration;
        // fields that setup always reassigns are left as they are.
        recorder = null;
        devAgent = null;
        // Cleared so that isIvr and getChannelDeviceController reflect only the channels of the
        // new config.
        inputControllers.clear();

        LOG.info("Shutdown complete; restarting IvrLogic");
        setup();
        logicInitComplete();
    }

    /**
     * These indices must match the order of the three expressions passed to addListener in
     * setupAutoShutdown, because the listener reads states by position.
     */
    private static final int IMMEDIATE_SHUTDOWN_EXPRESSION_INDEX = 0;
    private static final int IDLE_SHUTDOWN_EXPRESSION_INDEX = 1;
    private static final int IMMEDIATE_IGN_SHUTDOWN_EXPRESSION_INDEX = 2;
    /**
     * Three expressions drive shutdown. An active immediate expression powers off at once. An
     * active idle expression starts a 30-second poll that powers off once it has been active for
     * idleIgnitionOffTime seconds and the system is idle. An active immediate-ignition expression
     * polls the same way but does not check idleness. An inactive idle or immediate-ignition
     * expression cancels its poll.
     */
    private void setupAutoShutdown() {
        final IvrBehaviourConfigDto.IvrAutoShutdownConfigDto shutdownConfigDto = ivrBehaviourConfig.autoShutdown;
        if (shutdownConfigDto != null) {
            // The GPIO manager passes one state per expression, in registration order.
            GpioExpressionListener gpioListener = states -> {
                if (states[IMMEDIATE_SHUTDOWN_EXPRESSION_INDEX].isActive()) {
                    LOG.warn("Shutting system down due to low battery voltage");
                    shutdownComputer();
                }

                if (states[IDLE_SHUTDOWN_EXPRESSION_INDEX].isActive()) {
                    if (idleShutdownTimer == null) {
                        // Captured once when the expression becomes active; later listener calls
                        // during the same active period do not reset the count, because the timer
                        // field is already set.
                        final long ignitionOffTime = System.currentTimeMillis();
                        LOG.info("Auto shutdown (idle ignition): ignition off");
                        synchronized (this) {
                            // The first check runs straight away and later checks follow every 30
                            // seconds. Elapsed time uses integer seconds: with idleIgnitionOffTime
                            // 300, a check at 290 s returns and the next one, at about 320 s, goes
                            // on to the idleness check. Shutdown therefore happens up to about 30
                            // s after the limit, or later if the system is busy.
                            idleShutdownTimer = executor.scheduleWithFixedDelay(() -> {
                                long ignitionOffForSeconds = (System.currentTimeMillis() - ignitionOffTime)/1000;
                                if (ignitionOffForSeconds < shutdownConfigDto.idleIgnitionOffTime) {
                                    LOG.info("Auto shutdown (idle ignition): ignition has been off for %ss/%ss", ignitionOffForSeconds, shutdownConfigDto.idleIgnitionOffTime);
                                    return;
                                }
                                // Idleness is checked again on every poll until it returns null.
                                String notIdleReason = getNotIdleEnoughForOrderlyAutoShutdownReason();
                                if (notIdleReason != null) {
                                    LOG.info("Auto shutdown (idle ignition): not shutting down - %s (ignition off for %ss)", notIdleReason, ignitionOffForSeconds);
                                    return;
                                }
                                LOG.warn("Auto shutdown (idle ignition): system is idle; shutting down now (%ss after ignition off)", ignitionOffForSeconds);
                                synchronized (this) {
                                    // The task is cancelled before shutdown so that it does not
                                    // run again.
                                    idleShutdownTimer.cancel(false);
                                }
                                shutdownComputer();
                            }, 0, 30, TimeUnit.SECONDS);
                        }
                    }
                } else {
                    // The expression going inactive cancels and clears the timer, so the next time
                    // it becomes active a fresh count starts.
                    if (idleShutdownTimer != null) {
                        LOG.info("Ignition on: auto shutdown checking ended");
                        idleShutdownTimer.cancel(false);
                        idleShutdownTimer = null;
                    }
                }

                if (states[IMMEDIATE_IGN_SHUTDOWN_EXPRESSION_INDEX].isActive()) {
                    if (immediateShutdownTimer == null) {
                        long ignitionOffTime = System.currentTimeMillis();
                        LOG.info("Auto shutdown (immediate ignition): ignition off");
                        synchronized (this) {
                            // Same timing as the idle timer, but once immediateIgnitionOffTime is
                            // reached it shuts down without checking idleness.
                            immediateShutdownTimer = executor.scheduleWithFixedDelay(() -> {
                                long ignitionOffForSeconds = (System.currentTimeMillis() - ignitionOffTime)/1000;
                                if (ignitionOffForSeconds < shutdownConfigDto.immediateIgnitionOffTime) {
                                    LOG.info("Auto shutdown (immediate ignition): ignition has been off for %ss/%ss", ignitionOffForSeconds, shutdownConfigDto.immediateIgnitionOffTime);
                                    return;
                                }
                                LOG.warn("Auto shutdown (immediate ignition): shutting down now (%ss after ignition off)", ignitionOffForSeconds);
                                synchronized (this) {
                                    immediateShutdownTimer.cancel(false);
                                }
                                shutdownComputer();
                            }, 0, 30, TimeUnit.SECONDS);
                        }
                    }
                } else {
                    if (immediateShutdownTimer != null) {
                        LOG.info("Ignition on: auto shutdown checking ended");
                        immediateShutdownTimer.cancel(false);
                        immediateShutdownTimer = null;
                    }
                }
            };

            try {
                // The argument order must match the index constants. An invalid expression is
                // recorded as a platform error, which setup later reports as a warning.
                gpioManager.addListener(gpioListener, gpioManager.getLevel(shutdownConfigDto.immediateShutdownExpression,  false),
                        gpioManager.getLevel(shutdownConfigDto.idleShutdownExpression, false),
                        gpioManager.getLevel(shutdownConfigDto.immediateIgnitionOffExpression, false));
            } catch (Throwable t) {
                LOG.error(t, "Error setting up auto shutdown");
                platformManager.addError(t.getMessage());
            }
        }
    }

    private void shutdownComputer() {
        // With fake IO, a shutdown event is fired instead of powering off the machine.
        if (logic.getInitSettings().useFakeIo()) {
            LOG.info("################## FAKE SHUTDOWN ##################");
            listeners.fireIvrShutdown();
        } else {
            OsUtil.shutdownSystem();
        }
    }

    /**
     * Each mute rule pairs a GPIO expression with a stream and a subchannel mask. Whenever states
     * change, the masks of active rules are ORed per stream, an inactive rule adds 0, and an
     * UNKNOWN state leaves its rule out. For example, two rules on stream s with masks 1 and 4 and
     * states ACTIVE and INACTIVE give {s: 1}; with both active they give {s: 5}.
     */
    private void setupMute(IvrBehaviourConfigDto.MuteConfigDto muteRules) {
        if (muteRules != null) {
            GpioExpressionListener muteListener = states -> {
                HashMap<String, Integer> maskMap = new HashMap<>(states.length);
                for (int i = 0; i < states.length; i++) {
                    // Rule i matches state i because the expressions below are built from the same
                    // list in the same order.
                    IvrBehaviourConfigDto.MuteRule rule = muteRules.muteRules.get(i);
                    if (states[i] != GpioValue.UNKNOWN) {
                        // The first known rule for a stream sets its entry, even to 0, so a stream
                        // whose rules are all inactive is still sent with mask 0.
                        if (!maskMap.containsKey(rule.stream)) {
                            maskMap.put(rule.stream, states[i].isActive() ? rule.subchannelMask : 0);
                        } else {
                            maskMap.put(rule.stream, maskMap.get(rule.stream) | (states[i].isActive() ? rule.subchannelMask : 0));
                        }
                    }
                }
                // Streams whose rules are all UNKNOWN do not appear in the map at all.
                channelManager.muteChannels(maskMap);
            };

            try {
                int muteRulesCount = muteRules.muteRules.size();
                GpioExpressionManager.Expression[] muteExpressions = new GpioExpressionManager.Expression[muteRulesCount];
                for (int i = 0; i < muteRulesCount; i++) {
                    muteExpressions[i] = gpioManager.getLevel(muteRules.muteRules.get(i).policy, false);
                }
                gpioManager.addListener(muteListener, muteExpressions);
            } catch (Throwable t) {
                LOG.error(t, "Error setting up mute");
                platformManager.addError(t.getMessage());
            }
        }
    }

    /**
     * Stops only the recorder, with willRestart false; the other components keep running.
     */
    public void shutdownRecording() {
        if (recorder != null) {
            recorder.shutdown(false);
        }
    }

    /**
     * The recording manager is shut down first, then the IVR components with willRestart false.
     */
    @Override
    public void shutdown() {
        ivrRecordingManager.shutdown();
        doShutdown(false  /* recording is expected to stop too */);
    }

    /**
     * Stops the components in a fixed order, ending with the timers and finally the executor that
     * all of them were given. Absent components are skipped, but the platform manager is called
     * without a null check, so setup must have run first.
     */
    private void doShutdown(boolean willRestart) {
        if (cameraPowerController != null) {
            cameraPowerController.shutdown();
        }
        if (networkPolicyManager != null) {
            networkPolicyManager.shutdown();
        }
        if (devAgent != null) {
            devAgent.shutdown();
        }
        if (statusPanelController != null) {
            statusPanelController.shutdown();
        }
        if (recorder != null) {
            recorder.shutdown(willRestart);
        }
        if (gpioEventAuditor != null) {
            gpioEventAuditor.shutdown();
        }
        if (gpioManager != null) {
            gpioManager.shutdown();
        }
        if (channelManager != null) {
            channelManager.shutdown();
        }
        platformManager.shutdown();

        // Cancelled timers are nulled so that a later setup can start fresh counts.
        if (idleShutdownTimer != null) {
            idleShutdownTimer.cancel(false);
            idleShutdownTimer = null;
        }
        if (immediateShutdownTimer != null) {
            immediateShutdownTimer.cancel(false);
            immediateShutdownTimer = null;
        }
        if (executor != null) {
            executor.shutdownGracefully();
        }
    }

    public String getIvrDid() {
        return ivrDid;
    }

    public boolean hasRecordingCapability() {
        return recorder != null;
    }

    /**
     * Returns an empty view spec rather than null when no controller exists.
     */
    public IvrViewSpecAdto getCurrentDefaultView() {
        if (autoViewChangeController != null) {
            return autoViewChangeController.getCurrentDefaultView();
        }
        return new IvrViewSpecAdto();
    }

    public String getStatusText() {
        if (statusPanelController != null) {
            return statusPanelController.getStatusText();
        }
        return null;
    }

    /**
     * Also true on CC patrol installs that have no local channels.
     */
    public boolean isIvr() {
        return !inputControllers.isEmpty() || PssOptionalFeature.hasCcPatrol();
    }

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    public Collection<IvrButtonsConfigDto.IvrButtonDto> getActiveButtons() {
        return recorder == null ? Collections.emptyList() : recorder.getActiveButtons();
    }

    public IvrButtonsConfigDto getButtonsConfig() {
        return ivrBehaviourConfig == null ? null : ivrBehaviourConfig.buttons;
    }

    /**
     * 1000000 bytes per second is used when no behaviour config was loaded.
     */
    public long getEstimatedBytesPerSecond() {
        return ivrBehaviourConfig == null ? 1000000 : ivrBehaviourConfig.estimatedBytesPerSecond;
    }

    public boolean canUserStartStop() {
        return recorder != null && recorder.canUserStartStop();
    }

    public boolean canSetRecordingProperties() {
        return recorder != null && recorder.canSetRecordingProperties();
    }

    /**
     * Start recording chained to an audit session
     */
    public void userStartRecording(AuditSession auditSession) {
        if (recorder != null) {
            recorder.userStartRecording(auditSession);
        }
    }

    /**
     * Toggle a button chained to an audit session
     */
    public void userTriggerButton(AuditSession auditSession, IvrButtonsConfigDto.IvrButtonDto config) {
        if (recorder != null) {
            recorder.userToggleButton(auditSession, config);
        }
    }

    public void userStopRecording() {
        if (recorder != null) {
            recorder.userStopRecording();
        }
    }

    /**
     * The channel manager is never null after setup, because of the placeholder.
     */
    public List<LocalVideoChannel> getChannels() {
        return channelManager.getChannels();
    }

    public Collection<LocalSensor> getSensors() {
        return platformManager.getSensors();
    }

    public LocalSensor getSensor(String name) {
        return platformManager.getSensor(name);
    }

    public List<LocalGpioOutput> getOutputs() {
        return platformManager.getGpioOutputs();
    }

    public List<String> getErrors() {
        return this.platformManager.getErrors();
    }

    public LocalVideoChannel getChannel(int channelId) {
        return channelManager.getChannel(channelId);
    }

    /**
     * With assertions disabled, an unknown or placeholder channel returns null.
     */
    public DeviceController getChannelDeviceController(LocalVideoChannel channel) {
        assert channel != null;
        DeviceController dc = inputControllers.get(channel);
        assert dc != null : "No controller found for input " + channel.getName();
        return dc;
    }


    /**
     * A null device gives -1; otherwise the lookup uses the device's long id.
     */
    public int getChannelIdForDevice(Device dev) {
        return dev == null ? -1 : channelManager.getChannelIdForDeviceDid(dev.getLongId());
    }

    /**
     * Returns the first reason found, checking pending replication before web sessions, or null
     * when shutdown may go ahead; the idle shutdown poll calls it on each run once the time limit
     * has passed.
     */
    public String getNotIdleEnoughForOrderlyAutoShutdownReason() {
        PssActiveWebSessionSummary userSummary = logic.getWebServerController().getActiveWebSessionSummary(60000L);

        if (logic.getVdsClient().isAwaitingMetadataAndFootageReplicationIdle()) {
            return "awaiting metadata replication";
        }

        if (userSummary.webUserSessionCount > 0) {
            return String.format("UI in use by %s users", userSummary.webUserSessionCount);
        }

        return null;
    }

    private void createDevicesForLocalInputs(Logic logic) {
        for (LocalVideoChannel channel : channelManager.getChannels()) {
            String inputDid = channel.getDeviceDid();
            DeviceController dc = logic.deviceLogic().findDeviceController(inputDid);
            // An audit entry is written only when the device did not exist yet.
            if (dc == null) {
                LOG.info("Creating local input device %s %s", inputDid, channel.getDeviceName());
                dc = logic.deviceLogic().findOrAddDeviceController(inputDid);
                log(AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_CONFIGURE, AuditSession.SYSTEM, dc.getDevice(), null,
                                "Create local recording device " + channel.getDeviceName(), null));
            }
            inputControllers.put(channel, dc);

            // Existing devices are also rewritten on every setup: name, notes, visibility,
            // touch-assign off and no operator. The batch persists these together and
            // synchronously when the try block closes it.
            try (DeviceUpdateBatch b = dc.startSynchronousPersistUpdateBatch()) {
                dc.setShortIdInDatabase(channel.getDeviceName());
                dc.setNotes(channel.getName());
                dc.makeVisible();
                dc.setTouchAssignEnabled(false);
                dc.setAssignedOperator(null, DeviceAssignmentState.UNASSIGNED);
            }
        }
    }

    /**
     * Binds each configured output to a GPIO expression: ACTIVE drives it high, INACTIVE drives it
     * low, and any other state leaves it as it was. An outputs-changed event fires on every
     * callback, including ignored states. An unknown output name or an invalid expression throws
     * an Error, which ends the second phase of setup.
     */
    private void setupGpioOutputs(List<IvrBehaviourConfigDto.OutputConfigDto> gpioOutputs) {
        for (IvrBehaviourConfigDto.OutputConfigDto o : gpioOutputs) {
            LocalGpioOutput output = platformManager.getGpioOutput(o.name);
            if (output == null) {
                throw new Error("Invalid GPIO output specification for GPIO " + o.name);
            }
            try {
                GpioExpressionManager.Expression level = gpioManager.getLevel(o.value, false);
                LOG.info("Binding GPIO output %s to expression %s", output.getName(), level);
                gpioManager.addListener(states -> {
                    switch (states[0]) {
                        case ACTIVE:
                            output.setValue(true);
                            break;
                        case INACTIVE:
                            output.setValue(false);
                            break;
                        default:
                            // ignore as we don't want to set unknown values on the GPIO
                            break;
                    }
                    listeners.fireIvrOutputsChanged(getOutputs());
                }, level);
            } catch (InvalidGpioExpressionException e) {
                LOG.info("Failed to bind GPIO output %s to expression %s", output.getName(), o.value);
                throw new Error(e);
            }
        }
    }

    /**
     * at_base is the name of the AtBaseSensor registered in addGpioManagerInputs; each change
     * sends the current isAtBase value to the listeners.
     */
    private void setupAtBaseListeners() {
        try {
            gpioManager.addListener(states -> {
                listeners.fireIvrAtBaseChanged(isAtBase());
            }, gpioManager.getLevel("at_base", false));
        } catch (InvalidGpioExpressionException e) {
            LOG.info("Failed to bind GPIO AtBase sensor output");
            throw new Error(e);
        }
    }

    private IvrBehaviourConfigDto.IvrLoginConfigDto getLoginConfig() {
        return ivrBehaviourConfig == null ? null : ivrBehaviourConfig.loginConfig;
    }

    public void setPlatform(String platformString) {
        // An empty or unrecognised value maps to OTHER. Matching ignores case, so FleetPC and
        // fleetpc both give FLEET_PC.
        if (StringUtil.isEmpty(platformString)) {
            LOG.info("IVR platform not set - GPIO and GPS will be unavailable");
            platform = IvrPlatformType.OTHER;
        } else {
            switch(platformString.toLowerCase()) {
                case "fleetpc":
                    platform = IvrPlatformType.FLEET_PC;
                    break;
                case "pi_ivr":
                    platform = IvrPlatformType.PI_IVR;
                    break;
                case "vbox_3210":
                    platform = IvrPlatformType.VBOX_3210;
                    break;
                default:
                    platform = IvrPlatformType.OTHER;
                    LOG.info("Unrecognised IVR platform: %s - GPIO and GPS will be unavailable", platformString);
            }
        }
    }

    public IvrPlatformType getPlatform() { return platform; }

    public DevAgentConnectionStatus getTvmConnectionStatus() {
        return devAgent != null ? devAgent.getConnectionStatus() : DevAgentConnectionStatus.NONE;
    }

    public IvrButtonsConfigDto.IvrButtonDto getButtonConfig(String identifier) {
        IvrButtonsConfigDto btnsConfig = getButtonsConfig();
        // Returns the first button with a matching identifier, or null when there is no config or
        // no match.
        return btnsConfig == null ? null : btnsConfig.buttons.stream().filter(b -> b.identifier.equals(identifier)).findFirst().orElse(null);
    }

    public List<IvrButtonsConfigDto.IvrButtonGroupDto> getButtonGroupsForButton(String identifier) {
        IvrButtonsConfigDto btnsConfig = getButtonsConfig();
        // Only an assertion guards this; every group listing the identifier is returned.
        assert btnsConfig != null : "Asked for button group for a button that can't exist.";
        return btnsConfig.groups.stream().filter(g -> g.buttons.contains(identifier)).collect(Collectors.toList());
    }

    public IvrRecordingManager getRecordingsManager() {
        return ivrRecordingManager;
    }

    /**
     * Returns the inner config, or null when gson yields no object or the JSON fails to parse; a
     * parse failure is also recorded as a platform error.
     */
    private CCVaultDeviceConfig parseVaultDeviceConfig(String json) throws JsonParseException {
        Gson gson = MetadataGsonBuilder.createSimpleGson();
        try {
            CCVaultConfigVersion vaultDeviceConfigWithVersion = gson.fromJson(json, CCVaultConfigVersion.class);
            if (vaultDeviceConfigWithVersion == null) {
                return null;
            }
            return vaultDeviceConfigWithVersion.config;
        } catch (JsonParseException e) {
            platformManager.addError(e, String.format("Could not parse CCVaultDeviceConfig JSON: %s", e.getMessage()));
            return null;
        }
    }

    /**
     * Compares vault device config JSON with the previous configuration; if it has changed, stores it and restarts the logic.
     */
    public void updateCCVaultConfiguration(String config) {
        String oldConfig = getSettings().getCcPatrolVaultConfigJson();
        // A plain string comparison, so any textual difference, even whitespace alone, stores the
        // new JSON and restarts.
        if (!StringUtil.areEqual(oldConfig, config)) {
            // The settings lock is released at the end of this block, before restart reads the
            // updated settings.
            try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
                Settings settings = lockedSettings.getNew();
                settings.setCcPatrolVaultConfig(config);
                logic.settingsLogic().updateSettings(lockedSettings, AuditSession.SYSTEM);
            }
            restart();
        } else {
            LOG.info("No changes to CCVault device configuration");
        }
    }

    /**
     * Requires setup to have loaded a behaviour config that has a network policy.
     */
    public boolean allowIncarWifiConfig() {
        return ivrBehaviourConfig.networkPolicy.allowIncarWifiConfig;
    }

    public List<WifiConfigAdto> getVaultWifiNetworks() {
        if (wifiConfigs != null) {
            // Returns a new list holding only networks whose source is the vault; it is empty when
            // no wifi list is stored.
            return wifiConfigs.stream().filter(w -> w.source == WifiConfigAdto.Source.VAULT).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    private void updateTemporaryNetworks(List<WifiConfigAdto> networks) {
        // A null list leaves the previous temporary set unchanged; otherwise the set is rebuilt
        // from the flagged entries.
        if (networks != null) {
            temporarySsids.clear();
            networks.forEach(config -> {
                if (config.temporary) {
                    temporarySsids.add(config.ssid);
                }
            });
        }
    }

    public void deleteWifiNetworks(List<String> networks) {
        try (SettingsController.SettingsUpdateLock settings = logic.getSettings().lockForUpdate()) {
            CCPatrolInCarConfig config = settings.getNew().getCcPatrolInCarConfig();
            if (config.wifiConfigs != null) {
                // Entries are removed from the stored in-car config while the settings lock is
                // held.
                config.wifiConfigs.removeIf(c -> networks.contains(c.ssid));
            }
            logic.settingsLogic().updateSettings(settings, null);
        }
        // Networks are removed from the operating system after the lock is released.
        networks.forEach(OsUtil::deleteWifiNetwork);
    }

    public List<IvrChannelState> getIvrChannelStates() {
        return platformManager.getAvChannelStates();
    }

    public IvrBehaviourConfigDto.IvrCompletionPolicyConfigDto getCompletionPolicyConfig() {
        return ivrBehaviourConfig == null ? null : ivrBehaviourConfig.getCompletionPolicy();
    }

    public void retryFailedUploads() {
        // The upload warning is cleared before retrying, so clearUploadWarningIfRequired can check
        // the outcome again.
        logic.clearWarning(new CCVaultUploadSystemWarning(null));
        ivrRecordingManager.getRecordings().stream()
                .sorted(UPLOAD_COMPARATOR)
                .forEach(rc -> rc.retryUploads());
    }

    public void uploadAll() {
        ivrRecordingManager.getRecordings().stream()
                .sorted(UPLOAD_COMPARATOR)
                .forEach(rc -> {
                    // Completed recordings are also queued for a vault upload, and every recording
                    // retries its failed uploads, with high-priority recordings first.
                    if (rc.isComplete()) rc.uploadToCCVault();
                    rc.retryUploads();
                });
    }

    /**
     * The completion policy may be null when no behaviour config was loaded.
     */
    public void transitionCompletedIvrRecordings() {
        ivrRecordingManager.transitionCompletedIvrRecordings(getCompletionPolicyConfig());
    }

    public void ivrInputStateChanged(List<IvrInputStateAdto> states) {
        listeners.fireIvrInputStateChanged(states);
    }

    /**
     * Returns null when setup did not create the monitor.
     */
    public List<IvrInputStateAdto> getWmicStates() {
        if (inputStateMonitor != null) {
            return inputStateMonitor.getWmicStates();
        }
        return null;
    }

    /* Creates derived inputs that can be referenced in GPIO expressions and registers them, together with the
     * platform sensors, with the GPIO manager.
     */
    private void addGpioManagerInputs() {
        // Fresh inputs are created on every setup and share the executor; their names are the
        // identifiers GPIO expressions use.
        recordingStateGpio = new DerivedGpioInput(executor, "recording", true);
        recordingErrorStateGpio = new DerivedGpioInput(executor, "recordingError", true);
        stickyLoginStateGpio = new DerivedGpioInput(executor, "stickyLogin", true);
        camerasPoweredGpio = new DerivedGpioInput(executor, "camerasPowered", true);

        atBaseGpio = new AtBaseSensor(executor, "at_base", "At Base", true);
        gpioManager.addInputs(Arrays.asList(recordingStateGpio, recordingErrorStateGpio, stickyLoginStateGpio, atBaseGpio, camerasPoweredGpio));
        // Platform sensors are registered after the derived inputs, with the same manager.
        gpioManager.addInputs(platformManager.getSensors());
    }

    public void clearUploadWarningIfRequired() {
        // With no recordings, or none reporting an upload failure, the warning is cleared.
        if (!ivrRecordingManager.getRecordings().stream().anyMatch(IvrRecordingController::isUploadFailed)) {
            logic.clearWarning(new CCVaultUploadSystemWarning(null));
        }
    }

    public boolean isAtBase() {
        // False when no at-base sensor exists or its value is anything other than ACTIVE,
        // including UNKNOWN.
        return atBaseGpio != null && atBaseGpio.getGpioValue() == GpioValue.ACTIVE;
    }
}
