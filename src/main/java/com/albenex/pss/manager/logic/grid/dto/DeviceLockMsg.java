package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.device.DeviceStatusControlLockState;

/**
 * A worker's device status control lock, held on the core so that one node at a time controls a
 * device. DEV_LOCK from the worker asks for the lock (numbered by the worker: lockId); DEV_LOCK from
 * the core tells the worker the lock's new state (GRANTED, RELEASE_REQUESTED, or RELEASED when it
 * was refused); DEV_LOCK_RELEASE from the worker gives it up.
 */
public class DeviceLockMsg {
    public long lockId;
    public String did;
    public String agentId;
    public String description;
    public boolean interruptExisting;
    public DeviceStatusControlLockState state;

    @Override
    public String toString() {
        return "DeviceLockMsg [lockId=" + lockId + ", did=" + did + ", agentId=" + agentId + ", state=" + state + "]";
    }
}
