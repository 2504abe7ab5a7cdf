package com.albenex.pss.manager.logic.device.security;

import com.albenex.pss.manager.logic.device.ExternalAgentSession;

/**
 * Decides whether an agent is exempt from the VMA security checks: companion app agents when
 * those are exempt, and agents on private connections when those are exempt.
 */
public class ExternalAgentSecurityExemptionChecker {
    private final boolean vbCompanionExempt;
    private final boolean privateConnectionsExempt;

    public ExternalAgentSecurityExemptionChecker(boolean vbCompanionExempt, boolean privateConnectionsExempt) {
        this.vbCompanionExempt = vbCompanionExempt;
        this.privateConnectionsExempt = privateConnectionsExempt;
    }

    public boolean isExempt(ExternalAgentSession agentSession, boolean privateConnection) {
        return (vbCompanionExempt && agentSession != null && agentSession.isCompanionApp())
                || (privateConnectionsExempt && privateConnection);
    }
}
