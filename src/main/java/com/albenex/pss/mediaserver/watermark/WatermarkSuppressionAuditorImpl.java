/*
 * Writes an audit entry recording that a playback watermark was suppressed, filed under the system
 * audit session with the username and signature taken from the watermark context.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;

public class WatermarkSuppressionAuditorImpl implements WatermarkSuppressionAuditor {
    private final Logic logic;

    public WatermarkSuppressionAuditorImpl(Logic logic) {
        this.logic = logic;
    }

    @Override
    public void auditWatermarkSuppression(WatermarkContext watermarkContext) {
        // The builder carries only the SYSTEM session, so the entry is not tied to the requesting
        // user's own session.
        logic.auditLogic().logAudit(
                new AuditEntryBuilder().withAuditSession(AuditSession.SYSTEM),
                AuditTemplateType.REDACTION_PLAYBACK_WATERMARK_SUPPRESSED,
                watermarkContext.username, watermarkContext.signature);
    }

}
