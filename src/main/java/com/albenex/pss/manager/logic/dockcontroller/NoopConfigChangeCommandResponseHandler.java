package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.logic.device.ConfigChangeExternalAgentCommandResponseHandler;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;

/**
 * Ignores the configuration in command responses; a dock controller reports its configuration in
 * its own status instead.
 */
public class NoopConfigChangeCommandResponseHandler implements ConfigChangeExternalAgentCommandResponseHandler {
    @Override
    public void handleResponse(ExternalAgentCommandResponseAdto response) {
    }
}
