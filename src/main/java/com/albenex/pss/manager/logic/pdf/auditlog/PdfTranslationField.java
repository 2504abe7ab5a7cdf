/*
 * PdfTranslator looks each constant up by getKey in the merged web and Angular strings and returns
 * getDefaultText on a miss, so a new constant works before any locale defines its key. Texts with
 * parameters are formatted through MessageFormat.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

/**
 * The texts of the audit log PDF. Each has the name of its string in the locale's UI strings and
 * the English text used when the locale has none. Texts with parameters use {0}, {1}...
 */
enum PdfTranslationField {
    AUDIT_LOG_TITLE("auditLogPdfTitle", "Audit Log"),
    AUDIT_LOG_BY("auditLogPdfBy", "by"),
    AUDIT_LOG_REPORT_DATE_RANGE("auditLogPdfReportDateRange", "Report date range"),
    AUDIT_LOG_DOCUMENT_GENERATED("auditLogPdfDocumentGenerated", "Document generated"),
    AUDIT_LOG_WARNING_TITLE("auditLogPdfWarningTitle", "Warning"),
    /**
     * {0} is the only parameter. Because this text passes through MessageFormat, a single quote
     * here or in a translation must be written twice; otherwise it starts a quoted section and is
     * not printed.
     */
    AUDIT_LOG_WARNING_MESSAGE("auditLogPdfWarningMessage",
            "This report holds at most {0} audit log entries; there may be more entries that match the filters."),
    AUDIT_LOG_FILTERS_HEADER("auditLogPdfFiltersHeader", "Filters"),
    AUDIT_LOG_HEADER_SERVER("auditLogPdfHeaderServer", "Server"),
    AUDIT_LOG_HEADER_CLIENT("auditLogPdfHeaderClient", "Client"),
    AUDIT_LOG_HEADER_TIMESTAMP("auditLogPdfHeaderTimestamp", "Timestamp"),
    AUDIT_LOG_HEADER_TYPE("auditLogPdfHeaderType", "Type"),
    AUDIT_LOG_HEADER_TEXT("auditLogPdfHeaderText", "Text"),
    AUDIT_LOG_HEADER_DETAILS("auditLogPdfHeaderDetails", "Details"),
    AUDIT_LOG_HEADER_USER("auditLogPdfHeaderUser", "User"),
    AUDIT_LOG_FILTER_SOURCE("auditLogPdfFilterSource", "Source"),
    AUDIT_LOG_FILTER_EVENT_TYPE("auditLogPdfFilterEventType", "Event type"),
    AUDIT_LOG_FILTER_USER("auditLogPdfFilterUser", "User"),
    AUDIT_LOG_FILTER_MESSAGE("auditLogPdfFilterMessage", "Message"),
    AUDIT_LOG_FILTER_SIGNATURE("auditLogPdfFilterSignature", "Signature"),
    AUDIT_LOG_FILTER_MEDIA_ID("auditLogPdfFilterMediaId", "Media ID"),
    AUDIT_LOG_FILTER_LOCATION("auditLogPdfFilterLocation", "Location"),
    AUDIT_LOG_FILTER_CLIENT("auditLogPdfFilterClient", "Client"),
    AUDIT_LOG_FILTER_SERVER("auditLogPdfFilterServer", "Server"),
    AUDIT_LOG_FILTER_DATE_RANGE("auditLogPdfFilterDateRange", "Date range"),
    AUDIT_LOG_FILTER_DATE_LAST_DAY("auditLogPdfFilterDateLastDay", "Last day"),
    AUDIT_LOG_FILTER_DATE_LAST_7DAYS("auditLogPdfFilterDateLast7Days", "Last 7 days"),
    AUDIT_LOG_FILTER_DATE_LAST_30DAYS("auditLogPdfFilterDateLast30Days", "Last 30 days"),
    AUDIT_LOG_FILTER_DATE_NONE("auditLogPdfFilterDateNone", "None"),
    AUDIT_LOG_FILE_HASH("auditLogPdfFileHash", "File hash"),
    AUDIT_LOG_DEVICE("auditLogPdfDevice", "Device"),
    AUDIT_LOG_IMPORT_EXPORT("auditLogPdfImportExport", "Import/Export"),
    AUDIT_LOG_MEDIA_FILE("auditLogPdfMediaFile", "Media file"),
    AUDIT_LOG_INCIDENT("auditLogPdfIncident", "Incident"),
    /**
     * Its fallback repeats AUDIT_LOG_FILTER_LOCATION's, and several constants share "User", but
     * each keeps its own key so a locale can word them differently.
     */
    AUDIT_LOG_LOCATION_FILE("auditLogPdfLocationFile", "Location"),
    AUDIT_LOG_GROUP("auditLogPdfGroup", "Group"),
    AUDIT_LOG_OPERATOR("auditLogPdfOperator", "Operator"),
    AUDIT_LOG_USER("auditLogPdfUser", "User"),
    AUDIT_LOG_OLD_GROUP("auditLogPdfOldGroup", "Old group"),
    AUDIT_LOG_OLD_USER("auditLogPdfOldUser", "Old user"),
    /**
     * Used in every page footer: for page 3, translateAndAddParams formats "Page {0}" with the
     * string "3" and gives "Page 3"; string parameters are inserted as they are, with no number
     * formatting.
     */
    AUDIT_LOG_PAGE_NUMBER("auditLogPdfPageNumber", "Page {0}");

    /**
     * Looked up in a map where Angular strings overwrite web strings that have the same key.
     */
    private final String key;
    private final String defaultText;

    PdfTranslationField(String key, String defaultText) {
        this.key = key;
        this.defaultText = defaultText;
    }

    String getKey() {
        return key;
    }

    String getDefaultText() {
        return defaultText;
    }
}
