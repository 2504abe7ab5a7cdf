package com.albenex.pss.manager.logic.report;

/**
 * Defines the auto-copy fields that will be included in
 * the directory name for the scheduled report auto-copy.
 */
public enum ReportAutoCopyAutoField {
    /**
     * The regex is the field name with braces escaped, used with String.replaceAll; keep both in
     * step if a field name changes.
     */
    FILE_NAME("{FILE_NAME}", "The name of the job", "\\{FILE_NAME\\}"),
    START_DATE("{START_DATE}", "The date when the job started", "\\{START_DATE\\}"),
    REPORT_TYPE("{REPORT_TYPE}", "The type of job", "\\{REPORT_TYPE\\}");

    private final String fieldName;
    private final String description;
    private final String regex;

    ReportAutoCopyAutoField(String fieldName, String description, String regex) {
        this.fieldName = fieldName;
        this.description = description;
        this.regex = regex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDescription() {
        return description;
    }

    public String getRegex() {
        return regex;
    }
}
