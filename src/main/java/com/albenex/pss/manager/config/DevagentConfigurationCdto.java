package com.albenex.pss.manager.config;

/**
 * The agent connection settings of a streaming server, from which a device's agent configuration is made.
 */
public class DevagentConfigurationCdto {
    public String hostname;
    public int port;
    public boolean useSsl;
    public String basestationId;
    public String apiKey;
    public String apiSecret;
}
