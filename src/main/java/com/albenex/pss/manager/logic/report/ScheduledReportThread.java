/*
 * Waits on ReportJobScheduler for the next due scheduled report, deletes old reports for it, then
 * builds one report job, or one per custom date pair. Each job goes to ReportProcessor under the
 * SYSTEM session. The loop ends when getNextJob returns null after an interrupt, or when the error
 * handler says to stop. Other errors are logged, passed to the listeners and followed by a ten
 * second pause.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.report.action.ReportProcessor;
import com.albenex.pss.manager.logic.report.action.ScheduledReportDeleter;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.spring.FactoriesConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class ScheduledReportThread extends BaseReportThread<ScheduledReport> {

	private final ReportJobScheduler scheduler;
	private final PssServerListenerSet listenerSet;
	private final ScheduledReportDeleter scheduledReportDeleter;
	private final ReportProcessor reportProcessor;
	private final ReportJobFactory reportJobFactory;
	private final Supplier<UiBundle.Accessor> serverBundleSupplier;
	private final AtomicBoolean running = new AtomicBoolean(false);


	public ScheduledReportThread(FactoriesConfiguration.LogFactory logFactory,
			GridLogic gridLogic,
			ReportJobScheduler scheduler,
			PssServerListenerSet listenerSet,
			ScheduledReportDeleter scheduledReportDeleter,
			ReportProcessor reportProcessor,
			ReportJobFactory reportJobFactory,
			Supplier<UiBundle.Accessor> serverBundleSupplier) {
		super("scheduled-reports", gridLogic);
		this.scheduledReportDeleter = scheduledReportDeleter;
		this.log = logFactory.create(ScheduledReportThread.class);
		this.scheduler = scheduler;
		this.listenerSet = listenerSet;
		this.reportProcessor = reportProcessor;
		this.reportJobFactory = reportJobFactory;
		this.serverBundleSupplier = serverBundleSupplier;
	}

	@Override
	public void run() {
		running.set(true);
		while (running.get()) {
			// Blocks inside the scheduler. A null result only follows an interrupt, and it ends
			// the thread.
			ScheduledReport scheduledReport = getNextJob();
			if (scheduledReport == null) {
				break;
			}
			try {
				processReport(scheduledReport);
			} catch (Throwable t) {
				if (shouldBreakAfterHandlingRunError(t)) {
					break;
				}
			}
		}
	}

	/**
	 * Checks run in order. A shut-down scheduler stops the loop quietly. An interrupt sets the
	 * interrupt status again and stops it. Anything else is logged, sent to the listeners and
	 * followed by a ten second sleep before the loop continues, unless that sleep is interrupted.
	 */
	private boolean shouldBreakAfterHandlingRunError(Throwable t) {
		if (scheduler.isShutdown()) {
			return true;
		}
		// Also checks the interrupt status, because an interrupt may arrive wrapped inside a
		// different exception.
		if (t instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
			interrupt();
			return true;
		}
		log.error(t, "Error during scheduled report thread process; sleep thread for a bit.");
		listenerSet.fireError(t);
		try {
			Thread.sleep(10 * 1000);
			return false;
		} catch (InterruptedException e) {
			interrupt();
			return true;
		}
	}

	@Override
	protected void onInitActions() {
	}

	@Override
	protected ScheduledReport getNextJob() {
		try {
			return scheduler.waitForNextPendingScheduledReportJob();
		} catch (InterruptedException e) {
			log.error(e, "Error when getting next pending job.");
			interrupt();
			return null;
		}
	}

	@Override
	protected void processReport(ScheduledReport scheduledReport) {
		// Old reports for the schedule are deleted before any new report is produced.
		scheduledReportDeleter.deleteOldReports(scheduledReport);

		// A custom schedule may yield several jobs. A plain schedule always yields exactly one.
		if (scheduledReport.getCustomReportSchedule() != null) {
			createReportsForCustomScheduledReport(scheduledReport);
		} else {
			var reportJob = reportJobFactory.createScheduledReport(scheduledReport, serverBundleSupplier.get());
			reportProcessor.processReportJob(reportJob, AuditSession.SYSTEM, scheduledReport);
		}
	}

	private void createReportsForCustomScheduledReport(ScheduledReport scheduledReport) {
		var datePairs = scheduledReport.getCustomReportSchedule()
				.getCustomReportConfiguration()
				.getDatePairs();

		// Each date pair gets a fresh bundle from the supplier, and pairs whose factory result is
		// empty are skipped, so a configuration with no usable pairs produces no reports.
		for (var datePair : datePairs) {
			var reportJob = reportJobFactory.createCustomScheduledReport(scheduledReport, datePair, serverBundleSupplier.get());
			reportJob.ifPresent(job -> {
				reportProcessor.processReportJob(job, AuditSession.SYSTEM, scheduledReport);
			});
		}
	}
}
