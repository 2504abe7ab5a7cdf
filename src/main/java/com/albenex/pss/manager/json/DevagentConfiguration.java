package com.albenex.pss.manager.json;

import com.albenex.pss.manager.config.ApiKeyCdto;
import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.DevagentConfigurationCdto;
import com.albenex.pss.manager.metadata.JsonRedact;

import java.io.Serializable;

/**
 * Where a device's agent connects and with which credentials: the server host and port, whether
 * TLS is used, the basestation id, and the API key and secret (the device's own key, or the
 * streaming server's). A disabled configuration tells the agent not to connect.
 */
public class DevagentConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enabled;
    private String serverHost;
    private int serverPort;
    private boolean useSsl;
    private String basestationId;
    private String apiKey;
    @JsonRedact
    private String apiSecret;

    protected DevagentConfiguration() {
    }

    private DevagentConfiguration(String serverHost, int serverPort, boolean useSsl, String basestationId) {
        this.enabled = true;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.useSsl = useSsl;
        this.basestationId = basestationId;
    }

    public static DevagentConfiguration disabled() {
        return new DevagentConfiguration();
    }

    /** The streaming server's connection settings, with its own key and secret. */
    public static DevagentConfiguration fromStreamingServerSettings(DevagentConfigurationCdto cfg) {
        DevagentConfiguration config = new DevagentConfiguration(cfg.hostname, cfg.port, cfg.useSsl, cfg.basestationId);
        config.apiKey = cfg.apiKey;
        config.apiSecret = cfg.apiSecret;
        return config;
    }

    /** The manager's public address. */
    public static DevagentConfiguration fromVdsPublicAddress(DevAgentNetworkConfigCdto network) {
        return new DevagentConfiguration(network.publicHost, network.publicPort, network.useSsl, network.basestationId);
    }

    /** The manager's listen address, for devices that cannot reach its public address. */
    public static DevagentConfiguration fromVdsListenAddress(DevAgentNetworkConfigCdto network) {
        return new DevagentConfiguration(network.listenHost, network.listenPort, network.useSsl, network.basestationId);
    }

    /** Sets the device's API key and secret. */
    public void setApiKey(ApiKeyCdto key) {
        this.apiKey = key.key;
        this.apiSecret = key.secret;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public boolean getUseSsl() {
        return useSsl;
    }

    public String getBasestationId() {
        return basestationId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }
}
