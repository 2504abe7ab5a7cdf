/*
 * Holds the settings a device uses to reach an agent server: host, port, TLS flag, key, secret,
 * feed strategy and an SVX flag. fromAdto converts the API transfer object and maps its
 * feed-strategy option onto the nested AgentFeedStrategy enum. Only the key and secret can change
 * after construction.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.AgentConfigurationAdto;
import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class AgentConfiguration implements Serializable {
	private static final long serialVersionUID = 856576327587968817L;

	@Schema(description = "Hostname or IP of the agent server")
	String apiHost;

	@Schema(description = "Port of the agent server")
	Integer apiPort;

	@Schema(description = "True to use HTTPS when connecting to the agent server")
	Boolean apiSsl;

	@Schema(description = "The API key used to authenticate with the agent server")
	String apiKey;

	@Schema(description = "The API secret used to authenticate with the agent server")
	@JsonRedact
	String apiSecret;

	@Schema(description = "The feed strategy used by the device to receive data from the agent server")
	AgentFeedStrategy apiAgentFeedStrategy;

	/**
	 * Gson writes and reads this field under the JSON name "enabled" rather than svxEnabled.
	 */
	@Schema(description = "SVX support mode")
	@SerializedName("enabled")
	Boolean svxEnabled;

	public enum AgentFeedStrategy {
		LONG_POLL, WEB_SOCKET
	}

	/**
	 * Leaves every field null; a no-arg constructor lets reflective deserializers such as Gson
	 * build the object before assigning fields.
	 */
	protected AgentConfiguration() {
	}

	public AgentConfiguration(String apiHost, Integer apiPort, Boolean apiSsl, String apiKey, String apiSecret, AgentFeedStrategy apiAgentFeedStrategy) {
		this.apiHost = apiHost;
		this.apiPort = apiPort;
		this.apiSsl = apiSsl;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.apiAgentFeedStrategy = apiAgentFeedStrategy;
	}
	
	public AgentConfiguration(
		String apiHost
		, Integer apiPort
		, Boolean apiSsl
		, String apiKey
		, String apiSecret
		, AgentFeedStrategy apiAgentFeedStrategy
		, Boolean svxEnabled
	) {
		// Java requires this() to come first, so the SVX check below runs after the six shared
		// fields are set.
		this(apiHost, apiPort, apiSsl, apiKey, apiSecret, apiAgentFeedStrategy);

		// Only set when true, so the 'enabled' property is otherwise left out
		if(Boolean.TRUE.equals(svxEnabled)) {
			this.svxEnabled = true;
		}
	}

	/**
	 * Returns null, not false, when SVX was not switched on: passing false to the constructor
	 * gives null here.
	 */
	public Boolean getSvxEnabled() {
		return svxEnabled;
	}
	
	public String getApiHost() {
		return apiHost;
	}

	public Integer getApiPort() {
		return apiPort;
	}

	public Boolean getApiSsl() {
		return apiSsl;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public void setApiSecret(String apiSecret) {
		this.apiSecret = apiSecret;
	}

	public AgentFeedStrategy getApiAgentFeedStrategy() {
		return apiAgentFeedStrategy;
	}

	/**
	 * svxEnabled comes from the caller, not the adto, and goes through the seven-argument
	 * constructor, so false or null leave it unset. A null agent throws NullPointerException.
	 */
	public static AgentConfiguration fromAdto(AgentConfigurationAdto agent, Boolean svxEnabled) {
			return new AgentConfiguration(agent.apiHost, agent.apiPort, agent.apiSsl, agent.apiKey, agent.apiSecret
					, fromAgentFeedStrategyOption(agent.apiAgentFeedStrategy)
					, svxEnabled);
	}


	/**
	 * Maps constant to matching constant; any other option reaches default and yields null. A null
	 * option throws NullPointerException, as a switch on a null enum does.
	 */
	private static AgentFeedStrategy fromAgentFeedStrategyOption (AgentConfigurationAdto.AgentFeedStrategyOption option) {
		AgentFeedStrategy strategy;
		switch (option) {
			case LONG_POLL: {
				strategy = AgentFeedStrategy.LONG_POLL;
				break;
			}
			case WEB_SOCKET: {
				strategy = AgentFeedStrategy.WEB_SOCKET;
				break;
			}
			default: {
				strategy = null;
			}
		}
		return strategy;
	}
}
