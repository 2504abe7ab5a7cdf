package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.device.DeviceStatusControlLock;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockImpl;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockManager;
import com.albenex.pss.manager.logic.grid.dto.DeviceLockMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * On a worker, takes device status control locks on the core (the core's lock manager hands them
 * out for the whole grid): each lock asked for is sent as DEV_LOCK, follows the states the core
 * reports for it, and is given up with DEV_LOCK_RELEASE when its holder releases it.
 */
public class WorkerDeviceLocker implements DeviceStatusControlLockManager {

    private final GridWorkerWebSocket socket;
    private final AtomicLong nextLockId = new AtomicLong(1);
    private final Map<Long, DeviceStatusControlLockImpl> locks = new ConcurrentHashMap<>();

    public WorkerDeviceLocker(GridWorkerWebSocket socket) {
        this.socket = socket;
    }

    @Override
    public DeviceStatusControlLock requestLock(String did, String agentId, String description, boolean interruptExisting) {
        DeviceLockMsg req = new DeviceLockMsg();
        req.lockId = nextLockId.getAndIncrement();
        req.did = did;
        req.agentId = agentId;
        req.description = description;
        req.interruptExisting = interruptExisting;
        DeviceStatusControlLockImpl lock = new DeviceStatusControlLockImpl(description, interruptExisting) {
            @Override
            protected void notifyLockRelease() {
                if (locks.remove(req.lockId) != null) {
                    DeviceLockMsg release = new DeviceLockMsg();
                    release.lockId = req.lockId;
                    socket.sendJson(GridMessageType.DEV_LOCK_RELEASE, release);
                }
            }
        };
        locks.put(req.lockId, lock);
        socket.sendJson(GridMessageType.DEV_LOCK, req);
        return lock;
    }

    /** The core reports a new state of one of this worker's locks. */
    void handleMessage(DeviceLockMsg msg) {
        DeviceStatusControlLockImpl lock = locks.get(msg.lockId);
        if (lock == null || msg.state == null) {
            return;
        }
        switch (msg.state) {
            case GRANTED:
                lock.granted();
                break;
            case RELEASE_REQUESTED:
                lock.granted();
                lock.requestRelease();
                break;
            case RELEASED:
                locks.remove(msg.lockId);
                lock.abandoned();
                break;
            default:
                break;
        }
    }
}
