package com.albenex.pss.manager.logic.audit;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;

/**
 * An audit entry that is prepared now and logged later: the builder, the template and its arguments.
 */
public record LogAuditComponents(AuditEntryBuilder builder, AuditTemplateType auditTemplateType, Object... args) {
}
