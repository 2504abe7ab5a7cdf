package com.albenex.devAgent;

/**
 * Status information of a device beyond what the agent reports itself.
 */
public interface DevAgentDeviceCustomInfo {
}
