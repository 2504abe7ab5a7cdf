package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * A status report from an agent: its command responses, the status of its devices and docks, and
 * sequence numbers that say whether the report is a full snapshot or an increment.
 */
public class ExternalAgentStatusAdto {
	@Schema(description = "The agent id")
	public String agentId;

	@Schema(description = "The sequence number of this report")
	public Integer sequenceNumber;

	@Schema(description = "The sequence number of the report this one follows; null or 0 makes this a full snapshot")
	public Integer lastSequenceNumber;

	@Schema(description = "Responses to commands")
	public List<ExternalAgentCommandResponseAdto> commandResponses;

	@Schema(description = "The status of the agent's devices")
	public List<ExternalAgentDeviceAdto> deviceStatuses;

	@Schema(description = "The status of the agent's docks")
	public List<ExternalAgentDockAdto> dockStatuses;

	/**
	 * Brings hardware revisions reported by older agents into the current form. Agents here report
	 * them in the current form already, so nothing is changed.
	 */
	public void fixupLegacyHwRevs() {
	}
}
