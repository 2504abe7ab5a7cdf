package com.albenex.pss.manager.model.reports;

import com.albenex.pss.util.StringUtil;

/**
 * Selects report jobs: by signature, and by schedule. Defaults exclude deleted jobs and jobs
 * linked to a schedule. Setters return this so calls can be chained. (The same rules as
 * model.ReportJobFilter, for the report jobs of this package.)
 */
public class ReportJobFilter {
    private String signature;
    private boolean showDeleted;
    private Long scheduledReportId;
    private boolean includeScheduledReports;

    public ReportJobFilter setSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public ReportJobFilter setShowDeleted(boolean showDeleted) {
        this.showDeleted = showDeleted;
        return this;
    }

    /** Asking for a specific schedule implies including scheduled jobs. */
    public ReportJobFilter setScheduledReportId(Long scheduledReportId) {
        this.scheduledReportId = scheduledReportId;
        if (scheduledReportId != null) {
            includeScheduledReports = true;
        }
        return this;
    }

    public boolean matches(ReportJob report) {
        if (StringUtil.isNotEmpty(signature) && !signature.equals(report.getSignature())) {
            return false;
        }
        if (!showDeleted && report.isDeleted()) {
            return false;
        }
        if (scheduledReportId != null && !scheduledReportId.equals(report.getScheduledReportId())) {
            return false;
        }
        return includeScheduledReports || report.getScheduledReport() == null;
    }
}
