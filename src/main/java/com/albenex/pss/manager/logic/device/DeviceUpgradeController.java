package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.clientserver.DeviceUpgradeCompletionListener;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.json.UpgradeImageWritten;
import com.albenex.pss.manager.json.UpgradeState;
import com.albenex.pss.manager.json.UpgradeStatus;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.device.pss2.AssociatedDeviceSession;
import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ShutDownInProgress;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.util.Log;

import java.util.logging.Logger;

public class DeviceUpgradeController {

    //====================================================================================================
    //== A list of the canonical device upgrade states

    enum State {
        IDLE_DISCONNECTED,
        IDLE_CONNECTED,
        QUEUED,
        REQUESTED,
        DEVICE_PROCESSING_IMAGE,
        REBOOT_PENDING,
        REBOOTING,
        INTERMEDIATE_STATUS_PENDING,
        FINAL_STATUS_PENDING
    }

    //====================================================================================================
    //== Members

    private static final Logger CLASS_LOGGER = Log.makeClassLogger();

    private State state = State.IDLE_DISCONNECTED;
    private Device device;
    private Log log;
    private Logic logic;
    private ExternalAgentDeviceUpgradeManager eaManager;
    private DeviceUpgradeCompletionListener completionListener;

    private AssociatedDeviceSession associatedDeviceSession;
    private AlbenexDeviceImageFile image;
    private UpgradeImageWritten lastWritten;
    private long rebootTime;
    private int connectionRetries;

    //====================================================================================================
    //== Public Interface

    //- Create an upgrade controller for the specified device.
    public DeviceUpgradeController(Device device, Logic logic, DeviceUpgradeCompletionListener completionListener) {
        this.device = device;
        this.log = Log.makeLog(CLASS_LOGGER, device.getLogId());
        this.logic = logic;
        this.eaManager = logic.deviceLogic().getExternalAgentDeviceManager().getUpgradeManager();
        this.completionListener = completionListener;
    }

    //- Update the underlying device being referenced by this controller.
    public synchronized void setDevice(Device device) {
        this.device = device;
    }

    //- Update the underlying state of the controller
    private void setState(State state) {
        log.info("%s -> %s", this.state, state);
        this.state = state;
    }

    //- The controller detected an illegal event for the controller's current state. This method throws
    //- an IllegalStateException.
    private void illegalState() {
        throw new IllegalStateException(device.getLogId() + ": Illegal upgrade state: " + state);
    }

    //- An associated session was established with the device.
    //- Set the session into our internal state, and prepare for the next event that
    //- will help resolve the result of the upgrade.
    public synchronized void setAssociatedDeviceSession(AssociatedDeviceSession associatedDeviceSession,
                                                        String swVersion) {
        this.associatedDeviceSession = associatedDeviceSession;
        switch (state) {
            case IDLE_DISCONNECTED:
                // A connection while idle may belong to an upgrade the external agent already has
                // in progress. In that case this controller takes over that image and waits for
                // its status, instead of going idle.
                if (!useExternalAgentImage(null)) {
                    setState(State.IDLE_CONNECTED);
                } else {
                    setState(State.INTERMEDIATE_STATUS_PENDING);
                }
                break;
            case REBOOTING:
                // A missing or non-final last write means the device has rebooted into an
                // intermediate image. The external agent may have switched images meanwhile, so
                // its in-progress image is adopted before waiting for the status.
                if ((lastWritten == null) || !lastWritten.getType().isFinal()) {
                    useExternalAgentImage(image);
                    setState(State.INTERMEDIATE_STATUS_PENDING);
                } else if(lastWritten.getType().isUpgradeStatusSupported()) {
                    setState(State.FINAL_STATUS_PENDING);
                }
                else {
                    logic.log(AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_UPGRADE_COMPLETE, AuditSession.SYSTEM, device, null,
                                                   "Device upgrade complete - unchecked version: " + swVersion,
                                                   getAuditLocation()));
                    done(null, State.IDLE_CONNECTED);
                }
                break;
            default:
                illegalState();
        }
    }

    //- Check to see if the external agent has a different image in progress, and replace.
    private boolean useExternalAgentImage(DeviceImageFile currentImage) {
        ExternalAgentDeviceUpgradeManager.DeviceUpgradeState upgradeState = eaManager.getUpgradeState(device.getLongId());
        if(upgradeState==null) {
            return false;
        }
        DeviceImageFile eaImage = upgradeState.getInProgressImage();
        // Only images of this controller's own image type are taken over. Any other in-progress
        // image leaves the current image untouched and returns false.
        if ((eaImage != null) && (eaImage instanceof AlbenexDeviceImageFile)) {
            if (currentImage == null) {
                log.warn("Using external agent image %s", eaImage.getId());
            } else {
                // The same image id means nothing changed, so false tells the caller that no
                // replacement happened.
                if (eaImage.getId().equals(currentImage.getId())) {
                    return false;
                }
                log.warn("Replacing image %s with external agent image %s", image.getId(), eaImage.getId());
            }
            image = (AlbenexDeviceImageFile) eaImage;
            return true;
        }
        return false;
    }

    //- A session has been lost to the device
    //- Reset any internal state, and if the device is rebooting, prepare for its return.
    public synchronized void clearSession() {
        associatedDeviceSession = null;
        switch (state) {
            case IDLE_DISCONNECTED:
                break;
            case IDLE_CONNECTED:
                setState(State.IDLE_DISCONNECTED);
                break;
            case INTERMEDIATE_STATUS_PENDING:
            case FINAL_STATUS_PENDING:
                // Two disconnections while a status is pending are tolerated. The first one
                // (counter becomes 1) goes back to REBOOTING so the next session can still deliver
                // the status. The second one falls through to the failure cases below. The counter
                // is reset only when a reboot starts.
                if(++connectionRetries < 2) {
                    log.warn("Disconnection while waiting for status. Wait for connection retry %s", connectionRetries);
                    // it could possibly be finally rebooted now
                    setState(State.REBOOTING);
                    break;
                }
                // retries exhausted - treat as an unexpected disconnection
            case REQUESTED:
            case DEVICE_PROCESSING_IMAGE:
            case QUEUED:
                log.error("Unexpected disconnection");
                failed(DeviceUpgradeError.DeviceIOError, State.IDLE_DISCONNECTED);
                break;
            case REBOOT_PENDING:
                // The reboot start time feeds rebootedRecently. Clearing the retries gives the
                // status wait after the reboot a fresh allowance.
                rebootTime = System.currentTimeMillis();
                connectionRetries = 0;
                setState(State.REBOOTING);
                break;
            default:
                illegalState();
        }
    }

    //- The ability of the device to report its upgrade status
    //- Finalise the state of the upgrade internally.
    public synchronized void statusEnabled(boolean enabled) {
        switch (state) {
            case IDLE_CONNECTED:
                break;
            case INTERMEDIATE_STATUS_PENDING:
            case FINAL_STATUS_PENDING:
                if(!enabled) {
                    log.error("Upgrade status pending, but not supported - fallen back to legacy image?");
                    failed(DeviceUpgradeError.BootFailed, State.IDLE_CONNECTED);
                }
                break;
            default: illegalState();
        }
    }

    //- The upgrade status was reported by the device
    //- Finalise the state of the upgrade internally.
    public synchronized boolean status(UpgradeStatus status, String swVersion) {
        switch (state) {
            case IDLE_CONNECTED:
                // Fall-through: every other status while idle connected is accepted without a
                // state change, the same as the cases below.
                if(status.getState()== UpgradeState.bad_legacy_image) {
                    // during booting legacy image left residue, not worth reporting it for upgrading
                    log.warn("Not processing status: %s", status);
                    return false;
                }
            case REQUESTED:
            case REBOOT_PENDING:
            case QUEUED:
                break;
            case DEVICE_PROCESSING_IMAGE:
                // Once a filesystem image is written, the device asks for a bootstrap image. Going
                // back to REQUESTED allows the next imageWritten call.
                if ((status.getState() == UpgradeState.awaiting_bootstrap_image) && (lastWritten.getType() == ImageType.filesystem)) {
                    setState(State.REQUESTED);
                }
                break;
            case INTERMEDIATE_STATUS_PENDING:
                // i.e. boot image successfully written
                setState(State.REQUESTED);
                break;
            case FINAL_STATUS_PENDING:
                // The upgrade succeeds only if the running image matches the one this controller
                // sent. Anything else is taken to mean the device booted some other image.
                if(status.matchImage(image)) {
                    logic.log(AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_UPGRADE_COMPLETE, AuditSession.SYSTEM, device, null,
                                                   "Device upgrade complete: " + swVersion, getAuditLocation()));
                    done(null,State.IDLE_CONNECTED);
                } else {
                    log.error("Unexpected running image id - boot failed?");
                    failed(DeviceUpgradeError.BootFailed, State.IDLE_CONNECTED);
                }
                break;
            default:
                illegalState();
        }
        // The return value is false only for a bad legacy image status while idle; every other
        // handled status returns true.
        return true;
    }

    //- Inquire if the device is currently in the middle of an upgrade cycle
    //- If the device is in the middle of an upgrade, tell the caller so they don't assume
    //- that the device is ready to receive other requests.
    public synchronized boolean isUpgradeInProgress() {
        switch (state) {
            case IDLE_DISCONNECTED:
            case IDLE_CONNECTED: return false;
            case REBOOTING:
            case REQUESTED:
            case DEVICE_PROCESSING_IMAGE:
            case REBOOT_PENDING:
            case INTERMEDIATE_STATUS_PENDING:
            case FINAL_STATUS_PENDING:
            case QUEUED: return true;
            default:
                illegalState();
                return false;
        }
    }

    //- Request an upgrade on the device with the identified upgrade image
    //- Throws an exception to indicate that the device isn't ready if upgrade isn't appropriate
    public synchronized void request(AlbenexDeviceImageFile image, DownloadBandwidthManager bandwidthManager,
                                     boolean forceImmediateUpgrade, AuditSession auditSession) throws DeviceUpgradeError.DeviceUpgradeException {
        switch (state) {
            case IDLE_DISCONNECTED:
            case REBOOTING:
            case REQUESTED:
            case DEVICE_PROCESSING_IMAGE:
            case REBOOT_PENDING:
            case INTERMEDIATE_STATUS_PENDING:
            case FINAL_STATUS_PENDING:
            case QUEUED:
                throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.DeviceNotReady);
            case IDLE_CONNECTED:
                logic.log(AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_UPGRADE, auditSession, device, null,
                                               "Upgrading device with image: " + image.getAuditLogDescription(),
                                               getAuditLocation()));
                setState(State.QUEUED);
                // The state is set to QUEUED before enqueueing, because the callback passed to the
                // external agent manager calls upgradeStarting, and that acts only in QUEUED.
                associatedDeviceSession.notifyUpgradeQueued();
                eaManager.enqueueUpgrade(device.getLongId(), device.getLocation(), bandwidthManager, image,
                        forceImmediateUpgrade,(resultListener)->{
                            // This callback may run later, after the state has moved on.
                            // upgradeStarting reports a failure back to the manager in that case.
                            // The result listener is told true either way.
                            upgradeStarting(image);
                            resultListener.accept(true);
                        });
                break;
            default:
                illegalState();
        }
    }

    // called to set when an upgrade is actually assigned
    public synchronized void upgradeStarting(AlbenexDeviceImageFile image) {
        switch (state) {
            case QUEUED:
                setState(State.REQUESTED);
                this.image = image;
                // The image is stored before the device is asked, because imageWritten and
                // getImage read it once the state is REQUESTED.
                associatedDeviceSession.requestDeviceUpgrade(image);
                break;
            default:
                // The upgrade was assigned after this controller left QUEUED (for example after a
                // failure or disconnection), so the slot is released as failed.
                eaManager.upgradeDone(device.getLongId(), ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.FAILED);
                break;
        }
    }

    //- Get the image currently being upgraded (if any)
    public synchronized AlbenexDeviceImageFile getImage() {
        // The image is exposed only while the device is expected to fetch it (REQUESTED).
        // IDLE_DISCONNECTED and REBOOTING throw IllegalStateException here.
        switch (state) {
            case IDLE_CONNECTED:
            case DEVICE_PROCESSING_IMAGE:
            case REBOOT_PENDING:
            case INTERMEDIATE_STATUS_PENDING:
            case FINAL_STATUS_PENDING:
            case QUEUED:
                return null;
            case REQUESTED:
                return image;
            default:
                illegalState();
                return null;
        }
    }

    //- Inquire if the last image written to the device is the same as the specified one and of the specified type.
    public synchronized boolean getLastWrittenImageMatches(DeviceImageFile image, ImageType type) {
        // This compares by reference identity, not by id. Only the same image object that the
        // controller holds can match.
        return (this.image == image) && (lastWritten != null) && (lastWritten.getType() == type);
    }

    //- If the file has been successfully written to the device, then mark it as written.
    public synchronized UpgradeImageWritten imageWritten(ImageType type, String path) {
        switch (state) {
            case REQUESTED:
                // Writes are accepted only in REQUESTED, when an image has been set. The result is
                // kept so that a reconnection can tell intermediate writes from final ones.
                lastWritten = image.written(type, null, path);
                setState(State.DEVICE_PROCESSING_IMAGE);
                break;
            default:
                illegalState();
        }
        return lastWritten;
    }

    //- A reboot is pending for the device.
    public synchronized void rebootPending() {
        switch (state) {
            case DEVICE_PROCESSING_IMAGE: setState(State.REBOOT_PENDING); break;
            default: illegalState();
        }
    }

    //- Inquire if the device is rebooting and went down within the last discovery polling period.
    public synchronized boolean rebootedRecently() {
        switch (state) {
            // A device that went down less than one discovery polling period ago counts as
            // rebooting recently. Later than that, or in any other state, this returns false.
            case REBOOTING: return System.currentTimeMillis() - rebootTime < Discovery.getPollingPeriodMillis();
            default: return false;
        }
    }

    //- An upgrade for the device failed
    //- Analyse the error, and transition the state as appropriate.
    public synchronized void failed(DeviceUpgradeError error) {
        log.error("failed: %s", error);
        switch (state) {
            case REBOOTING:
                // The failure is reported while the device is down, so the controller ends up
                // disconnected, not idle connected.
                failed(error, State.IDLE_DISCONNECTED);
                break;
            case IDLE_CONNECTED:
                // changing state not required; this is remote error processing something in which
                // local connection was idle
                if(error != DeviceUpgradeError.BadImageRemote) {
                    log.error("Unexpected error in idle state: %s", error);
                }
                break;
            case REQUESTED:
            case DEVICE_PROCESSING_IMAGE:
            case REBOOT_PENDING:
            case INTERMEDIATE_STATUS_PENDING:
            case FINAL_STATUS_PENDING:
            case QUEUED:
                failed(error, State.IDLE_CONNECTED);
                break;
            default:
                illegalState();
        }
    }

    //- An external agent has reconnected.
    //- If the upgrade controller is in the middle of some indeterminate state, reset it to a known
    //- state.
    public synchronized void agentConnected() {
        switch (state) {
            case IDLE_DISCONNECTED:
            case IDLE_CONNECTED:
                break;
            case REBOOTING:
            case REQUESTED:
            case DEVICE_PROCESSING_IMAGE:
            case REBOOT_PENDING:
            case INTERMEDIATE_STATUS_PENDING:
            case FINAL_STATUS_PENDING:
            case QUEUED:
                log.info("agent connected");
                // This resets the controller without calling the completion listener or the
                // external agent manager. It assumes the reconnected agent no longer holds the
                // upgrade.
                cleanup(State.IDLE_DISCONNECTED);
                break;
            default:
                illegalState();
        }
    }

    //==========================================================================
    //== Implementation

    //- The device upgrade failed with the indicated error, and the provided state transition
    //- Log an audit event, and complete the upgrade with the error.
    private void failed(DeviceUpgradeError error, State newState) {
        try {
            logic.log(AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_UPGRADE_FAILED, AuditSession.SYSTEM, device, null,
                                           "Device upgrade failed: "+error, getAuditLocation()));
            done(error, newState);
        } catch (ShutDownInProgress e) {
            log.error(e, "Shutdown with upgrade in progress");
        }
    }

    //- Record the completion of the upgrade, and clean up the state.
    private void done(DeviceUpgradeError error, State newState) {
        // The listener is told before cleanup and the agent manager after it. A null error counts
        // as success.
        completionListener.upgradeComplete(device.getLongId(), error);
        cleanup(newState);
        eaManager.upgradeDone(device.getLongId(), error == null ? ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.SUCCEEDED
                                                                : ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.FAILED);
    }

    //- Clear the state of the upgrade controller, and set a new state.
    //- NOTE: The device does *NOT* signal the completion listener here.
    private void cleanup(State newState) {
        // The image and last write are cleared on every end of an upgrade, so the next
        // reconnection takes the path with no final write.
        image = null;
        lastWritten = null;
        setState(newState);
    }

    private AuditLocation getAuditLocation() {
        return logic.deviceLogic().getAuditLocation(device);
    }

}
