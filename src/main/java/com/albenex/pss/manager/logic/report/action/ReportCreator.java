/*
 * Declares how a report job is generated and how a running one is cancelled through a shared
 * cancellation flag.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.model.reports.ReportJob;

import java.util.concurrent.atomic.AtomicBoolean;

public interface ReportCreator {
    void createReport(ReportJob reportJob, AtomicBoolean isCancelled, Runnable callAfterwards);
    void cancelRunningReport(ReportJob reportJob, AtomicBoolean isCancelled);
}
