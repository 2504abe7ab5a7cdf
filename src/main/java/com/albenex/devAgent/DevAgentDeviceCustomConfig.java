package com.albenex.devAgent;

/**
 * Configuration of a device beyond what the agent handles itself; a device sets the class its
 * configuration is read into.
 */
public interface DevAgentDeviceCustomConfig {
}
