package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ScheduledReport;

/**
 * Interface for creating new scheduled reports
 */
public interface ScheduledReportCreator {
    /**
     * Saves a new report job to the DB and also notifies PssServerListener objects.
     * 
     * @param scheduledReport
     *            ScheduledReport object.
     * @param auditSession
     *            AuditSession
     * @throws IllegalArgumentException
     *             if scheduledReport is null
     */
    public void addScheduledReportJob(ScheduledReport scheduledReport, AuditSession auditSession);
}
