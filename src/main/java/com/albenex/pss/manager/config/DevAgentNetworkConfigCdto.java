package com.albenex.pss.manager.config;

/**
 * How a device's agent reaches the manager: through the streaming server if configured, or
 * through the manager's public or listen address.
 */
public class DevAgentNetworkConfigCdto {
    /** The streaming server's agent settings, or null if there is no streaming server. */
    public DevagentConfigurationCdto streamingServerConfig;
    /** True if the public address can be reached from the device's network. */
    public boolean hasNetworkReachablePublicAddress;
    /** The manager's public address as seen from the device. */
    public String publicHost;
    public int publicPort;
    /** The address the manager listens on. */
    public String listenHost;
    public int listenPort;
    public boolean useSsl;
    public String basestationId;
}
