/*
 * Checks report jobs in memory against optional criteria. The setters return the filter so calls
 * can be chained. By default it rejects deleted jobs and jobs linked to a schedule, and matches
 * applies each configured criterion in turn.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.StringUtil;

public class ReportJobFilter {
    private String signature;
    private boolean showDeleted;
    private Long scheduledReportId;
    private boolean includeScheduledReports;
    
    public ReportJobFilter() {
        this.showDeleted = false;
        this.includeScheduledReports = false;
    }
    
    public ReportJobFilter setSignature(String signature) {
        this.signature = signature;
        return this;
    }
    
    public ReportJobFilter setShowDeleted(boolean showDeleted) {
        this.showDeleted = showDeleted;
        return this;
    }
    
    public ReportJobFilter setScheduledReportId(Long scheduledReportId) {
        this.scheduledReportId = scheduledReportId;
        // A non-null id also turns on scheduled jobs. Setting null later does not turn them off
        // again.
        if (scheduledReportId != null) {
            includeScheduledReports = true;
        }
        return this;
    }
    
    public boolean matches(ReportJob report) {
        // A null or empty signature disables this check.
        if (StringUtil.isNotEmpty(signature) && !signature.equals(report.getSignature())) {
            return false;
        }
        
        if (!showDeleted && report.isDeleted()) {
            return false;
        }
        
        if (scheduledReportId != null && !scheduledReportId.equals(report.getScheduledReportId())) {
            return false;
        }
        
        // Runs after the id check, so a job matched by scheduledReportId is kept because that
        // setter enabled inclusion.
        if (!includeScheduledReports && report.getScheduledReport() != null) {
            return false;
        }
        
        return true;
    }
}
