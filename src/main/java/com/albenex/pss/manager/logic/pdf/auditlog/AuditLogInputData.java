package com.albenex.pss.manager.logic.pdf.auditlog;

/**
 * The report-wide values of an audit log PDF: the organisation name shown in the header, the
 * report's signature, the entry limit (the warning shows when the entries reach it) and the locale
 * code the entries are written in.
 */
public record AuditLogInputData(String organizationName, String reportSignature, Integer limit, String localeCode) {
}
