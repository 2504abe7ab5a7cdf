package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;

/**
 * Takes in the configuration an agent returns in answer to a command that changed it (a key,
 * certificate or enrollment command). The response is null when the command was not answered.
 */
public interface ConfigChangeExternalAgentCommandResponseHandler {
	void handleResponse(ExternalAgentCommandResponseAdto response);
}
