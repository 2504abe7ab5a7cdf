/*
 * Generates pending report jobs one at a time. run fetches the next pending job under this
 * object's monitor and waits when there is none, until checkForPendingJobs notifies or shutdown
 * interrupts; it then processes the job outside that lock. processReport records the running job
 * and an optional timeout under the isCancelled monitor. cancelRunningReport, triggered by a user
 * or by the timeout, takes the same monitor, tells ReportCreator to cancel, reloads the job and
 * writes an audit entry. Any failure in the loop is reported and followed by a ten second pause.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.logic.report.action.ReportCreator;
import com.albenex.pss.manager.logic.report.action.ReportUpdater;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.repositories.AuditUserRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.InstallationFlagsRepository;
import com.albenex.pss.manager.repositories.ReportRepository;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ReportDateFormatter;

import jakarta.annotation.PreDestroy;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Component;

@Component
public class ReportThread extends BaseReportThread<ReportJob> {
	private final ReportCreator reportCreator;
	private final ReportUpdateNotifier reportUpdateNotifier;
	private final EntityRepositoryFactory entityRepositoryFactory;
	private final ReportUpdater reportUpdater;
	private final InitSettings initSettings;
	private final NotificationLogic notificationLogic;
	/**
	 * Holds the job being generated, or null. It is read and written under the isCancelled
	 * monitor, so a cancel can only reach the job actually running.
	 */
	private final AtomicReference<ReportJob> runningReportJob = new AtomicReference<>(null);
	/**
	 * This flag is shared with ReportCreator. The finally block in processReport resets it after
	 * each job, so the next job starts uncancelled.
	 */
	private final AtomicBoolean isCancelled = new AtomicBoolean(false);
	private final ScheduledExecutorService timeoutScheduler;
	private final boolean timeoutEnabled;
	private final long timeoutDuration;
	private final TimeUnit timeoutUnit;

	public ReportThread(
			FactoriesConfiguration.LogFactory logFactory,
			GridLogic gridLogic,
			ReportCreator reportCreator,
			ReportUpdateNotifier reportUpdateNotifier,
			EntityRepositoryFactory entityRepositoryFactory,
			ReportUpdater reportUpdater,
			InitSettings initSettings,
			NotificationLogic notificationLogic) {
		super("report", gridLogic);
		this.notificationLogic = notificationLogic;
		this.log = logFactory.create(ReportThread.class);
		this.reportCreator = reportCreator;
		this.reportUpdateNotifier = reportUpdateNotifier;
		this.entityRepositoryFactory = entityRepositoryFactory;
		this.reportUpdater = reportUpdater;
		this.initSettings = initSettings;
		this.timeoutScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "report-timeout-scheduler");
			t.setDaemon(true);
			return t;
		});
		this.timeoutEnabled = initSettings.getReportsTimeoutEnabled();
		// The unit is always hours. A setting of 6 schedules cancellation 6 hours after the job
		// starts.
		this.timeoutDuration = initSettings.getReportsTimeoutHours();
		this.timeoutUnit = TimeUnit.HOURS;
	}

	@Override
	protected void onInitActions() {
		setDateFormatter();
		// Only the DB core node marks reports left generating as failed at startup.
		if (isGridDbCore)
			markGeneratingReportsAsFailed();
	}

	@Override
	public void run() {
		while (!isShuttingDown) {
			try {
				ReportJob nextReportJob;
				// Fetching and waiting share the monitor that checkForPendingJobs needs for
				// notify. A notify sent between an empty fetch and wait therefore blocks until
				// wait releases the monitor, and so cannot be lost.
				synchronized (this) {
					nextReportJob = getNextJob();

					if (!isShuttingDown && (nextReportJob == null)) {
						try {
							// Wakes on notify, on interrupt or spuriously, and in every case the
							// loop queries again.
							wait();
						} catch (InterruptedException e) {
							// An interrupt during shutdown is swallowed so the loop ends on the
							// flag. Any other interrupt is rethrown into the catch below.
							if (!isShuttingDown)
								throw e;
						}
					}
				}

				if (nextReportJob != null)
					processReport(nextReportJob);
			} catch (Throwable t) {
				// Any failure is handed to the notifier and followed by a ten second sleep, so
				// repeated errors do not spin the loop.
				reportUpdateNotifier.notifyOfError(t);
				trySleep();
			}
		}
	}

	public void cancelRunningReport(long job, AuditSession auditSession) {
		cancelRunningReport(job, auditSession, false);
	}

	private void cancelRunningReport(long job, AuditSession auditSession, boolean cancelledByTimeout) {
		synchronized (isCancelled) {
			ReportJob runningJob = runningReportJob.get();
			// Throws when nothing is running or another job is running, for example when the job
			// finished before the cancel arrived. The timeout task catches this to ignore late
			// firings.
			if (runningJob == null || runningJob.getId() != job) {
				throw new PssWebApplicationException("errorCancellingReportAlreadyGenerated");
			}

			reportCreator.cancelRunningReport(runningJob, isCancelled);

			// Clearing the job means a second cancel for the same id is rejected by the check
			// above.
			runningReportJob.set(null);

			try (var reportRepo = entityRepositoryFactory.createReadOnly(ReportRepository.class)) {
				// Reloads the job so the status check below sees what ReportCreator stored rather
				// than the in-memory copy.
				runningJob = reportRepo.get(runningJob);
			}
			if (runningJob.reportCancelling()) {
				runningJob = reportUpdater.updateReportJob(runningJob, AuditSession.SYSTEM);
			}

			Date startTime = runningJob.getGenerationStartTime();
			Date endTime = runningJob.getGenerationEndTime();
			// Measured in seconds until the end time, or until now if there is none. A start at
			// 10:00:00 and now at 10:02:30 gives 150. With no start time the value is 0.
			long duration = 0;
			if (startTime != null) {
				duration = ((endTime != null ? endTime.getTime() : DateUtil.getNow().getTime()) - startTime.getTime()) / 1000;
			}

			String messageFormat = "User: %s has cancelled report \"%s\" after %s s.";
			// A timeout reports the configured hours instead of the measured seconds and drops the
			// "User:" prefix. The name comes from the session, which the timeout task passes as
			// AuditSession.SYSTEM.
			if (cancelledByTimeout) {
				messageFormat = "%s has cancelled report \"%s\" after %s h.";
				duration = timeoutDuration;
			}

			AuditEntry entry = AuditLog.event(auditSession, AuditEntry.EventType.REPORT_CANCELLED,
					String.format(messageFormat, auditSession.getUsername(), runningJob.getName(), duration));
			// The job signature links the audit entry to the cancelled report.
			entry.setAffectedReportJobSignature(runningJob.getSignature());
			notificationLogic.getLogic().log(entry);
		}
	}

	@Override
	protected ReportJob getNextJob() {
		// Non-core nodes never pick up jobs.
		if (!isGridDbCore)
			return null;

		try (var reportRepo = entityRepositoryFactory.createReadOnly(ReportRepository.class)) {
			return reportRepo.getNextPending();
		}
	}

	/**
	 * notify must hold the monitor, hence synchronized. It wakes the run loop so it queries for
	 * pending jobs again.
	 */
	public synchronized void checkForPendingJobs() {
		notify();
	}

	@Override
	protected void processReport(ReportJob job) {
		ScheduledFuture<?> timeoutTask = null;
		// The running job and its timeout are set under the cancel monitor, so a concurrent cancel
		// never sees a job whose timeout is still being set up.
		synchronized (isCancelled) {
			runningReportJob.set(job);

			// No timeout is scheduled when timeouts are disabled or once shutdown has stopped the
			// scheduler.
			if (!timeoutScheduler.isShutdown() && timeoutEnabled) {
				// Schedule timeout task
				timeoutTask = timeoutScheduler.schedule(
						() -> {
							try {
								// Fires timeoutDuration hours after scheduling. If the job has
								// already ended, the id check throws and the exception is ignored.
								cancelRunningReport(job.getId(), AuditSession.SYSTEM, true);
							} catch (PssWebApplicationException e) {
								// Report already completed/cancelled, ignore
							}
						},
						timeoutDuration,
						timeoutUnit
				);
			}
		}

		try {
			// The callback lets ReportCreator clear the running job early, after which cancels for
			// it are rejected.
			reportCreator.createReport(job, isCancelled, () -> {
				runningReportJob.set(null);
			});
		} finally {
			if (timeoutTask != null) {
				timeoutTask.cancel(false);
			}
			synchronized (isCancelled) {
				runningReportJob.set(null);
				isCancelled.set(false);
			}
		}
	}

	/**
	 * Initialises the built-in audit users on every start, but fails stuck jobs only once per
	 * installation, guarded by the installation flag. The repositories share one context, and
	 * saveChanges persists their changes, including the flag.
	 */
	private void markGeneratingReportsAsFailed() {
		try (var repoFactory = entityRepositoryFactory.toFactoryWithSharedContext();
			 var auditUserRepo = repoFactory.create(AuditUserRepository.class);
			 var installationFlagsRepo = repoFactory.create(InstallationFlagsRepository.class);
			 var reportRepo = repoFactory.create(ReportRepository.class)) {

			auditUserRepo.initialiseBuiltInAuditUsers();

			InstallationFlags installationFlags = installationFlagsRepo.get();
			if (!installationFlags.isMarkGeneratingReposrtAsFailed()) {
				List<ReportJob> reportJobs = reportRepo.find();
				for (ReportJob reportJob : reportJobs) {
					// Only jobs that are generating or cancelling are failed. All others are left
					// as they are.
					if (!(reportJob.isGenerating() || reportJob.isCancelling())) {
						continue;
					}
					log.info("ReportJob %s marked as %s", reportJob.getName(), ReportJob.ReportStatus.FAILED);
					reportJob.reportFailed("Set as failed");
					reportUpdater.updateReportJob(reportJob, AuditSession.SYSTEM);
				}
				log.info("Marking generating report jobs as failed completed.");
				installationFlags.setMarkGeneratingReposrtAsFailed(true);
			}

			repoFactory.saveChanges();
		}
	}

	private void setDateFormatter() {
		// Sets static formatter settings that apply to every later report.
		ReportDateFormatter.setDateFormat(initSettings.getReportsDateFormat());
		ReportDateFormatter.setDateTimeFormat(initSettings.getReportsDateTimeFormat());
		ReportDateFormatter.setUseUtc(initSettings.getReportsUseUtc());
	}

	private void trySleep() {
		try {
			Thread.sleep(10 * 1000);
		} catch (InterruptedException ie) {
			// An interrupt outside shutdown is logged and the interrupt status is set again on
			// this thread.
			if (!isShuttingDown) {
				log.error(ie, "Error sleeping waiting for pending report jobs");
				interrupt();
			}
		}
	}

	@PreDestroy
	@Override
	public void shutdown() {
		// Stopping the scheduler first drops pending timeouts, and processReport schedules no new
		// ones, before the worker is joined.
		timeoutScheduler.shutdownNow();
		super.shutdown();
	}
}
