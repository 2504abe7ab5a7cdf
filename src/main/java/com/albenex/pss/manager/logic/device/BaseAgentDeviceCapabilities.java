/*
 * Base for device capabilities reported by an external agent: a capability is allowed only when
 * the agent registered it and the lock check says the device is unlocked.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.util.ArrayUtil;

import java.util.Objects;
import java.util.function.BooleanSupplier;

public abstract class BaseAgentDeviceCapabilities implements DeviceCapabilities {
    private final ExternalAgentCapability[] agentCapabilities;
    private final BooleanSupplier lockChecker;

    protected BaseAgentDeviceCapabilities(ExternalAgentCapability[] agentCapabilities) {
        this(agentCapabilities, null);
    }

    protected BaseAgentDeviceCapabilities(ExternalAgentCapability[] agentCapabilities, BooleanSupplier lockChecker) {
        this.agentCapabilities = agentCapabilities; // null, empty array or explicit capabilities
        // A null lock checker is replaced by one that always returns false, so such devices count
        // as never locked.
        this.lockChecker = Objects.requireNonNullElse(lockChecker, () -> false);
    }

    @Override
    public boolean canRemoteControlRecording() {
        return isCapabilityAllowed(ExternalAgentCapability.rec_ctl);
    }

    protected boolean isCapabilityAllowed(ExternalAgentCapability cap) {
        // The lock is checked first and on every call, so a locked device refuses every
        // capability, registered or not.
        return !isDeviceLocked() && isCapabilityRegistered(cap);
    }

    protected boolean isCapabilityRegistered(ExternalAgentCapability cap) {
        // A null array means no capability is registered.
        return agentCapabilities != null && ArrayUtil.containsRef(agentCapabilities, cap);
    }

    protected boolean isDeviceLocked() { return lockChecker.getAsBoolean(); }
}
