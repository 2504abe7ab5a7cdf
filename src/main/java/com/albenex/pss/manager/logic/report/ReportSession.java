/*
 * Bundles a report job, its notifier and an optional cancellation flag. Progress updates are
 * forwarded only while the job is not cancelled.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.model.reports.ReportJob;

import java.util.concurrent.atomic.AtomicBoolean;

public record ReportSession(ReportUpdateNotifier reportUpdateNotifier, ReportJob reportJob, AtomicBoolean isCancelled) {
	public ReportSession(ReportUpdateNotifier reportUpdateNotifier, ReportJob reportJob) {
		// Without a flag, isCancelled is null, so every progress update is forwarded.
		this(reportUpdateNotifier, reportJob, null);
	}

	public void progressChanged(Integer percentComplete, String statusMsg) {
		if (isCancelled == null || !isCancelled.get()) {
			reportUpdateNotifier.notifyOfProgressUpdated(reportJob, percentComplete, statusMsg);
		}
	}

}
