package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.DevagentConfiguration;

import static com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata.makeHash;

/**
 * The device agent configuration sent to a device, with whether a streaming server was wanted
 * and whether it is the one in use (a wanted server may fall back to the VDS address). The config
 * is built without an API key; mustAddApiKey says whether the device's key has to be set on it.
 */
public class DevagentConfigurationHolder {
	private static final int FLAG_WANT_STREAMING_SERVER = 0x1;
	private static final int FLAG_USING_STREAMING_SERVER = 0x2;

	private final boolean agentEnabled;
	private final boolean wantStreamingServer;
	private final boolean usingStreamingServer;
	public final DevagentConfiguration config;

	public DevagentConfigurationHolder(boolean wantStreamingServer, boolean usingStreamingServer, DevagentConfiguration config) {
		this(true, wantStreamingServer, usingStreamingServer, config);
	}

	private DevagentConfigurationHolder(boolean agentEnabled, boolean wantStreamingServer, boolean usingStreamingServer,
			DevagentConfiguration config) {
		this.agentEnabled = agentEnabled;
		this.wantStreamingServer = wantStreamingServer;
		this.usingStreamingServer = usingStreamingServer;
		this.config = config;
	}

	/** The holder for a device whose agent is turned off. */
	public static DevagentConfigurationHolder disabled() {
		return new DevagentConfigurationHolder(false, false, false, DevagentConfiguration.disabled());
	}

	/**
	 * Whether the device's current API key has to be added to the config: not for a disabled
	 * agent, and not when the config points at a streaming server, which comes with the
	 * streaming server's own connection settings.
	 */
	public boolean mustAddApiKey() {
		return agentEnabled && !usingStreamingServer;
	}

	/**
	 * The flag recorded in the device metadata next to the hash, so a change between the wanted
	 * and the used server is noticed: bit 0 a streaming server is wanted, bit 1 it is in use.
	 */
	public Integer getDeviceAgentFlag() {
		return (wantStreamingServer ? FLAG_WANT_STREAMING_SERVER : 0) | (usingStreamingServer ? FLAG_USING_STREAMING_SERVER : 0);
	}

	/** Hash of the configuration as it stands when the device metadata is built. */
	public String getAgentHash() {
		return makeHash(config);
	}
}
