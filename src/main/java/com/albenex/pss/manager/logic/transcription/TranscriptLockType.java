/*
 * Kinds of transcript lock, each tied to the audit template recorded when that lock is acquired;
 * getAuditTemplateType returns that template for logging.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.audit.AuditTemplateType;

public enum TranscriptLockType {
    Edit(AuditTemplateType.TRANSCRIPTION_EDIT_LOCK_ACQUIRED),
    Verify(AuditTemplateType.TRANSCRIPTION_VERIFY_LOCK_ACQUIRED),
    ResetToOriginal(AuditTemplateType.TRANSCRIPTION_RESET_LOCK_ACQUIRED),
    ManualOverwrite(AuditTemplateType.TRANSCRIPTION_OVERWRITE_LOCK_ACQUIRED),
    ;

    private final AuditTemplateType auditTemplateType;

    TranscriptLockType(com.albenex.pss.manager.audit.AuditTemplateType auditTemplateType) {
        this.auditTemplateType = auditTemplateType;
    }

    public AuditTemplateType getAuditTemplateType() {
        return auditTemplateType;
    }
}
