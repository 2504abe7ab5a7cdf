/*
 * Tracks one device as reported by external agents and turns those reports into server-side state.
 * Agent sessions feed full or incremental ExternalAgentDeviceAdto reports into
 * updateStatusFromAgent. That method caches the fields, forwards changes to the attached
 * DeviceController inside an update batch, and kicks the per-device state machine when something
 * relevant changed. Requests from the rest of the server are queued through execute or executeSlow
 * and handed to the sub-machines of ExternalAgentDeviceStateMachine. The controller and the
 * current agent session may each be absent: attachController, detachController,
 * maybeSetAgentSession and removeAgentSession manage them, and controller work is skipped while
 * none is attached.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.logic.device.bwcCapabilities.SvxDeviceCapabilities;
import com.albenex.pss.manager.logic.device.bwcCapabilities.V700DeviceCapabilities;
import com.albenex.pss.manager.logic.device.pss2.Pss2DeviceCapabilities;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityEvaluator;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityExemptionChecker;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.BatteryStatusEvent;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.AdditionalFirmwareAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;
import com.albenex.pss.manager.webserver.api.dto.RatfIntervalAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceRecordingState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceSelfDiagnosedErrorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceStreamState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.EsimInfoAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentEventAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentEventType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGeoFixAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGpioStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGsmStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentSimAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.FipsStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.HardwareInterfaceAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.RatfCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.RoamingInfoAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SdCardIdAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SelfTestErrorsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeStatus;
import com.albenex.pss.manager.webserver.auth.ClientSecurityInfo;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TracingExecutorWithContext;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Acts as the command processor for one device id, a stream initiator and an agent controller. All
 * mutable state lives in plain fields, so it relies on callers going through execute or
 * executeSlow, or the agent update path, rather than on locking.
 */
public class ExternalAgentDeviceController extends ExternalAgentCommandProcessor
        implements AlbenexStreamInitiator, ExternalAgentController {
    private static final Log LOG = Log.makeLog();

    /**
     * Window after reenumerated() during which a reported reconnect or re-dock is not treated as a
     * fresh connection. It is compared against the wall-clock time recorded in reenumeratedTime.
     */
    private static final long REENUMERATION_RECONNECT_BLACKOUT_MS = 25_000;

    private final String did;
    private final Logic logic;
    /**
     * Starts with the short id from the first agent report and is replaced whenever merged
     * configuration changes carry a new one.
     */
    private String shortId;
    /**
     * Null until attachController and again after detachController; most paths check for null
     * before forwarding to it.
     */
    private DeviceController controller;
    /**
     * The one session whose reports and commands are currently used for this device, chosen by
     * maybeSetAgentSession.
     */
    private ExternalAgentSession agentSession;
    /**
     * Holds sessions that lost to, or were displaced by, the current one; they are torn down once
     * the current session goes away.
     */
    private Set<ExternalAgentSession> ignoredAgentSessions; // usually null and short lived otherwise
    private final ExternalAgentDeviceStateMachine stateMachine;

    private ExternalAgentDeviceMetadataAdto metadata;
    private DeviceConfigurationSummary configuration;
    /**
     * Stays unknown until a report carries a type; it selects which capabilities class
     * createDeviceCapabilities builds.
     */
    private AgentDeviceType deviceType = AgentDeviceType.unknown;
    /**
     * Starts as CONNECTED, so a device counts as docked before its first status report unless the
     * location says otherwise.
     */
    private ExternalAgentDeviceStatus status = ExternalAgentDeviceStatus.CONNECTED;
    /**
     * Wall-clock millisecond time of the last reenumeration; it is consumed and cleared by the
     * next connected transition in updateStatusFromAgent.
     */
    private Long reenumeratedTime;

    private ErrorAdto error;
    private ExternalAgentDeviceLocationAdto location;
    private BatteryStatus batteryStatus;
    private UpgradeStatus upgradeStatus;
    private PssFirmwareAdto firmware;
    /**
     * Last firmware object pushed to the controller; compared by reference in
     * setFirmwareInDeviceController to avoid pushing the same object twice.
     */
    private PssFirmwareAdto reportedFirmware;
    private FipsStatusAdto fipsStatus;
    private DeviceRecordingState recordingState;
    private DeviceStreamState wsStream;
    private DeviceStreamState webRtcStream;
    private List<ExternalAgentDeviceCameraAdto> cameras = Collections.emptyList();
    private List<ExternalAgentDeviceMicrophoneAdto> mics = Collections.emptyList();
    private ExternalAgentGeoFixAdto geoFix;
    private List<ExternalAgentGpioStatus> gpioStatus;
    private JsonObject blePairings;
    private JsonObject bluetoothPairings;
    private boolean rejectedPairingDatabase;
    private PssHardwareAdto hardware;
    /**
     * Device-reported capability set; it feeds several of the capabilities classes built in
     * createDeviceCapabilities.
     */
    private EnumSet<DeviceCapability> deviceCapabilities;

    /**
     * Files known on the device, keyed by device file path in discovery order; a rediscovered path
     * replaces its entry without changing its position.
     */
    private final LinkedHashMap<String, ExternalAgentFileAdto> files = new LinkedHashMap<>();
    /**
     * Set through setIdleSent and cleared when a full report arrives or new files are discovered,
     * so the idle notice can be sent again.
     */
    private boolean idleSent;
    /**
     * Mirrors the agent's suppressIdle flag, with a missing value on a full report taken as false.
     */
    private boolean suppressIdle;

    private SelfTestErrorsAdto selfTest;
    private DeviceSelfDiagnosedErrorAdto batteryError;
    /**
     * Combined view of the agent's self-test errors and the locally derived battery error, rebuilt
     * by updateSelfTestResults.
     */
    private DeviceSelfDiagnosedErrors selfTestResults;

    private ExternalAgentGsmStatusAdto gsmStatus;
    private RoamingInfoAdto roamingInfo;

    /**
     * Last non-null security info passed to updateStatusFromAgent; kept so the certificate
     * validation result can be read later.
     */
    private ClientSecurityInfo clientSecurityInfo;

    private final ExternalAgentSecurityEvaluator securityEvaluator;

    private final ExternalAgentEscalationEvaluator escalationEvaluator = new ExternalAgentEscalationEvaluator();

    /**
     * Callback handed to the state machine factory so the owner can be told when this controller
     * is no longer usable.
     */
    interface Listener {
        void controllerDefunct(ExternalAgentDeviceController controller);
    }

    /**
     * Number of slow actions currently running on the slow executor; while it is above zero,
     * ordinary tasks are rerouted there too.
     */
    private final MutableInt slowActionCount = new MutableInt();

    /**
     * Seeds the short id, hardware and device capabilities from the first agent report. The
     * battery error is derived straight away, so self-test results can exist before any status
     * update. The security evaluator gets a supplier rather than the session itself, so it always
     * reads whichever session is current.
     */
    public ExternalAgentDeviceController(ExternalAgentDeviceAdto device, Logic logic,
            TracingExecutorWithContext executor, TracingExecutorWithContext slowExecutor, Listener listener
    ) {
        super("DEV", device.did, LOG, executor, slowExecutor);
        did = device.did;
        this.logic = logic;
        var factory = new ExternalAgentStateMachineFactory(this, logic, listener);
        stateMachine = new ExternalAgentDeviceStateMachine(factory);
        shortId = device.shortId;
        hardware = device.hardware;
        updateBatteryErrorIfRequired();
        deviceCapabilities = DeviceCapability.toEnumSet(device.deviceCapabilities);
        securityEvaluator = new ExternalAgentSecurityEvaluator(
                () -> agentSession,
                new ExternalAgentSecurityExemptionChecker(
                        logic.getInitSettings().isVmaVbCompanionExempt(),
                        logic.getInitSettings().isVmaPrivateConnectionsExempt()));
    }

    void shutdown() {
        stateMachine.shutdown();
    }

    public DeviceController getController() {
        return controller;
    }

    @Override
    public ExternalAgentSession getAgentSession() {
        return agentSession;
    }

    @Override
    public String getDid() {
        return did;
    }

    @Override
    public CertificatesAdto getCertificates() {
        return configuration != null ? configuration.certificates : null;
    }

    /**
     * Both capabilities must pass the lock check and be registered by the agent; both are on the
     * list a locked device still allows.
     */
    @Override
    public boolean isCapableOfGeneratingClientCertificate() {
        return isCapabilityAllowed(ExternalAgentCapability.client_certificate)
                && isCapabilityAllowed(ExternalAgentCapability.generate_certificate);
    }

    /**
     * When concurrency is configured off, every task goes to the base executor unchanged.
     * Otherwise a task submitted while any slow action is running is sent to the slow executor
     * instead of the ordinary one.
     */
    @Override
    public void execute(String reason, Runnable runnable) {
        if (!isConcurrentExecutionEnabled()) {
            super.execute(reason, runnable);
            return;
        }
        // avoid more important tasks being stuck behind slow actions
        if (slowActionCount.intValue() > 0) {
            LOG.info("Delaying execution of %s for device %s as there are slow actions in progress",
                    reason,
                    did);
            super.executeSlow(reason, runnable);
        } else {
            super.execute(reason, runnable);
        }
    }

    /**
     * Wraps the task so slowActionCount is raised for exactly as long as it runs, with the finally
     * block making sure an exception still lowers it. With concurrency disabled, slow work goes to
     * the ordinary executor and is not counted.
     */
    @Override
    public void executeSlow(String reason, Runnable runnable) {
        if (!isConcurrentExecutionEnabled()) {
            super.execute(reason, runnable);
            return;
        }
        Runnable runnableDecorator = () -> {
            slowActionCount.increment();
            try {
                runnable.run();
            } finally {
                slowActionCount.decrement();
            }
        };
        super.executeSlow(reason, runnableDecorator);
    }

    /**
     * Reads the field once into a local so a concurrent session change cannot cause a null
     * dereference between the check and the call.
     */
    public String getAgentId() {
        var s = agentSession;
        if (s != null) return s.getAgentId();
        return null;
    }

    public String getAdvertisedShortId() {
        return shortId;
    }

    @Override
    public String getSerialNumber() {
        return hardware == null ? null : hardware.serial;
    }

    /**
     * A capability is allowed only when the lock state permits it and the current session has
     * registered it; with no session, nothing is allowed.
     */
    @Override
    public boolean isCapabilityAllowed(ExternalAgentCapability cap) {
        if (!isActionPermitted(cap)) return false;
        return isCapableOf(cap);
    }

    public boolean isCapableOf(ExternalAgentCapability cap) {
        var s = agentSession;
        return s != null && s.isCapabilityRegistered(cap);
    }

    /**
     * A device is locked whenever the security sub-machine does not trust its client; this gates
     * isActionPermitted and the capabilities objects.
     */
    public boolean isLocked() {
        return !stateMachine.security.isClientTrusted();
    }

    /**
     * When unlocked, every capability passes. When locked, only the four listed ones pass, for
     * example ws_stream returns false while vma_enroll returns true.
     */
    private boolean isActionPermitted(ExternalAgentCapability cap) {
        if (isLocked()) {
            return switch (cap) {
                // Exclude capabilities which must be allowed in order to trust a device from the
                // list of permitted actions on a locked device:
                case factory_reset, generate_certificate, client_certificate, vma_enroll -> true;
                default -> false;
            };
        } else {
            return true;
        }
    }

    /**
     * Assignment, return, factory reset and restart all require the device to count as docked
     * under isDocked and then defer to the matching sub-machine.
     */
    public boolean isAssignable(PssUserOrGroup forOperator) {
        return isDocked() && stateMachine.configuration.isAssignable(forOperator);
    }

    public boolean isReturnable() {
        return isDocked() && stateMachine.configuration.isReturnable();
    }

    public boolean isFactoryResettable() {
        return isDocked() && stateMachine.factoryReset.isFactoryResettable();
    }

    /**
     * Firmware upgrade additionally needs the capability to be allowed and the registered agent to
     * be a devagent, so a companion session cannot drive an upgrade.
     */
    public boolean isUpgradable() {
        return isDocked()
                && isCapabilityAllowed(ExternalAgentCapability.firmware_upgrade)
                && agentIsThisDevice()
                && stateMachine.firmwareUpgrade.isFirmwareUpgradeable();
    }

    public boolean isUpgradeInProgress() {
        return stateMachine.firmwareUpgrade.isUpgradeInProgress();
    }

    public boolean isRestartable() {
        return isDocked() && stateMachine.restart.isRestartable();
    }

    /**
     * Picks the key description and fingerprint to advertise. A mutual-auth key failure error with
     * at least two arguments wins, using its first and second arguments. Otherwise the configured
     * shareable key is used. If neither exists, nulls are passed, which still reaches the
     * controller when one is attached.
     */
    void updateAdvertisedShareableKeyDescription() {
        String keyDescription = null;
        String keyFingerprint = null;
        ErrorAdto localError = error;
        if (localError != null && localError.isMutualAuthKeyFailure()) {
            if (localError.errorArgs != null && localError.errorArgs.length >= 2) {
                keyDescription = localError.errorArgs[0];
                keyFingerprint = localError.errorArgs[1];
            }
        }
        if (keyDescription == null) {
            var config = configuration;
            if (config != null) {
                KeyAdto key = config.shareableKey;
                if (key != null) {
                    keyDescription = key.description;
                    keyFingerprint = key.fingerprint;
                }
            }
        }
        var dc = controller;
        if (dc != null) {
            dc.setAdvertisedShareableKey(keyDescription, keyFingerprint);
        }
    }

    public DeviceStatusControlLock getDeviceStatusControlLock() {
        return stateMachine.lock.getDeviceStatusControlLock();
    }

    void requestReturnToBase(boolean touchAssignAutoReturn, boolean unassign, boolean unallocate, Runnable onComplete) {
        // Runs on the device executor so the return-to-base flags are applied before the kick, and
        // onComplete is called only after both have happened.
        execute("return-to-base", () -> {
            stateMachine.configuration.triggerReturnToBase(touchAssignAutoReturn, unassign, unallocate);
            stateMachine.kick("return to base");
            onComplete.run();
        });
    }

    public void requestSetShareableKey(Key key) {
        execute("set-shareable-key", () -> stateMachine.configuration.requestSetShareableKey(key));
    }

    public void requestSetShortId(String shortId) {
        execute("set-short-id", () -> stateMachine.configuration.requestSetShortId(shortId));
    }

    /**
     * Without an attached controller the assignment cannot proceed, so it is released rather than
     * handed to the configuration sub-machine.
     */
    void assignDeviceRequested(PendingOperatorAssignment assignment) {
        execute("assign-device-requested", () -> {
            if (controller != null) {
                stateMachine.configuration.assignDeviceRequested(assignment);
            } else {
                assignment.release();
            }
        });
    }

    void preAssigned() {
        execute("kick-pre-assigned", () -> stateMachine.kick("pre-assigned"));
    }

    void prioritiseDownload(DownloadImpl download) {
        execute("prioritise-download", () -> stateMachine.downloads.prioritiseDownloadRequested(download));
    }

    void cancelDownload(DownloadImpl download, AuditSession auditSession) {
        execute("cancel-download", () -> stateMachine.downloads.cancelDownloadRequested(download, auditSession));
    }

    void cancelDownloads(AuditSession auditSession) {
        execute("cancel-downloads", () -> stateMachine.downloads.cancelDownloadsRequested(auditSession));
    }

    void retryDownloads() {
        execute("retry-downloads", () -> stateMachine.downloads.retryDownloadsRequested(false));
    }

    void abandonFailedDownloads() {
        execute("abandon-failed-downloads", stateMachine.downloads::abandonFailedDownloadsRequested);
    }

    void factoryResetRequested(boolean eSimDeletionRequired) {
        execute("factory-reset-request", () -> stateMachine.factoryReset.factoryResetRequested(eSimDeletionRequired));
    }

    void requestScheduledMaintenance() {
        execute("scheduled-device-maintenance", () -> stateMachine.kick("check scheduled device maintenance"));
    }

    void serviceRequiredChanged() {
        execute("service-required-changed", () -> stateMachine.kick("service required changed"));
    }

    void requestFirmwareUpgrade(DeviceImageFile img, boolean forceImmediateUpgrade, Runnable requested,
            AuditSession auditSession) {
        execute("request-firmware-upgrade", () -> stateMachine.firmwareUpgrade.requestFirmwareUpgrade(img,
                forceImmediateUpgrade, requested, auditSession));
    }

    void restartRequested() {
        execute("restart-request", stateMachine.restart::restartRequested);
    }

    /**
     * Requires an attached controller for the device id and runs on the caller's thread. It sends
     * an Assign command with empty metadata. On any response the empty metadata becomes the
     * predicted metadata; on a null response a warning is logged with the previous operator and a
     * temporary Error session status is set.
     */
    void resetVehicleConfiguration() {
        var newMetadata = new ExternalAgentDeviceMetadataAdto();
        var localDid = controller.getDid();
        stateMachine.sendCommand(ExternalAgentCommandAdto.Assign(localDid, newMetadata, false), false,
                new ExternalAgentStateMachine.CommandResponseHandler() {
            @Override
            public void handleResponse(ExternalAgentCommandResponseAdto response) {
                if (response != null) {
                    setPredictedMetadata(newMetadata);
                } else {
                    LOG.warn("DEV %s assignment to %s failed", localDid, metadata == null ? null : metadata.operator);
                    stateMachine.setTempStatus(DeviceStatus.Session.Error);
                }
            }
        });
    }

    void initiateFirmwareUpgradeRequest() {
        execute("initiate-upgrade", stateMachine.firmwareUpgrade::initiateFirmwareUpgradeRequest);
    }

    void boardOptionsConfigure(BoardOptions boardOptions) {
        execute("set-board-options", () -> stateMachine.configuration.requestConfigureBoardOptions(boardOptions));
    }

    void remoteControlToggleRecording(boolean start, AuditSession auditSession) {
        execute("control-recording", () -> stateMachine.remoteControl.requestToggleRecording(start, auditSession));
    }

    /**
     * Deleting the shareable key is handled by dropping the current session so the device
     * reconnects.
     */
    void shareableKeyDeleted() {
        forceDeviceToReconnect();
    }

    /**
     * Tears down only the current session; ignored sessions are torn down as a follow-on through
     * removeAgentSession when the current one is removed.
     */
    void forceDeviceToReconnect() {
        execute("force-reconnect", () -> {
            if (agentSession != null) {
                agentSession.tearDown();
            }
        });
    }

    /**
     * Sends a WsStreamConnect command through the current session and reports the command result
     * to resultConsumer when it finishes. If the capability is not allowed or no session exists,
     * the consumer is called at once with ABANDONED, so it is always called exactly once.
     */
    @Override
    public void initiateStream(String url, int timeoutSecs, String camera, String mic,
            Consumer<ExternalAgentCommand.Result> resultConsumer) {
        if (isCapabilityAllowed(ExternalAgentCapability.ws_stream)) {
            ExternalAgentSession session = agentSession;
            if (session != null) {
                ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.WsStreamConnect(did, url, timeoutSecs, camera,
                        mic);
                LOG.info("Initiating stream with command %s", cmd);
                session.sendCommand(new ExternalAgentCommand(this, cmd) {
                    @Override
                    public void finished(ExternalAgentCommand.Result result, ExternalAgentCommandResponseAdto response) {
                        resultConsumer.accept(result);
                    }
                });
            } else {
                LOG.info("Cannot initiate stream - no session");
                resultConsumer.accept(ExternalAgentCommand.Result.ABANDONED);
            }
        } else {
            LOG.warn("Cannot initiate stream - capability not allowed");
            resultConsumer.accept(ExternalAgentCommand.Result.ABANDONED);
        }
    }

    public WebRtcStreamInitiator getWebRtcStreamInitiator() {
        return new ExternalAgentWebRtcInitiator(this);
    }

    Collection<ExternalAgentFileAdto> getFiles() {
        return files.values();
    }

    boolean getSuppressIdle() {
        return suppressIdle;
    }

    boolean getIdleSent() {
        return idleSent;
    }

    void setIdleSent() {
        idleSent = true;
    }

    /**
     * Configuration takes precedence once present, even if it holds no assignment, in which case
     * null is returned without falling back to metadata. Only without configuration is the
     * metadata operator used.
     */
    DeviceOperatorMetadata getAgentAssignedOperator() {
        if (configuration != null) {
            return configuration.assignment == null || configuration.assignment.operator == null
                                 ? null
                                 : new DeviceOperatorMetadata(configuration.assignment.operator.name,
                                                 configuration.assignment.operator.displayName);
        }
        return metadata == null ? null : metadata.operator;
    }

    String getAgentAllocatedOperatorName() {
        return getConfigMetadata() != null ? getConfigMetadata().alloc : null;
    }

    Instant getAgentAssignmentTime() {
        return getConfigMetadata() != null ? getConfigMetadata().asts : null;
    }

    /**
     * The same precedence applies: with configuration present, a missing assignment or flag gives
     * false; otherwise the metadata reassign flag decides, with null treated as false.
     */
    boolean getAgentAutoReassign() {
        if (configuration != null) {
            return configuration.assignment != null 
                    && configuration.assignment.autoReassignEnabled != null
                    && configuration.assignment.autoReassignEnabled;
        }
        return metadata != null 
                && metadata.reassign != null 
                && metadata.reassign;
    }

    public DeviceConfigurationMetadata getConfigMetadata() {
        return configuration != null ? configuration.opaque : null;
    }

    public AgentDeviceType getDeviceType() {
        return deviceType;
    }

    ExternalAgentDeviceStatus getAgentStatus() {
        return status;
    }

    ErrorAdto getError() {
        return error;
    }

    public ExternalAgentDeviceLocationAdto getLocation() {
        return location;
    }

    public JsonObject getBlePairings() {
        return blePairings;
    }

    public JsonObject getBluetoothPairings() {
        return bluetoothPairings;
    }

    /**
     * The status and location fields are each read once into locals. A device counts as docked
     * unless it is disconnected or its location explicitly says docked is false. For example, a
     * connected device with no location, or with docked null, is treated as docked.
     */
    @Override
    public boolean isDocked() {
        var localStatus = status;
        var localLocation = location;
        return localStatus != ExternalAgentDeviceStatus.DISCONNECTED
                && (localLocation == null || !Boolean.FALSE.equals(localLocation.docked));
    }

    /**
     * Wi-Fi is inferred from a non-null wifi entry in the last reported location while not
     * disconnected.
     */
    public boolean isConnectedOverWifi() {
        var localStatus = status;
        return localStatus != ExternalAgentDeviceStatus.DISCONNECTED
                && location != null && location.wifi != null;
    }

    /**
     * Prefers the agent-reported maximum upload speed and otherwise asks the attached controller's
     * capabilities for its default, so the fallback needs a controller.
     */
    public long getMaxUploadSpeedBps() {
        return Optional.ofNullable(location)
                .map(loc -> loc.maxUploadSpeed_bps)
                .orElseGet(() -> controller.getCapabilities().getDefaultMaxDownloadBandwidthBps());
    }

    /**
     * Replays all state cached before attachment into the new controller inside one update batch.
     * The batch is not closed here: it is handed to the queued task and closed by
     * try-with-resources only after downloads are attached and the state machine is kicked, so all
     * changes are published together.
     */
    void attachController(DeviceController controller) {
        this.controller = controller;
        var b = controller.startUpdateBatch();
        setHardwareAndCapabilitiesInController();
        setFirmwareInDeviceController();
        if (controller.shouldApplyDefaultAssignments()) {
            controller.applyDefaultAssignments();
        }
        controller.setBatteryStatus(batteryStatus);
        controller.setCurrentGeoFix(GeoFixEntryAdto.fromExternalAgent(geoFix), /* alignTime */ false);
        updateAdvertisedShareableKeyDescription();

        if (gsmStatus != null)
            controller.setGsmStatus(
                    gsmStatus.getActiveIccid(),
                    gsmStatus.imei1,
                    gsmStatus.imei2,
                    gsmStatus.eSimInfo == null ? null : gsmStatus.eSimInfo,
                    getActiveSim(gsmStatus, did));

        if (roamingInfo != null && roamingInfo.canUpdate()) {
            controller.updateAssignmentConfigurationFromRoaming(
                    roamingInfo.assignedOperatorId,
                    roamingInfo.deviceProfileId,
                    roamingInfo.wifiProfileId,
                    roamingInfo.defaultOwnerId,
                    roamingInfo.vehicleNetworkProfileId,
                    roamingInfo.vehicleConfigChangeTime);
        }

        // Only an escalated state is pushed, because a freshly attached controller is taken to
        // start out not escalated.
        if (escalationEvaluator.isEscalated()) {
            controller.escalationStateChanged(true);
        }

        execute("attach-controller", () -> {
            try (b) {
                stateMachine.downloads.attachedController();
                stateMachine.kick("device attached");
            }
        });
    }

    /**
     * Joins the hardware ids and displayable GPS id with a space when both exist, for example
     * "HW1" and "G2" give "HW1 G2"; otherwise returns whichever one exists, or null.
     */
    private String getHardwareIdsAndGps() {
        String hwIds = hardware == null ? null : hardware.hardwareIds;
        String gpsId = firmware == null ? null : GpsFirmwareUtil.getDisplayableGpsId(firmware.gps);
        if (hwIds != null && gpsId != null) {
            return hwIds + " " + gpsId;
        } else if (hwIds != null) {
            return hwIds;
        } else {
            return gpsId;
        }
    }

    /**
     * Assumes hardware is non-null, which holds at its only call site. Returns the MAC of the
     * first interface whose type matches WIFI ignoring case, or an empty string when there are no
     * interfaces or none match.
     */
    private String getWifiMacAddress() {
        if (hardware.interfaces == null || hardware.interfaces.isEmpty()) {
            return "";
        }
        return hardware.interfaces.stream()
                               .filter(anInterface -> StringUtil.areEqualIgnoringCase(anInterface.type,
                                               HardwareInterfaceAdto.HardwareInterfaceTypes.WIFI.name()))
                               .findFirst()
                               .map(anInterface -> anInterface.mac)
                               .orElse("");
    }

    /**
     * Builds the capabilities class for the current device type from the session's registered
     * capabilities and the lock check, passed as a method reference so later lock changes are
     * seen. The default branch needs an attached controller for its audit device type.
     */
    private BaseAgentDeviceCapabilities createDeviceCapabilities() {
        var session = agentSession;
        var agentCaps = session == null ? null : session.getCapabilities();
        return switch (deviceType) {
        case pss -> new Pss2DeviceCapabilities(hardware, deviceCapabilities, agentCaps, this::isLocked);
        case pss3 -> new Pss3DeviceCapabilities(agentCaps, this::isLocked);
        case pss4 -> new Pss4DeviceCapabilities(hardware, firmware, agentCaps, this::isLocked);
        case v700 -> new V700DeviceCapabilities(agentCaps, deviceCapabilities, this::isLocked);
        case m500 -> new M500DeviceCapabilities(agentCaps, deviceCapabilities, this::isLocked);
        case m500e -> new M500EDeviceCapabilities(agentCaps, deviceCapabilities, this::isLocked);
        case svx -> new SvxDeviceCapabilities(agentCaps, deviceCapabilities, this::isLocked);
        default -> new GenericAgentDeviceCapabilities(controller.getAuditDeviceType(), agentCaps, this::isLocked);
        };
    }

    /**
     * Compares by reference, so it pushes only when setFirmware has stored a different object
     * since the last push; a re-reported equal firmware in a new object is pushed again.
     */
    void setFirmwareInDeviceController() {
        if (firmware != null && reportedFirmware != firmware) {
            controller.setFirmwareInfo(firmware.svnUrlTail, firmware.imgUuid, AdditionalFirmwareAdto.create(firmware),
                    firmware.upgradeSwCaps, firmware.upgradeRequiredSwCaps);
            reportedFirmware = firmware;
        }
    }

    /**
     * Returns null for null input so the controller can tell missing data from no cards. Cards
     * lacking csd or cid are skipped, so an array of such cards gives an empty list.
     */
    private List<DeviceController.StorageInfo> mkStorageInfo(SdCardIdAdto[] sdCardIds) {
        if (sdCardIds == null) return null;
        var storageInfo = new ArrayList<DeviceController.StorageInfo>();
        for (var card : sdCardIds) { // omit any card without both csd and cid
            if (card.csd != null && card.cid != null) {
                storageInfo.add(new SdCardId(card.csd, card.cid, card.cmd56));
            }
        }
        return storageInfo;
    }

    /**
     * Requires an attached controller. Hardware info is sent only when a revision is reported,
     * with an empty revision replaced by generic_agent. Firmware is pushed before capabilities are
     * rebuilt because the pss4 capabilities class is built from the firmware field.
     */
    void setHardwareAndCapabilitiesInController() {
        if (hardware != null) {
            if (hardware.hardwareRevision != null) {
                controller.setHardwareInfo(
                        StringUtil.defaultIfEmpty(hardware.hardwareRevision, "generic_agent"),
                        deviceType,
                        getHardwareIdsAndGps(),
                        hardware.chassisType,
                        hardware.batteryId,
                        configuration == null ? null : configuration.boardOptions,
                        firmware == null ? null : firmware.upgradeExtraHwRevs,
                        getWifiMacAddress());
            }
            controller.setExternalId(hardware.externalId);
        }
        setFirmwareInDeviceController();
        if (hardware != null) {
            controller.setStorageInfo(mkStorageInfo(hardware.sdCardIds));
        }
        controller.setCapabilities(createDeviceCapabilities());
    }

    /**
     * Clears any pending assignment and withdraws escalation before dropping the controller, so
     * the controller does not keep stale assignment or escalation state from this device.
     */
    void detachController() {
        if (controller != null) {
            stateMachine.configuration.clearPendingAssignment();
            if (isEscalated()) {
                controller.escalationStateChanged(false);
            }
            controller = null;
        }
    }

    /**
     * If the removed session is current, the current slot is emptied and every ignored session is
     * torn down. If it is only an ignored one, it is dropped from the set, and the set is
     * discarded once it empties.
     */
    void removeAgentSession(ExternalAgentSession oldAgentSession) {
        if (oldAgentSession == agentSession) {
            agentSession = null;
            if (ignoredAgentSessions != null) {
                // avoid resurrecting connections below if caller is running in tearDown at this
                // time
                Set<ExternalAgentSession> restartSessions = ignoredAgentSessions;
                ignoredAgentSessions = null;
                for (ExternalAgentSession session : restartSessions) {
                    LOG.info("DEV %s: tearing down ignored session %s", did, session.getAgentId());
                    session.tearDown();
                }
            }
        } else if (ignoredAgentSessions != null) {
            if (ignoredAgentSessions.remove(oldAgentSession) && ignoredAgentSessions.isEmpty()) {
                ignoredAgentSessions = null;
            }
        }
    }

    boolean isCurrentAgentSession(ExternalAgentSession agentSession) {
        return this.agentSession == agentSession;
    }

    /**
     * Returns true when the session is, or becomes, the current one. A displaced current session
     * and a rejected newcomer both go into ignoredAgentSessions, so each is torn down later by
     * removeAgentSession. For example, A current and B better: B becomes current and A is ignored.
     */
    boolean maybeSetAgentSession(ExternalAgentSession newAgentSession, ExternalAgentDeviceAdto agentDevice) {
        if (newAgentSession == agentSession) {
            return true;
        }
        if (agentSession == null || isBetterSession(newAgentSession, agentDevice)) {
            if (agentSession != null) {
                if (ignoredAgentSessions == null) {
                    ignoredAgentSessions = new HashSet<>(2);
                }
                ignoredAgentSessions.add(agentSession);
            }
            agentSession = newAgentSession;
            return true;
        }
        LOG.info("DEV %s: ignoring session %s", did, newAgentSession.getAgentId());
        if (ignoredAgentSessions == null) {
            ignoredAgentSessions = new HashSet<>(2);
        }
        ignoredAgentSessions.add(newAgentSession);
        return false;
    }

    /**
     * Precondition: a current session exists. A newer session from the same agent always wins.
     * While the device counts as docked, the current session is kept. If the new report says
     * undocked, the switch happens only from a non-companion to a companion session. Otherwise the
     * newcomer wins.
     */
    private boolean isBetterSession(ExternalAgentSession newAgentSession, ExternalAgentDeviceAdto newAgentDevice) {
        if (newAgentSession.getAgentId().equals(agentSession.getAgentId())) {
            return true; // prefer latest session from the same agent
        }
        if (isDocked()) {
            return false;
        }
        if (newAgentDevice.location != null && Boolean.FALSE.equals(newAgentDevice.location.docked)) {
            // undocked: prefer to stay on companion
            return newAgentSession.isCompanionApp() && !agentSession.isCompanionApp();
        }
        return true;
    }

    /**
     * A non-incremental report is a full snapshot: most fields are overwritten even when absent,
     * and the state machine is kicked. An incremental report changes only what it carries.
     * Controller updates are grouped in one batch closed in finally; connected transitions, the
     * agent-connection reset and the final kick run last so they see the whole update.
     */
    void updateStatusFromAgent(ExternalAgentDeviceAdto adto, ClientSecurityInfo clientSecurityInfo,
            boolean incremental) {
        boolean connectedTransition = false;
        DeviceUpdateBatch b = controller == null ? null : controller.startUpdateBatch();
        try {
            // Every full report kicks; incremental ones kick only when a branch below finds a
            // change worth acting on.
            boolean kick = !incremental;
            boolean silentKick = false; // some kicks are not urgent as no status change (but may need to update
                                        // state machine)
            if (adto.type != null && adto.type != deviceType) {
                deviceType = adto.type;
                kick = true;
            }
            // A change in error alone, with the same status, also counts. A move into CONNECTED
            // from any other status marks a connected transition.
            if (adto.status != null && (status != adto.status || !ObjectUtil.areEqual(error, adto.error))) {
                if (status != ExternalAgentDeviceStatus.CONNECTED
                        && adto.status == ExternalAgentDeviceStatus.CONNECTED) {
                    connectedTransition = true;
                }
                status = adto.status;
                error = adto.error;
                kick = true;
            }
            // Roaming info is always stored when present, but only a new or changed roaming mode
            // triggers a kick.
            if (adto.roamingInfo != null) {
                if (roamingInfo == null || adto.roamingInfo.roamingMode != roamingInfo.roamingMode) {
                    kick = true;
                }
                roamingInfo = adto.roamingInfo;
            }
            // A connected transition comes from an undocked or unknown location becoming docked,
            // or from the docking count changing while both the old and new locations exist. The
            // kick, by contrast, depends only on areSameLocation.
            if (adto.location != null && !adto.location.equals(location) || !incremental) {
                if (location != null && location.isDocked() || adto.location == null || !adto.location.isDocked()) {
                    if (location != null && adto.location != null
                            && !ObjectUtil.areEqual(location.dockingCount, adto.location.dockingCount)) {
                        connectedTransition = true;
                    }
                } else {
                    connectedTransition = true;
                }
                if (!ExternalAgentDeviceLocationAdto.areSameLocation(adto.location, location))
                    kick = true;
                location = adto.location;
            }
            // special handling of reenumeration on incremental updates which may arrive out
            // of order
            if (connectedTransition && reenumeratedTime != null) {
                // Example: reenumerated at 1000 ms, reconnect seen at 20000 ms lies inside the
                // 25000 ms window and is ignored; one seen at 30000 ms counts. Either way the
                // timestamp is cleared so it applies to a single transition.
                long now = System.currentTimeMillis();
                if (now >= reenumeratedTime && now < reenumeratedTime + REENUMERATION_RECONNECT_BLACKOUT_MS) {
                    connectedTransition = false;
                }
                reenumeratedTime = null;
            }
            if (adto.metadata != null && !adto.metadata.equals(metadata) || !incremental) {
                metadata = adto.metadata;
                kick = true;
            }

            // Configuration is taken from the agent only on a full report or when none is cached.
            // A full report rebuilds it from whatever was sent, so incremental pushes cannot
            // overwrite configuration that mergeConfigurationChanges maintains.
            if (adto.configuration != null && configuration != null && incremental) {
                LOG.info("DEV %s ignoring incremental configuration %s", did, adto.configuration.toString());
            } else if (adto.configuration != null || !incremental) {
                configuration = DeviceConfigurationSummary.from(adto.configuration);
            }

            // The file list is rebuilt from scratch on a full report and emptied on disconnect, so
            // deletions missed while disconnected cannot linger.
            if (!incremental || adto.status == ExternalAgentDeviceStatus.DISCONNECTED) {
                files.clear();
            }
            if (adto.discoveredFiles != null && !adto.discoveredFiles.isEmpty()) {
                for (ExternalAgentFileAdto file : adto.discoveredFiles) {
                    files.put(file.deviceFile, file);
                }
                kick = true;
            }
            if (adto.deletedFiles != null && !adto.deletedFiles.isEmpty()) {
                if (files.keySet().removeAll(adto.deletedFiles)) {
                    kick = true;
                }
            }
            if (idleSent && (!incremental || adto.discoveredFiles != null && !adto.discoveredFiles.isEmpty())) {
                idleSent = false;
            }

            // On a full report a missing flag counts as false, and a kick happens only if the
            // resulting value differs from the stored one.
            if (adto.suppressIdle != null && suppressIdle != adto.suppressIdle.booleanValue() || !incremental) {
                boolean newValue = adto.suppressIdle != null && adto.suppressIdle.booleanValue();
                if (newValue != suppressIdle) {
                    suppressIdle = newValue;
                    kick = true;
                }
            }
            // A disconnect clears the battery status. Otherwise any different status is stored,
            // but only one that is not equivalent under BatteryStatus.areEquivalent triggers a
            // full kick.
            if (adto.status == ExternalAgentDeviceStatus.DISCONNECTED) {
                if (batteryStatus != null) {
                    setBatteryStatus(null);
                }
            } else if (adto.batteryStatus != null
                    && !ObjectUtil.areEqual(adto.batteryStatus, batteryStatus)) {
                if (!BatteryStatus.areEquivalent(adto.batteryStatus, batteryStatus)) {
                    kick = true;
                }
                setBatteryStatus(adto.batteryStatus);
            }
            // An upgrade status with the same state as before only needs a silent kick. A new
            // state, a first status, or a full report without one causes a full kick.
            if (adto.upgradeStatus != null
                    || !incremental) {
                if (adto.upgradeStatus != null && upgradeStatus != null
                        && upgradeStatus.getState() == adto.upgradeStatus.getState()) {
                    // state unchanged, so only a silent kick is needed
                    silentKick = true;
                } else {
                    kick = true;
                }
                upgradeStatus = adto.upgradeStatus;
            }
            if (adto.firmware != null) {
                setFirmware(adto.firmware);
            }
            if ((adto.fipsStatus != null
                    || !incremental) && setFipsStatus(adto.fipsStatus)) {
                kick = true;
            }
            if ((adto.cameras != null
                    || !incremental) && !ObjectUtil.areEqual(cameras, adto.cameras)) {
                cameras = adto.cameras;
            }
            if ((adto.mics != null
                    || !incremental) && !ObjectUtil.areEqual(mics, adto.mics)) {
                mics = adto.mics;
            }
            if ((adto.recording != null
                    || !incremental) && setRecordingStatus(adto.recording)) {
                kick = true;
            }
            // Stream states are enum values compared by identity; on any change the controller
            // recomputes stream availability and is told the device status changed.
            if ((adto.wsStream != null || adto.webRtcStream != null
                    || !incremental)) {
                boolean updated = false;
                if (wsStream != adto.wsStream) {
                    wsStream = adto.wsStream;
                    updated = true;
                }
                if (webRtcStream != adto.webRtcStream) {
                    webRtcStream = adto.webRtcStream;
                    updated = true;
                }
                if (updated && controller != null) {
                    controller.getStreamAvailability();
                    controller.deviceStatusChanged();
                }
            }

            if ((adto.geoLocation != null
                    || !incremental)) {
                setGeoFix(adto.geoLocation);
            }
            if ((adto.gpioStatus != null
                    || !incremental) && !ObjectUtil.areEqual(gpioStatus, adto.gpioStatus)) {
                gpioStatus = adto.gpioStatus;
                kick = true;
            }
            // Pairing databases are kept only while the configuration reports the operator pairing
            // mutex as held; otherwise both are dropped. A non-null pairing database always kicks,
            // even if unchanged.
            if (deviceReportsOperatorPairingMutexHeld()) {
                if (adto.blePairings != null
                        || !incremental) {
                    blePairings = adto.blePairings;
                    if (blePairings != null) {
                        kick = true;
                    }
                }
                if (adto.bluetoothPairings != null
                        || !incremental) {
                    bluetoothPairings = adto.bluetoothPairings;
                    if (bluetoothPairings != null) {
                        kick = true;
                    }
                }
            } else {
                blePairings = null;
                bluetoothPairings = null;
            }
            // On disconnect, only externalId is cleared, and the controller is told when one is
            // attached.
            if (adto.status == ExternalAgentDeviceStatus.DISCONNECTED) {
                if (hardware != null && hardware.externalId != null) {
                    hardware.externalId = null;
                    if (controller != null) {
                        controller.clearExternalId();
                    }
                }
            } else if ((adto.hardware != null
                    || adto.deviceCapabilities != null
                    || !incremental)) {
                // If there is a change in capability, but not the hardware details then we are
                // still incrementally updating the capabilities, so need to set it regardless
                boolean needsCapabilitiesUpdated = false;
                // Capabilities and hardware are compared separately: a hardware change rebuilds
                // both in the controller, while a capability-only change just rebuilds the
                // capabilities object.
                if (adto.deviceCapabilities != null) {
                    var newCaps = DeviceCapability.toEnumSet(adto.deviceCapabilities);
                    if (!newCaps.equals(deviceCapabilities)) {
                        deviceCapabilities = newCaps;
                        needsCapabilitiesUpdated = true;
                    }
                }
                if (!ObjectUtil.areEqual(hardware, adto.hardware)) {
                    hardware = adto.hardware;
                    if (updateBatteryErrorIfRequired()) {
                        kick = true;
                    }
                    // capabilities are updated as part of the hardware update
                    if (controller != null) {
                        setHardwareAndCapabilitiesInController();
                    }
                } else if (needsCapabilitiesUpdated && controller != null) {
                    // hardware unchanged, but the capabilities still need updating
                    controller.setCapabilities(createDeviceCapabilities());
                }
            }
            // On a full report a missing self-test clears it; a changed value rebuilds the
            // combined self-test results and kicks.
            if (adto.selfTest != null || !incremental) {
                SelfTestErrorsAdto newValue = adto.selfTest;
                if (!ObjectUtil.areEqual(adto.selfTest, selfTest)) {
                    selfTest = newValue;
                    updateSelfTestResults();
                    kick = true;
                }
            }
            // Push-upload counters are applied only when both size and count are present; a full
            // report without them resets the file-push sub-machine.
            if (adto.pushUploadStatus != null) {
                if (adto.pushUploadStatus.videosAwaitingUploadSize != null
                        && adto.pushUploadStatus.videosAwaitingUploadCount != null) {
                    if (stateMachine.filePush.updateDeviceStatus(adto.pushUploadStatus.videosAwaitingUploadSize,
                            adto.pushUploadStatus.videosAwaitingUploadCount)) {
                        kick = true;
                    }
                }
            } else if (!incremental) {
                stateMachine.filePush.reset();
            }
            // The controller gets every GSM report, but only a new or changed eSIM info triggers a
            // kick.
            if (adto.gsmStatus != null) {
                if (controller != null) {
                    controller.setGsmStatus(
                            adto.gsmStatus.getActiveIccid(),
                            adto.gsmStatus.imei1,
                            adto.gsmStatus.imei2,
                            adto.gsmStatus.eSimInfo == null ? null : adto.gsmStatus.eSimInfo,
                            getActiveSim(adto.gsmStatus, adto.did));
                }
                if (adto.gsmStatus.eSimInfo != null
                        && (gsmStatus == null
                                || !ObjectUtil.areEqual(adto.gsmStatus.eSimInfo, gsmStatus.eSimInfo))) {
                    kick = true;
                }
                gsmStatus = adto.gsmStatus;
            }
            // The controller is told the new escalation state only when the evaluator reports that
            // the event list changed it.
            if (adto.events != null) {
                if (escalationEvaluator.updatedEventList(adto.events) && controller != null) {
                    controller.escalationStateChanged(escalationEvaluator.isEscalated());
                }
            }
            if (adto.security != null) {
                kick |= securityEvaluator.updateClientToServer(adto.security);
            }
            if (clientSecurityInfo != null) {
                this.clientSecurityInfo = clientSecurityInfo;
                kick |= securityEvaluator.updateServerToClient(clientSecurityInfo.certificateValidateResult(),
                        clientSecurityInfo.priv());
            }
            // reset before executing connected transition so transitions have access to
            // full information
            if (!incremental) {
                stateMachine.newAgentConnection();
            }
            if (connectedTransition) {
                stateMachine.connected();
            }
            // execute this last so state machine has access to full update (and will thus
            // be processed after connected, events and so on)
            if (controller != null) {
                if (kick || silentKick) {
                    // The second argument is true when only a silent kick was requested, so a full
                    // kick always wins over a silent one.
                    stateMachine.kick("status update", !kick);
                }
            }
        } finally {
            if (b != null)
                b.close();
        }
    }

    /**
     * Maps the hardware battery id to a code and keeps it only for DB or BB. Returns whether the
     * stored battery error changed, so callers can kick; an unchanged error leaves the self-test
     * results as they are.
     */
    private boolean updateBatteryErrorIfRequired() {
        boolean changed = false;
        var localBatteryError = Optional.ofNullable(hardware)
                .flatMap(hw -> BatteryStatusEvent.BadBatteryId.mapIdToCode(hw.batteryId))
                .filter(this::shouldBeRecordedAsABatteryFault)
                .map(id -> DeviceSelfDiagnosedErrorAdto.badBattery(id.name()))
                .orElse(null);
        if (!ObjectUtil.areEqual(localBatteryError, batteryError)) {
            batteryError = localBatteryError;
            changed = true;
            // Only update self test results when we actually update the battery error
            updateSelfTestResults();
        }
        return changed;
    }

    private boolean shouldBeRecordedAsABatteryFault(BatteryStatusEvent.BadBatteryId batteryId) {
        return batteryId.equals(BatteryStatusEvent.BadBatteryId.DB)
                || batteryId.equals(BatteryStatusEvent.BadBatteryId.BB);
    }

    /**
     * Results are null only when there is neither a self-test report nor a battery id. Otherwise
     * the self-test errors come first and the battery error last, which can give an empty array,
     * for example a battery id with no fault and a self-test with no errors.
     */
    private void updateSelfTestResults() {
        if (selfTest == null && (hardware == null || hardware.batteryId == null)) {
            selfTestResults = null;
        } else {
            var errorList = new LinkedList<DeviceSelfDiagnosedErrorAdto>();
            if (selfTest != null && selfTest.errors != null) {
                errorList.addAll(selfTest.errors);
            }
            if (batteryError != null) {
                errorList.add(batteryError);
            }
            selfTestResults = new DeviceSelfDiagnosedErrors(
                    errorList.toArray(new DeviceSelfDiagnosedErrorAdto[errorList.size()]));
        }
    }

    /**
     * Requires an attached controller. Replacing the self-test with an empty report keeps the
     * results non-null, so the controller receives a result with no known errors rather than null.
     */
    void clearDeviceSelfDiagnosedErrorsToUnknown() {
        selfTest = new SelfTestErrorsAdto();
        batteryError = null;
        updateSelfTestResults();
        controller.setDeviceSelfDiagnosedErrors(selfTestResults);
    }

    boolean deviceReportsOperatorPairingMutexHeld() {
        return configuration != null && configuration.opaque != null && configuration.opaque.dopm != null
                && configuration.opaque.dopm;
    }

    void setRejectedPairingDatabase() {
        rejectedPairingDatabase = true;
    }

    /**
     * Reported mutex ownership is recorded only until the pairing database has been rejected; the
     * next merged configuration change resets that rejection.
     */
    boolean shouldRecordHasOperatorPairingMutex() {
        return deviceReportsOperatorPairingMutexHeld() && !rejectedPairingDatabase;
    }

    /**
     * A new fix is forwarded whenever it changes, but a cleared fix is forwarded only while the
     * controller reports the device docked.
     */
    private void setGeoFix(ExternalAgentGeoFixAdto geoFix) {
        if (!ObjectUtil.areEqual(this.geoFix, geoFix)) {
            this.geoFix = geoFix;
            if (controller != null && (geoFix != null || controller.isDocked())) {
                controller.setCurrentGeoFix(GeoFixEntryAdto.fromExternalAgent(geoFix), /* alignTime */ false);
            }
        }
    }

    void setBatteryStatus(BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
        if (controller != null)
            controller.setBatteryStatus(batteryStatus);
    }

    /**
     * Stores any change but reports it, and notifies the controller, only when it crosses between
     * recording and not recording. For example, recording to audio_only returns false, while
     * recording to null returns true.
     */
    boolean setRecordingStatus(DeviceRecordingState recording) {
        if (recordingState != recording) {
            boolean interestingChange = isRecordingState(recordingState) != isRecordingState(recording);
            recordingState = recording;
            if (interestingChange && controller != null) {
                controller.deviceStatusChanged();
            }
            return interestingChange;
        }
        return false;
    }

    private static boolean isRecordingState(DeviceRecordingState state) {
        return state == DeviceRecordingState.recording || state == DeviceRecordingState.audio_only;
    }

    BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    UpgradeStatus getUpgradeStatus() {
        return upgradeStatus;
    }

    public enum SimStatus {
        EMPTY,
        PHYSICAL,
        ESIM
    }

    /**
     * Returns null when there is no GSM status, EMPTY when no SIM is active or its type is unknown
     * (logging a warning), and otherwise maps the card type to PHYSICAL or ESIM.
     */
    static SimStatus getActiveSim(ExternalAgentGsmStatusAdto gsmStatus, String did) {
        if (gsmStatus != null) {
            ExternalAgentSimAdto activeSim = gsmStatus.getActiveSim();
            if (activeSim == null) {
                return SimStatus.EMPTY;
            } else if (activeSim.type == null) {
                LOG.warn("DEV %s unknown SIM type", did);
                return SimStatus.EMPTY;
            }
            return switch (activeSim.type) {
            case sim_card -> SimStatus.PHYSICAL;
            case esim -> SimStatus.ESIM;
            };
        }
        return null;
    }

    /**
     * Stores the reference only; the controller learns of it through
     * setFirmwareInDeviceController, which compares by reference.
     */
    private void setFirmware(PssFirmwareAdto firmware) {
        this.firmware = firmware;
    }

    ExternalAgentGsmStatusAdto getGsmStatus() {
        return gsmStatus;
    }

    PssFirmwareAdto getFirmware() {
        return firmware;
    }

    PssHardwareAdto getHardware() {
        return hardware;
    }

    private boolean setFipsStatus(FipsStatusAdto fipsStatus) {
        if (!ObjectUtil.areEqual(this.fipsStatus, fipsStatus)) {
            this.fipsStatus = fipsStatus;
            return true;
        }
        return false;
    }

    public FipsStatusAdto getFipsStatus() {
        return this.fipsStatus;
    }

    List<ExternalAgentGpioStatus> getGpioStatus() {
        return gpioStatus;
    }

    /**
     * Used after a successful Assign command to assume the new metadata before the agent confirms
     * it.
     */
    void setPredictedMetadata(ExternalAgentDeviceMetadataAdto metadata) {
        this.metadata = metadata;
    }

    /**
     * Applies configuration changes this server has just made, creating the summary if none exists
     * and merging otherwise. Pairing databases are taken only when the change carries the dopm
     * flag, whatever its value. The state machine hears of them only when deviceConfigured is set
     * and at least one database is present.
     */
    void mergeConfigurationChanges(DeviceConfigurationAdto changes, boolean deviceConfigured) {
        if (configuration == null) {
            configuration = DeviceConfigurationSummary.from(changes);
        } else {
            configuration.merge(changes);
        }
        if (changes.boardOptions != null && controller != null) {
            controller.setBoardOptions(configuration.boardOptions);
        }
        if (changes.shortId != null) {
            shortId = changes.shortId;
        }
        JsonObject newBlePairings = null;
        JsonObject newBluetoothPairings = null;
        if (changes.opaque != null && changes.opaque.dopm != null) {
            if (changes.pssxSettings != null
                    && changes.pssxSettings.ble != null
                    && changes.pssxSettings.ble.pairings != null) {
                blePairings = newBlePairings = changes.pssxSettings.ble.pairings;
            }
            if (changes.pssxSettings != null
                    && changes.pssxSettings.bluetooth != null
                    && changes.pssxSettings.bluetooth.pairings != null) {
                bluetoothPairings = newBluetoothPairings = changes.pssxSettings.bluetooth.pairings;
            }
        }
        if (deviceConfigured && (newBlePairings != null || newBluetoothPairings != null)) {
            stateMachine.status.deviceConfigured(newBlePairings, newBluetoothPairings);
        }
        // Any successful merge counts as a new pairing database, so an earlier rejection no longer
        // blocks recording mutex ownership.
        rejectedPairingDatabase = false;

        // Simulate the GSM status as provisioning when eSIM provisioning is requested
        // so that the UI displays provisioning information straight away
        if (changes.wireless != null && changes.wireless.gsm != null && changes.wireless.gsm.eSimProvisioning != null) {
            // Replaces the whole cached GSM status, so ICCID, IMEI and SIM data are absent until
            // the agent next reports GSM status.
            gsmStatus = new ExternalAgentGsmStatusAdto();
            gsmStatus.eSimInfo = new EsimInfoAdto();
            gsmStatus.eSimInfo.state = EsimInfoAdto.EsimState.provisioning;
        }
    }

    /**
     * Marks the device disconnected, drops its battery status and file list, and optionally kicks;
     * the agent session is torn down first.
     */
    void deviceDetached(boolean kickStateMachine) {
        if (agentSession != null) {
            agentSession.tearDown();
        }
        status = ExternalAgentDeviceStatus.DISCONNECTED;
        if (batteryStatus != null) {
            setBatteryStatus(null);
        }
        files.clear();
        if (kickStateMachine) {
            stateMachine.kick("device detached");
        }
    }

    /**
     * Extends the current session for the reenumeration and records the time that opens the
     * reconnect blackout window checked in updateStatusFromAgent.
     */
    void reenumerated() {
        if (agentSession != null) {
            agentSession.extendForRenumeration();
        }
        reenumeratedTime = System.currentTimeMillis();
    }

    /**
     * True only for a registered agent of type devagent, meaning the agent runs on the device
     * itself.
     */
    private boolean agentIsThisDevice() {
        if (agentSession == null) {
            return false;
        }
        var agent = agentSession.getRegisteredAgent();
        return agent != null && agent.agentType == ExternalAgentType.devagent;
    }

    /**
     * Returns null until any recording state has been reported, so callers can tell unknown from
     * not recording.
     */
    public Boolean isRecording() {
        if (recordingState == null) {
            return null;
        }
        return isRecordingState(recordingState);
    }

    public boolean isWsStreamAvailability() {
        return getStreamAvailability(wsStream);
    }

    public boolean isWebRtcStreamAvailability() {
        return getStreamAvailability(webRtcStream);
    }

    /**
     * Unlike isDocked, only an explicit docked true blocks streaming; any other location value
     * leaves the decision to whether the state is available.
     */
    private boolean getStreamAvailability(DeviceStreamState streamState) {
        if (location != null && location.docked != null && location.docked) {
            return false;
        } else if (streamState == DeviceStreamState.available) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isEscalated() {
        return escalationEvaluator.isEscalated();
    }

    /**
     * Forwards the change to the status, configuration, VMA enrolment, footage signing and FIPS
     * sub-machines in that fixed order.
     */
    void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
        stateMachine.status.systemConfigChanged(changed);
        stateMachine.configuration.systemConfigChanged(changed);
        stateMachine.vmaEnroll.systemConfigChanged(changed);
        stateMachine.footageSigning.systemConfigChanged(changed);
        stateMachine.fips.systemConfigChanged(changed);
    }

    void effectiveBandwidthChanged() {
        stateMachine.downloads.effectiveBandwidthChanged();
    }

    public void vdsCvmConnected() {
        stateMachine.vmaClientCert.vdsCvmConnected();
    }

    public void streamingStateChanged() {
        execute("streaming state changed", () -> {
            stateMachine.kick("streaming state changed");
        });
    }

    /**
     * Returns a batch that does nothing when no controller is attached, so callers can always
     * close it.
     */
    public DeviceUpdateBatch startUpdateBatch() {
        var c = controller;
        return c != null ? c.startUpdateBatch() : () -> {
        };
    }

    /* Unit Test only **/
    public void unitTest_waitForDeviceUpdated(int count, int idleCount, boolean block, Consumer<Boolean> done) {
        if (agentSession != null && agentSession.hasPendingCommands()) {
            LOG.info("unitTest_waitForDeviceUpdated: %s has pending commands", did);
            done.accept(true);
            return;
        }
        if (!stateMachine.lastKickIdle) {
            if (!block && count > 3) {
                LOG.info("unitTest_waitForDeviceUpdated: %s not idle - returning anyway", did);
                done.accept(false);
                return;
            }
            LOG.info("unitTest_waitForDeviceUpdated: %s not idle - kick returned true", did);
            schedule("unit-test-wait2", () -> unitTest_waitForDeviceUpdated(count + 1, 0, block, done),
                    calculateWaitForUpdateTimeMs(count),
                    TimeUnit.MILLISECONDS);
            return;
        }
        if (idleCount < 5) {
            execute("unit-test-wait1", () -> unitTest_waitForDeviceUpdated(count, idleCount + 1, block, done));
            return;
        }
        LOG.info("unitTest_waitForDeviceUpdated: %s is idle - kick returned false", did);
        done.accept(true);
    }

    /**
     * Delay for the next check: 0 ms for counts 0 to 2, 5 ms for 3 to 19, then 200 ms.
     */
    private static int calculateWaitForUpdateTimeMs(int count) {
        if (count < 3) {
            return 0;
        } else if (count < 20) {
            return 5;
        }
        return 200;
    }

    public DownloadImpl findDownloadForFile(VideoFile vf) {
        return stateMachine.downloads.findDownloadForVideoFile(vf);
    }

    public String getSigningCertificateThumbprint() {
        return configuration != null && configuration.certificates != null
                && configuration.certificates.signing != null
                        ? configuration.certificates.signing.thumbprint
                        : null;
    }

    public String getClientCertificateThumbprint() {
        return configuration != null && configuration.certificates != null
                && configuration.certificates.client != null
                        ? configuration.certificates.client.thumbprint
                        : null;
    }

    public String getVmaRootCertificateThumbprint() {
        return configuration != null && configuration.certificates != null
                && configuration.certificates.vmaRoot != null
                        ? configuration.certificates.vmaRoot.thumbprint
                        : null;
    }

    public DeviceSelfDiagnosedErrors getSelfTestResults() {
        return selfTestResults;
    }

    /**
     * The command is built before queuing; the response is only logged, with null, success and
     * failure each distinguished.
     */
    public void stateCaptureRequested() {
        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.GetStateCapture(did);
        execute("state-capture-requested",
                () -> stateMachine.sendCommand(cmd, false, new ExternalAgentStateMachine.CommandResponseHandler() {
                    @Override
                    public void handleResponse(ExternalAgentCommandResponseAdto response) {
                        if (response == null) {
                            LOG.error("State capture request received null response");
                        } else if (response.success) {
                            LOG.info("State capture request received by the agent");
                        } else {
                            LOG.error("State capture request failed [%s]", response.error);
                        }
                    }
                }));
    }

    /**
     * The returned future always completes: exceptionally at once if there is no session or the
     * ratf capability is not allowed, or later from the command result. SUCCESS without interval
     * data, abandonment and every other result each complete it with a distinct error.
     */
    public CompletableFuture<List<RatfIntervalAdto>> getRatfIntervals() {
        CompletableFuture<List<RatfIntervalAdto>> future = new CompletableFuture<>();
        var session = getAgentSession();
        if (checkSessionRatfCapable(future)) {
            session.sendCommand(
                    new ExternalAgentCommand(this, ExternalAgentCommandAdto.RatfIntervals(getDid())) {
                        @Override
                        public void finished(ExternalAgentCommand.Result result,
                                ExternalAgentCommandResponseAdto response) {
                            switch (result) {
                            case SUCCESS -> {
                                if (response.ratf != null && response.ratf.intervals != null) {
                                    List<RatfIntervalAdto> intervals = response.ratf.intervals.stream()
                                            .map(RatfIntervalAdto::new)
                                            .toList();

                                    future.complete(intervals);
                                } else {
                                    future.completeExceptionally(
                                            new Error("RATF Intervals missing in command response"));
                                }
                            }
                            case ABANDONED -> future
                                    .completeExceptionally(new Error("Device disconnected while retrieving RATF Intervals"));
                            default -> future.completeExceptionally(new Error("Error retrieving RATF Intervals"));
                            }
                        }
                    });
        }
        return future;
    }

    /**
     * Completes with the agent's RATF response only when the command succeeded, the response says
     * success and it carries ratf data; each other case completes exceptionally with its own
     * message.
     */
    public CompletableFuture<RatfCommandResponseAdto> ratfCreate(Date start, Date end) {
        CompletableFuture<RatfCommandResponseAdto> future = new CompletableFuture<>();
        var session = getAgentSession();
        if (checkSessionRatfCapable(future)) {
            session.sendCommand(
                    new ExternalAgentCommand(this, ExternalAgentCommandAdto.RatfCreate(getDid(), start, end)) {
                        @Override
                        public void finished(ExternalAgentCommand.Result result,
                                ExternalAgentCommandResponseAdto response) {
                            switch (result) {
                            case SUCCESS -> {
                                if (!response.success) {
                                    future.completeExceptionally(new Error("RATF Create request unsuccessful"));
                                } else if (response.ratf == null) {
                                    future.completeExceptionally(
                                            new Error("RATF Create response missing in command response"));
                                } else {
                                    future.complete(response.ratf);
                                }
                            }
                            case ABANDONED -> future.completeExceptionally(
                                    new Error("Device disconnected while requesting RATF create"));
                            default -> future
                                    .completeExceptionally(new Error("Error while requesting RATF create"));
                            }
                        }
                    });
        }
        return future;
    }

    /**
     * Fails the given future and returns false when no session exists or ratf is not allowed, so
     * callers only send when it returns true.
     */
    private boolean checkSessionRatfCapable(CompletableFuture<?> future) {
        if (agentSession == null) {
            future.completeExceptionally(new Error("Device not connected"));
            return false;
        }
        if (!isCapabilityAllowed(ExternalAgentCapability.ratf)) {
            future.completeExceptionally(new Error("Device does not accept ratf_intervals commands"));
            return false;
        }
        return true;
    }

    /**
     * Applies the update, then with a controller attached: if the download status was amended, it
     * kicks only when the sub-machine has an error. If there is no status or the amendment did not
     * apply, it kicks for the state change.
     */
    public void updateFilePushState(Consumer<ExternalAgentFilePushStateMachine> update) {
        update.accept(stateMachine.filePush);
        if (controller != null) {
            var localStatus = stateMachine.filePush.getDownloadStatus();
            if (localStatus != null && controller.getStatus().amendDownloadStatus(localStatus)) {
                if (stateMachine.filePush.getErrorState() != null) {
                    stateMachine.kick("download error");
                }
            } else {
                stateMachine.kick("download state change");
            }
        }
    }

    /**
     * Devices without roaming info are treated as fully roaming.
     */
    public DeviceRoamingMode getRoamingMode() {
        return roamingInfo == null ? DeviceRoamingMode.Full : roamingInfo.roamingMode;
    }

    public List<ExternalAgentDeviceCameraAdto> getCameras() {
        return cameras;
    }

    public List<ExternalAgentDeviceMicrophoneAdto> getMics() {
        return mics;
    }

    public EsimInfoAdto getEsimInfo() {
        return gsmStatus == null ? null : gsmStatus.eSimInfo;
    }

    public void unitTest_clearTempStatus() {
        stateMachine.clearTempStatus();
    }

    /**
     * Only not_provisioned and not_activated allow provisioning; a missing GSM status, eSIM info
     * or state gives false.
     */
    public boolean canProvisionEsim() {
        if (gsmStatus != null && gsmStatus.eSimInfo != null && gsmStatus.eSimInfo.state != null) {
            return switch (gsmStatus.eSimInfo.state) {
            case not_provisioned, not_activated -> true;
            case provisioned, provisioning, unknown -> false;
            };
        }
        return false;
    }

    public ExternalAgentSecurityEvaluator.ExternalAgentSecurityEvaluation getSecurityEvaluation() {
        return securityEvaluator.getEvaluation();
    }

    @Override
    public VmaSecurityConfig.VmaSecurityMode getSecurityMode() {
        return securityEvaluator.getSecurityMode();
    }

    /**
     * Builds an incremental report holding only an event list, empty when not escalated, and feeds
     * it through updateStatusFromAgent on the caller's thread. Every other cached field stays
     * unchanged, while the escalation evaluator sees either one escalation event or none.
     */
    public void devHackEscalationState(boolean escalated, boolean hushed) {
        LOG.info("Forcing device escalation state: %s", escalated);
        ExternalAgentDeviceAdto adto = new ExternalAgentDeviceAdto();
        adto.did = did;
        adto.events = new ArrayList<>();
        if (escalated) {
            ExternalAgentEventAdto event = new ExternalAgentEventAdto();
            event.id = "id-1";
            event.type = ExternalAgentEventType.escalation;
            event.timestamp = new Date();
            event.hushed = hushed;
            adto.events.add(event);
        }
        updateStatusFromAgent(adto, null, true);
    }

    @Override
    public ClientCertificateValidateResult getClientCertificateValidateResult() {
        ClientSecurityInfo localClientSecurityInfo = clientSecurityInfo;
        if (localClientSecurityInfo == null) {
            return null;
        }
        return localClientSecurityInfo.certificateValidateResult();
    }

    public boolean hasPendingMediaFiles() {
        return stateMachine.downloads.hasPendingMedia();
    }

    public void forceOffloadFiles(String triggeredByUsername) {
        stateMachine.downloads.forceOffload(triggeredByUsername);
    }

    public boolean isTrustedBySecurity() {
        return stateMachine.security.isClientTrusted();
    }

    /**
     * Any configured maximum above zero enables concurrent execution and the slow-action rerouting
     * in execute and executeSlow.
     */
    private boolean isConcurrentExecutionEnabled() {
        return logic.getInitSettings().getExternalAgentActionExecutorMaximumConcurrent() > 0;
    }

    public boolean isHushed() {
        return escalationEvaluator != null && escalationEvaluator.isHushed();
    }
}
