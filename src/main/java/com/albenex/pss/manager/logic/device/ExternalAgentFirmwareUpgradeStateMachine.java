/*
 * Drives one external-agent device through a firmware upgrade, keeping its progress in a single
 * state enum. A request is audited and enqueued with the upgrade manager. Later,
 * initiateFirmwareUpgradeRequest moves the state to DESIRED and kicks the owning device state
 * machine. That machine calls sendFirmwareUpgradeIfRequired on each pass; the method publishes
 * session status for the current state and, in DESIRED, sends the upgrade command. Agent-reported
 * status arrives through processUpgradeStatus, which maps it onto the enum and decides between
 * completion, retry (back to DESIRED) and failure. Both outcomes go through done, which reports
 * the result to the upgrade manager and resets the state to NONE.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeStatus;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

public class ExternalAgentFirmwareUpgradeStateMachine {

    private static final Log LOG = Log.makeLog();

    private ExternalAgentDeviceController controller;
    private ExternalAgentDeviceStateMachine stateMachine;
    private Logic logic;
    private ExternalAgentDeviceManager deviceManager;
    private ExternalAgentDeviceUpgradeManager upgradeManager;

    /**
     * NONE means idle. QUEUED waits in the manager's queue, and DESIRED means the command should
     * be sent next pass. REQUESTED has the command in flight, IN_PROGRESS has the agent reporting
     * progress, and AWAIT_REBOOT expects a disconnect for the new-firmware boot. IDLE_RECOVERY is
     * the device idling in recovery.
     */
    enum FirmwareUpgradeState { NONE, QUEUED, DESIRED, REQUESTED, IN_PROGRESS, AWAIT_REBOOT, IDLE_RECOVERY }

    private FirmwareUpgradeState firmwareUpgradeState = FirmwareUpgradeState.NONE;
    /**
     * Last status seen by processUpgradeStatus, compared there by reference to skip repeats; null
     * until the agent reports one.
     */
    private UpgradeStatus lastStatus;
    
    ExternalAgentFirmwareUpgradeStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic) {
        this.stateMachine = stateMachine;
        this.controller = controller;
        this.logic = logic;
        this.deviceManager = logic.deviceLogic().getExternalAgentDeviceManager();
        this.upgradeManager = deviceManager.getUpgradeManager();
        // Starts in QUEUED when the manager already holds a queued upgrade for this device id, so
        // a pending queue entry keeps reporting UpgradeQueued.
        firmwareUpgradeState = (deviceManager.getUpgradeManager().isUpgradeQueued(controller.getDid())
                                   ? FirmwareUpgradeState.QUEUED : FirmwareUpgradeState.NONE);
    }

    /**
     * Returns true only in AWAIT_REBOOT, after recording the disconnect as the expected
     * new-firmware boot; every other state leaves the disconnected status untouched.
     */
    boolean updateStatusForDisconnectedState() {
        if ( firmwareUpgradeState == FirmwareUpgradeState.AWAIT_REBOOT ) {
            getStatus().setDisconnectedStatus(DeviceStatus.Disconnected.NewFirmwareBoot);
            return true;
        } else {
            return false;
        }
    }

    /**
     * All four checks must hold. Any state from QUEUED through AWAIT_REBOOT refuses, and even NONE
     * or IDLE_RECOVERY refuses while the manager still marks an upgrade in progress for this
     * device.
     */
    boolean isFirmwareUpgradeable() {
        return
            controller.getAgentStatus() == ExternalAgentDeviceStatus.CONNECTED
            && controller.isCapabilityAllowed(ExternalAgentCapability.firmware_upgrade)
            && (firmwareUpgradeState == FirmwareUpgradeState.NONE
                || firmwareUpgradeState == FirmwareUpgradeState.IDLE_RECOVERY)
            && !upgradeManager.isUpgradeInProgress(controller.getDid());
    }

    void requestFirmwareUpgrade(DeviceImageFile img, boolean forceImmediateUpgrade, Runnable requested,
                                AuditSession auditSession) {
        if (isFirmwareUpgradeable()) {
            startFirmwareUpgrade(img, forceImmediateUpgrade, auditSession);
            stateMachine.kick("upgrade requested");
        }
        // Runs the callback whether or not the upgrade was started, so the caller is always
        // notified but cannot tell from it whether the request was accepted.
        controller.execute("run-firmware-request-callback", requested);
    }

    private void startFirmwareUpgrade(DeviceImageFile img, boolean forceImmediateUpgrade, AuditSession auditSession) {
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
                                    .withSafeAffectedDevice(controller.getController().getDevice())
                                    .withLocation(getAuditLocation()),
                                    AuditTemplateType.DEVICE_UPGRADE_WITH_IMAGE,
                                    img.getAuditLogDescription());

        // QUEUED makes isFirmwareUpgradeable refuse further requests and makes each pass report
        // UpgradeQueued until the state becomes DESIRED.
        firmwareUpgradeState = FirmwareUpgradeState.QUEUED;
        upgradeManager.enqueueUpgrade(controller.getDid(),
                controller.getController().getCurrentDeviceLocation(),
                controller.getController().getDockController(),
                img, forceImmediateUpgrade, resultListener -> {
            // The manager's callback is moved onto the controller's executor; the boolean from the
            // device manager is handed back to the manager through resultListener.
            controller.execute("initiate-upgrade", () -> {
                boolean started = this.deviceManager.initiateFirmwareUpgradeRequest(controller.getDid());
                resultListener.accept(started);
            });
        });
    }

    protected void initiateFirmwareUpgradeRequest() {
        // Setting DESIRED alone sends nothing; the kick makes the device state machine run a pass,
        // where sendFirmwareUpgradeIfRequired issues the command.
        firmwareUpgradeState = FirmwareUpgradeState.DESIRED;
        stateMachine.kick("upgrade reached head of queue");
    }

    /**
     * Returns true when the upgrade state owns the session status for this pass. It returns false
     * in NONE, and also when DESIRED ends in failure, because the break falls through after done
     * has reset the state to NONE.
     */
    boolean sendFirmwareUpgradeIfRequired() {
        switch ( firmwareUpgradeState ) {

        case QUEUED:
            getStatus().setSessionStatus(DeviceStatus.Session.UpgradeQueued, false);
            return true;

        case DESIRED:
            evaluateAutoUpgradeStatus();
            if (controller.isCapabilityAllowed(ExternalAgentCapability.firmware_upgrade)) {
                ExternalAgentDeviceUpgradeManager.DeviceUpgradeState upgradeState = upgradeManager.getUpgradeState(controller.getDid());
                // Without an upgrade state for this device, or when it refuses another request,
                // the upgrade is failed with DeviceIOError instead of being sent.
                if (upgradeState != null && upgradeState.sendUpgradeRequestAllowed()) {
                    sendUpgradeCommand(upgradeState);
                    return true;
                }
                if ( upgradeState != null ) {
                    LOG.warn("DEV %s failed to issue firmware upgrade command after %s attempts", controller.getDid(),
                            upgradeState.getAttemptCount());
                } else {
                    LOG.warn("DEV %s failed to issue firmware upgrade command (no upgrade in progress)",
                            controller.getDid());
                }
                failed(DeviceUpgradeError.DeviceIOError);
            } else {
                LOG.warn("DEV %s don't have capability for firmware upgrade", controller.getDid());
                failed(DeviceUpgradeError.DeviceNotReady);
            }
            break;

        case REQUESTED:
            return true;

        case IN_PROGRESS:
            // Before the first reported status the displayed upgrade status is left as it was.
            if ( lastStatus != null ) {
                getStatus().setUpgradeStatus(new DeviceStatus.UpgradeStatus(lastStatus.getState(), lastStatus.getPercent()));
            }
            return true;

        case AWAIT_REBOOT:
            getStatus().setSessionStatus(DeviceStatus.Session.NewFirmwareBoot, false);
            return true;

        case IDLE_RECOVERY:
            getStatus().setSessionStatus(DeviceStatus.Session.Recovery, false);
            // Re-evaluates auto-upgrade on every pass while in recovery, so a new upgrade can be
            // flagged.
            controller.getController().evaluateAutoUpgradeStatus(false);
            return true;

        }

        return false;
    }

    private void sendUpgradeCommand(ExternalAgentDeviceUpgradeManager.DeviceUpgradeState upgradeState) {

        String imgId = upgradeState.getInProgressImageId();
        // REQUESTED is set before sending, so later passes return true from the REQUESTED case
        // without sending the command again.
        firmwareUpgradeState = FirmwareUpgradeState.REQUESTED;
        getStatus().setSessionStatus(DeviceStatus.Session.UpgradeRequested, false);

        stateMachine.sendCommand(ExternalAgentCommandAdto.UpgradeFirmware(controller.getDid(), imgId), true, new ExternalAgentStateMachine.CommandResponseHandler() {
            @Override
            public void handleResponse(ExternalAgentCommandResponseAdto response) {
                // Only acts if still REQUESTED, so a response that arrives after a status update
                // has moved the state does not undo that progress.
                if ( firmwareUpgradeState != FirmwareUpgradeState.REQUESTED ) {
                    return;
                }
                // A non-null response counts as success. A null response or an abandoned command
                // falls back to DESIRED while canRetry allows, and the next pass resends. The two
                // failure paths use different errors: DeviceNotReady for a null response and
                // DeviceIOError for an abandoned command.
                if ( response != null ) {
                    LOG.warn("DEV %s device succeed upgrade command (= already running correct firmware)", controller.getDid());
                    complete();
                } else if ( upgradeState.canRetry() ) {
                    LOG.info("Device %s upgrade retrying: upgrade command failed", controller.getDid());
                    firmwareUpgradeState = FirmwareUpgradeState.DESIRED;
                } else {
                    LOG.warn("DEV %s device failed upgrade command", controller.getDid());
                    failed(DeviceUpgradeError.DeviceNotReady);
                }
            }
            @Override
            public void handleAbandoned() {
                if ( firmwareUpgradeState == FirmwareUpgradeState.REQUESTED ) {
                    if ( upgradeState.canRetry() ) {
                        firmwareUpgradeState = FirmwareUpgradeState.DESIRED;
                    } else {
                        LOG.warn("DEV %s device abandoned upgrade command", controller.getDid());
                        failed(DeviceUpgradeError.DeviceIOError);
                    }
                }
            }
        });
    }

    /**
     * First maps the new status onto the enum, then decides the upgrade outcome. Example: state
     * REQUESTED, then a valid idle non-recovery status whose running image id equals the
     * in-progress id. The mapping step sets NONE, the guard passes, and handleIdleInNonRecovery
     * completes the upgrade.
     */
    void processUpgradeStatus() {

        UpgradeStatus status = controller.getUpgradeStatus();

        // Reference comparison: the same object seen again is skipped, but a new object with equal
        // content is processed.
        if ( status == lastStatus ) {
            return;
        }

        updateFirmwareUpgradeStateForControllerStatus(status);

        // While QUEUED or DESIRED, status reports describe the old firmware and must not complete
        // or fail the pending upgrade.
        if ( notDesiredOrQueued(firmwareUpgradeState) ) {
            ExternalAgentDeviceUpgradeManager.DeviceUpgradeState upgradeState = upgradeManager.getUpgradeState(controller.getDid());
            if ( upgradeState != null ) {
                if (status == null) {
                    handleNullStatus();
                } else if (status.isIdleInNonRecovery()) {
                    handleIdleInNonRecovery(upgradeState, status);
                } else if (status.isIdleRecovery()) {
                    handleIdleRecovery(upgradeState);
                } else if (status.isBadImage()) {
                    failed(DeviceUpgradeError.BadImageRemote);
                }
            }
        }
        // Recorded after any outcome handling, so a status that caused failure or completion is
        // not processed again.
        lastStatus = status;
    }

    UpgradeStatus getLastStatus() {
        // Returns a fresh copy so callers never hold the instance that processUpgradeStatus
        // compares by reference.
        return (lastStatus != null
                ? new UpgradeStatus(lastStatus.getState(), lastStatus.getPercent(), lastStatus.getRunningImgId())
                : null);
    }

    FirmwareUpgradeState getFirmWareUpgradeState() {
        // Enum constants are singletons, so this yields the current state's own constant.
        return (firmwareUpgradeState != null ? FirmwareUpgradeState.valueOf(firmwareUpgradeState.name()) : null);
    }

    /**
     * A restarting status overrides every state, including QUEUED and DESIRED. Idle statuses never
     * disturb QUEUED or DESIRED. A null or invalid status resets to NONE only once the upgrade has
     * gone past queueing and the agent is not disconnected.
     */
    private void updateFirmwareUpgradeStateForControllerStatus(UpgradeStatus status) {
        if ( status != null && status.isValid() ) {
            if ( status.isRestarting() ) {
                firmwareUpgradeState = FirmwareUpgradeState.AWAIT_REBOOT;
                getStatus().setSessionStatus(DeviceStatus.Session.NewFirmwareBoot, false);
            } else if ( status.isIdleRecovery() ) {
                if ( notDesiredOrQueued(firmwareUpgradeState) ) {
                    firmwareUpgradeState = FirmwareUpgradeState.IDLE_RECOVERY;
                }
            } else if ( status.isIdleInNonRecovery() ) {
                if ( notDesiredOrQueued(firmwareUpgradeState) ) {
                    firmwareUpgradeState = FirmwareUpgradeState.NONE;
                }
            } else if ( status.isInteresting() ) {
                firmwareUpgradeState = FirmwareUpgradeState.IN_PROGRESS;
                getStatus().setUpgradeStatus(
                        new DeviceStatus.UpgradeStatus(status.getState(), status.getPercent()));
            }
        } else if ( connectedButNoState() ) {
            firmwareUpgradeState = FirmwareUpgradeState.NONE;
        }
    }

    /**
     * True when the state is REQUESTED or later and the agent is in any status other than
     * DISCONNECTED.
     */
    private boolean connectedButNoState() {
        return (
               firmwareUpgradeState != FirmwareUpgradeState.NONE
            && firmwareUpgradeState != FirmwareUpgradeState.DESIRED
            && firmwareUpgradeState != FirmwareUpgradeState.QUEUED
            && controller.getAgentStatus() != ExternalAgentDeviceStatus.DISCONNECTED
        );
    }

    private static boolean notDesiredOrQueued(FirmwareUpgradeState state) {
        return state != FirmwareUpgradeState.DESIRED && state != FirmwareUpgradeState.QUEUED;
    }

    private void handleNullStatus() {
        // With a null status while connected, the mapping step has already reset the state to
        // NONE, so the guard in processUpgradeStatus passes and the upgrade fails here. A
        // disconnected agent leaves the upgrade pending.
        if ( controller.getAgentStatus() != ExternalAgentDeviceStatus.DISCONNECTED ) {

            // Assume if controller not reporting upgrade status the device cannot currently be upgraded

            LOG.info("Device %s upgrade failed: upgrade status not reported", controller.getDid());
            failed(DeviceUpgradeError.DeviceUnsupported);
        }
    }

    private void handleIdleInNonRecovery(ExternalAgentDeviceUpgradeManager.DeviceUpgradeState upgradeState, UpgradeStatus status) {
        // Completion needs the running image to be the one being installed and, where Android
        // versions are reported, the Android upgrade to have taken effect.
        if (StringUtil.areEqual(upgradeState.getInProgressImageId(), status.getRunningImgId())
                && checkAndroidUpgradedIfApplicable(controller.getFirmware())) {
            LOG.info("Device %s upgrade complete", controller.getDid());
            complete();
        } else if ( upgradeState.canRetry() ) {
            LOG.info("Device %s upgrade retrying: image version did not update", controller.getDid());
            firmwareUpgradeState = FirmwareUpgradeState.DESIRED;
        } else {
            LOG.info("Device %s upgrade failed: image version did not update after %s attempts",
                    controller.getDid(), upgradeState.getAttemptCount());
            failed(DeviceUpgradeError.DeviceIOError);
        }
    }

    private void handleIdleRecovery(ExternalAgentDeviceUpgradeManager.DeviceUpgradeState upgradeState) {
        if ( upgradeState.canRetry() ) {
            LOG.info("Device %s upgrade retrying: device went to idle recovery", controller.getDid());
            firmwareUpgradeState = FirmwareUpgradeState.DESIRED;
        } else {
            LOG.info("Device %s upgrade failed: device went to idle recovery after %s attempts",
                    controller.getDid(), upgradeState.getAttemptCount());
            failed(DeviceUpgradeError.DeviceIOError);
            // Set after failed() because done() resets the state to NONE. Staying in IDLE_RECOVERY
            // keeps reporting Recovery while isFirmwareUpgradeable still accepts a new request.
            firmwareUpgradeState = FirmwareUpgradeState.IDLE_RECOVERY;
        }
    }

    private static boolean checkAndroidUpgradedIfApplicable(PssFirmwareAdto firmware) {
        // Treats missing firmware info or a missing Android section as nothing to check.
        return firmware == null || firmware.android == null ||
                StringUtil.areEqual(firmware.android.expectedVersion, firmware.android.currentVersion);
    }

    private void complete() {
        // Unlike the progress statuses, the outcome is shown through the device state machine's
        // temporary status.
        stateMachine.setTempStatus(DeviceStatus.Session.UpgradeComplete);

        PssFirmwareAdto firmware = controller.getFirmware();
        if (firmware != null) {
            logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession()
                                        .withSafeAffectedDevice(controller.getController().getDevice())
                                        .withLocation(getAuditLocation()),
                                        AuditTemplateType.DEVICE_UPGRADE_COMPLETE_WITH_VERSION,
                                        firmware.svnUrlTail);
        } else {
            logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession()
                                        .withSafeAffectedDevice(controller.getController().getDevice())
                                        .withLocation(getAuditLocation()),
                                        AuditTemplateType.DEVICE_UPGRADE_COMPLETE_VERSION_UNKNOWN);
        }

        // Configuration update is triggered after the audit so the device receives config matching
        // its new firmware state.
        stateMachine.configuration.triggerUpdateConfig();
        done(null);
    }

    private void failed(com.albenex.pss.manager.clientserver.DeviceUpgradeError error) {
        stateMachine.setTempStatus(DeviceStatus.Session.UpgradeRequestFailed);
        logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession()
                                    .withSafeAffectedDevice(controller.getController().getDevice())
                                    .withLocation(getAuditLocation()),
                                    AuditTemplateType.DEVICE_UPGRADE_FAILED,
                                    error);
        done(error);
    }

    /**
     * A null error means success. Resetting to NONE lets isFirmwareUpgradeable accept new
     * requests, and auto-upgrade is re-evaluated against the result.
     */
    private void done(DeviceUpgradeError error) {
        String did = controller.getDid();
        upgradeManager.upgradeDone(did, (error == null ? ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.SUCCEEDED : ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.FAILED));
        firmwareUpgradeState = FirmwareUpgradeState.NONE;
        evaluateAutoUpgradeStatus();
    }

    private DeviceStatus getStatus() {
        DeviceController dc = controller.getController();
        return dc.getStatus();
    }

    public boolean isUpgradeInProgress() {
        // QUEUED and IDLE_RECOVERY also count as in progress here.
        return firmwareUpgradeState != FirmwareUpgradeState.NONE;
    }

    private AuditLocation getAuditLocation() {
        return controller.getController().getAuditLocation();
    }

    public void flagForAutoUpgradeIfRequired() {
        controller.getController().evaluateAutoUpgradeStatus(false);
    }

    private void evaluateAutoUpgradeStatus() {
        DeviceController dc = controller.getController();
        // Skips re-evaluation when the controller has no device controller.
        if (dc != null) {
            dc.evaluateAutoUpgradeStatus(false);
        }
    }

}
