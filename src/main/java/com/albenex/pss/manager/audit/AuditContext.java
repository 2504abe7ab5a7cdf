/*
 * Pairs an entry builder with the template and arguments to log.
 */
package com.albenex.pss.manager.audit;

public record AuditContext (AuditEntryBuilder auditEntryBuilder, AuditTemplateTypeWithArgs templateTypeWithArgs) {


}
