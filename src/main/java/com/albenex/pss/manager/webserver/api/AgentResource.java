package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.device.ExternalAgentDeviceManager;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpSession;

/**
 * Base of the root resources that external agents (docks, body-camera agents, BAS agents) call.
 * It gives the device manager that holds the agent sessions, and the agent id a registered agent
 * keeps in its HTTP session.
 */
public abstract class AgentResource extends PssRootResource {

    /** HTTP session attribute holding the id of the agent that registered in the session. */
    public static final String AGENT_ID_ATTRIBUTE = "agentid";

    protected ExternalAgentDeviceManager getDeviceManager() {
        return getLogic().deviceLogic().getExternalAgentDeviceManager();
    }

    /** Rejects a request that names no agent with 400. */
    protected void validateAgentId(String agentId) {
        if (StringUtil.isEmpty(agentId)) {
            throw badRequest("No agentId");
        }
    }

    /** The id of the agent registered in the caller's HTTP session, or null. */
    protected String getAgentIDFromSession() {
        HttpSession session = getHttpRequest().getSession(false);
        Object agentId = session == null ? null : session.getAttribute(AGENT_ID_ATTRIBUTE);
        return agentId instanceof String ? (String) agentId : null;
    }
}
