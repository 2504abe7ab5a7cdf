package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.Logic;

/**
 * Audits what happens on a live view web socket: the live view starting (once per socket) and
 * talking back to the device (two-way audio) starting, stopping or failing. The description says
 * whose stream it is ("Device", "User" or another source, which gets the templates naming it).
 */
class LiveViewAuditHandler {

	private final Logic logic;
	private final LiveViewAvStreamContext streamContext;
	private final AuditSession auditSession;
	private final String description;
	private boolean liveViewAudited;

	LiveViewAuditHandler(Logic logic, LiveViewAvStreamContext streamContext, AuditSession auditSession, String description) {
		this.logic = logic;
		this.streamContext = streamContext;
		this.auditSession = auditSession;
		this.description = description;
	}

	/** A compatible stream started; only the first start of the socket is audited. */
	synchronized void liveViewStarted() {
		if (liveViewAudited) {
			return;
		}
		liveViewAudited = true;
		log(AuditTemplateType.DEVICE_VIEW_LIVE, AuditTemplateType.DEVICE_VIEW_LIVE_USER, AuditTemplateType.DEVICE_VIEW_LIVE_EXTRA);
	}

	void twoWayAudioStarted() {
		log(AuditTemplateType.GOLIVE_AUDIO_STARTED_DEVICE, AuditTemplateType.GOLIVE_AUDIO_STARTED_USER,
				AuditTemplateType.GOLIVE_AUDIO_STARTED_EXTRA);
	}

	void twoWayAudioStopped() {
		log(AuditTemplateType.GOLIVE_AUDIO_ENDED_DEVICE, AuditTemplateType.GOLIVE_AUDIO_ENDED_USER,
				AuditTemplateType.GOLIVE_AUDIO_ENDED_EXTRA);
	}

	void twoWayAudioFailed(String reason) {
		if ("Device".equals(description)) {
			logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.GOLIVE_AUDIO_FAILED_DEVICE, reason);
		} else if ("User".equals(description)) {
			logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.GOLIVE_AUDIO_FAILED_USER, reason);
		} else {
			logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.GOLIVE_AUDIO_FAILED_EXTRA,
					description, reason);
		}
	}

	private void log(AuditTemplateType device, AuditTemplateType user, AuditTemplateType extra) {
		if ("Device".equals(description)) {
			logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), device);
		} else if ("User".equals(description)) {
			logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), user);
		} else {
			logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), extra, description);
		}
	}
}
