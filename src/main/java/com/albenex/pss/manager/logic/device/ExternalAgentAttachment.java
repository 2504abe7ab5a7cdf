package com.albenex.pss.manager.logic.device;

import java.time.Instant;

/**
 * A device attached through an agent session: its id and when the session attached it. The session
 * keeps one per device (ExternalAgentSession.addAttachment).
 */
public record ExternalAgentAttachment(String did, Instant attachedAt) {
}
