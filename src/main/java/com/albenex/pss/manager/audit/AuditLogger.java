/*
 * Writes audit entries from a builder plus a template type and its parameters, given separately,
 * paired, or bundled in an AuditContext.
 */
package com.albenex.pss.manager.audit;

public interface AuditLogger {
	
	void log(AuditEntryBuilder entryBuilder, AuditTemplateType auditTemplateType, Object ... templateParams);
	void log(AuditEntryBuilder entryBuilder, AuditTemplateTypeWithArgs templateTypeWithArgs);
	void log(AuditContext ctx);

}
