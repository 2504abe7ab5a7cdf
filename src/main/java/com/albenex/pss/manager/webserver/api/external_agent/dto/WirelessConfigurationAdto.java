/*
 * Groups the wireless settings sent to a device into one object of public fields, each a separate
 * section that stays null until something sets it. The only section type defined here is the
 * mobile network section, a nested class holding just the eSIM request. Every other section type
 * comes from the shared json package, except web socket streaming, whose type sits beside this
 * class.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.BehaviourConfiguration;
import com.albenex.pss.manager.json.DevagentConfiguration;
import com.albenex.pss.manager.json.DiscoveryConfiguration;
import com.albenex.pss.manager.json.IpConfiguration;
import com.albenex.pss.manager.json.PingConfiguration;
import com.albenex.pss.manager.json.RtspConfiguration;
import com.albenex.pss.manager.json.VtunConfiguration;
import com.albenex.pss.manager.json.WifiConfiguration;
import com.albenex.pss.manager.json.WirelessPowerPolicies;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The wireless part of a device configuration: discovery, WiFi networks, IP and ping settings,
 * the agent connection, RTSP, web socket streaming, tunnelling, power policies, mobile network and
 * free-form setting overrides.
 */
public class WirelessConfigurationAdto {
	/** The mobile network settings. */
	public static class GsmConfigurationAdto {
		@Schema(description = "eSIM provisioning to perform; null when none is requested")
		public EsimProvisioningConfigAdto eSimProvisioning;
	}

	@Schema(description = "The discovery settings")
	public DiscoveryConfiguration discovery;

	@Schema(description = "The WiFi settings")
	public WifiConfiguration wifi;

	@Schema(description = "The IP settings of each network")
	public List<IpConfiguration> ip;

	@Schema(description = "The ping settings of each network")
	public List<PingConfiguration> ping;

	@Schema(description = "The behaviour settings of each network")
	public List<BehaviourConfiguration> behaviour;

	@Schema(description = "The agent connection settings")
	public DevagentConfiguration agent;

	@Schema(description = "The RTSP settings")
	public RtspConfiguration rtsp;

	/**
	 * WssConfiguration.disabled() gives a section with enabled false, the same as a newly made
	 * one.
	 */
	@Schema(description = "The web socket streaming settings")
	public WssConfiguration wss;

	@Schema(description = "The tunnel settings")
	public VtunConfiguration vtun;

	@Schema(description = "The wireless power policies")
	public WirelessPowerPolicies power;

	@Schema(description = "The mobile network settings")
	public GsmConfigurationAdto gsm;

	/**
	 * Kept as one plain string; nothing here parses or checks it.
	 */
	@Schema(description = "Free-form setting overrides")
	public String overrides;
}
