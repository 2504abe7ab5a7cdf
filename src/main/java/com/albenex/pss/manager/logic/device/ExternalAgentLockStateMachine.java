/*
 * Obtains and tracks the device-status control lock for one external-agent device. The owning
 * state machine calls acquireLockIfRequired on each pass. The first connected call requests the
 * lock and installs a listener that runs its events on the controller's executor and kicks the
 * state machine. Later calls translate the lock's state into a LockResult that tells the caller to
 * wait, proceed or disconnect. release hands the lock back and clears the field, so the next call
 * requests a new lock.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.util.Log;

public class ExternalAgentLockStateMachine {

    private static final Log LOG = Log.makeLog();

    private ExternalAgentDeviceController controller;
    private Logic logic;
    private ExternalAgentDeviceStateMachine stateMachine;

    /**
     * Null when no lock has been requested, or after release or a released lock has been
     * discarded.
     */
    private DeviceStatusControlLock lock;

    ExternalAgentLockStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic) {
        this.stateMachine = stateMachine;
        this.controller = controller;
        this.logic = logic;
    }

    DeviceStatusControlLock getDeviceStatusControlLock() { return lock; }

    boolean hasLock() {
        return lock != null;
    };

    public enum LockResult { FORCE_DISCONNECT, HAVE_LOCK, AWAIT_LOCK }

    /**
     * HAVE_LOCK lets the session proceed, AWAIT_LOCK means a kick will follow a lock event, and
     * FORCE_DISCONNECT means the session must end.
     */
    LockResult acquireLockIfRequired() {

        // A released lock cannot be reused, so it is dropped and the connected path below requests
        // a new one.
        if (lock != null && lock.getState() == DeviceStatusControlLockState.RELEASED) {
            lock = null;
        }

        if (controller.getAgentStatus() == ExternalAgentDeviceStatus.DISCONNECTED) {
            // Only a still-WAITING lock is given up on disconnect; a held lock is kept.
            if (lock != null && lock.getState() == DeviceStatusControlLockState.WAITING) {
                lock.release();
                lock = null;
            }
            return LockResult.FORCE_DISCONNECT;

        } else if ( lock == null ) {

            LOG.info("DEV %s Requesting lock", controller.getDid());

            // Example description: display id "D1" and agent id "A7" give "D1 (A7)".
            String lockDescription = controller.getController().getDisplayId() + " (" + controller.getAgentId() + ")";
            lock = logic.deviceLogic().requestDeviceStatusControlLock(
                controller.getDid(),
                controller.getAgentId(),
                lockDescription,
                true
            );
            lock.setListener(new DeviceStatusControlLockListener() {
                @Override
                public void execute(Runnable r) { controller.execute("device-lock-update", r); }
                @Override
                public void lockAcquired(DeviceStatusControlLock lock) {
                    LOG.info("DEV %s Lock granted", controller.getDid());
                    stateMachine.kick("lock acquired");
                }
                @Override
                public void lockReleaseRequested(DeviceStatusControlLock lock) {
                    LOG.info("DEV %s Lock release requested", controller.getDid());
                    stateMachine.kick("lock release requested");
                }
                @Override
                public void lockFailed(DeviceStatusControlLock lock) {
                    LOG.info("DEV %s Lock failed", controller.getDid());
                    stateMachine.kick("lock failed");
                }
                @Override
                public void lockReleased(DeviceStatusControlLock lock) {}
            });

            return LockResult.AWAIT_LOCK;

        } else {

            switch ( lock.getState() ) {
            case WAITING:
                return LockResult.AWAIT_LOCK;
            // The session is torn down here, but the lock stays held until release is called.
            case RELEASE_REQUESTED:
                LOG.info("DEV %s tearing down session to release lock", controller.getDid());
                controller.deviceDetached(false);
                return LockResult.FORCE_DISCONNECT;
            // Any other lock state counts as held.
            default:
                return LockResult.HAVE_LOCK;
            }
        }
    }

    void release() {
        // Calling release twice does nothing the second time.
        if ( lock != null ) {
            LOG.info("DEV %s releasing lock", controller.getDid());
            lock.release();
            lock = null;
        }
    }

}
