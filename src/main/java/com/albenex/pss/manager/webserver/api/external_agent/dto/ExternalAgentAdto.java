/*
 * Describes an external agent to the API: its identifier, type, capabilities, hardware, firmware
 * and, when the agent is a dock, its dock controller configuration.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.net.InetAddress;

public class ExternalAgentAdto {
	@Schema(description = "The unique identifier for this agent")
	public String agentId;
	
	@Schema(description = "The type of agent")
	public ExternalAgentType agentType;
	
	@Schema(description = "The capabilities supported by this agent")
	public ExternalAgentCapability[] agentCapabilities;
		
	@Schema(description = "Details of the hardware the agent is running on")
	public PssHardwareAdto hardware;
	
	@Schema(description = "Details of the firmware the agent is running")
	public PssFirmwareAdto firmware;
	
	@Schema(description = "The dock configuration if the agent is a dock") 
	public DockControllerConfiguration dockControllerConfiguration;
	
	/**
	 * The remote address and client name are hidden from the API schema. Being transient, they are
	 * also skipped by Java serialization and by Gson under its default settings.
	 */
	@Hidden
	public transient InetAddress remoteIpAddr;
	
	@Hidden
	public transient String remoteClientName;
}
