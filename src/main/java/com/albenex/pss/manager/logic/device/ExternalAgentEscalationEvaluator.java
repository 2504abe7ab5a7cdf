/*
 * Tracks whether an event list holds an escalation event and whether it is hushed;
 * updatedEventList recomputes both and reports whether the escalated state flipped.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentEventAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentEventType;

import java.util.List;

/**
 * From an event list figure out if escalation and hush events are present
 */
public class ExternalAgentEscalationEvaluator
{
    private boolean escalated;
    private boolean hushed = false;

    /**
     * Returns whether the escalation status changed
     */
    public boolean updatedEventList(List<ExternalAgentEventAdto> events)
    {
        boolean nowEscalated = false;
        for (ExternalAgentEventAdto e: events)
        {
            if (e.type == ExternalAgentEventType.escalation)
            {
                nowEscalated = true;
                // The loop stops at the first hushed escalation, so hushed ends true if any
                // escalation is hushed; a list with no escalation keeps the previous hushed value.
                hushed = e.hushed;
            }

            if (nowEscalated && hushed) break;
        }

        // Example: escalated was true and the new list has no escalation, so this returns true and
        // escalated becomes false.
        boolean updated = nowEscalated != escalated;
        escalated = nowEscalated;
        return updated;
    }

    public boolean isEscalated()
    {
        return escalated;
    }

    public boolean isHushed()
    {
        return hushed;
    }
}
