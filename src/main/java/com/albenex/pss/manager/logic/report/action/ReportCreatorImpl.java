/*
 * Runs one report job on the calling thread. It asks the type's handler for a worst-case byte
 * estimate, reserves that much file space (deleting old reports when full) and clears an exclusive
 * folder. It then lets the handler write the output, records the real size, saves the final state
 * and sends any completion notification. The shared AtomicBoolean is both the cancellation flag
 * and a lock: each check-then-save of the job's status happens inside a synchronized block on it,
 * so a cancel cannot slip between the check and the save. Failures during reservation and writing
 * are recorded on the job as failed, while exceptions from the handler lookup, the size estimate
 * or the final save propagate after the folder is closed.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationHandlerFactory;
import com.albenex.pss.manager.logic.report.LegacyReportHelper;
import com.albenex.pss.manager.logic.report.ReportHelper;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.logic.report.ReportUpdateNotifier;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportHandlerProvider;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReportRepository;
import com.albenex.pss.micrometer.MetricsRecorder;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class ReportCreatorImpl implements ReportCreator {
    private static final Log LOG = Log.makeLog();

    /**
     * Metric tag keys shared by the generation timer and the finished counter, so both series can
     * be filtered by the same dimensions.
     */
    private static final String TAG_REPORT_TYPE = "reportType";
    private static final String TAG_REPORT_TIME_RANGE = "reportTimeRange";
    private static final String TAG_REPORT_STATUS = "status";

    private final EntityRepositoryFactory entityRepositoryFactory;
    private final ReportHelper reportHelper;
    private final ReportUpdateNotifier reportUpdateNotifier;
    private final LegacyReportHelper legacyReportHelper;
    private final ReportHandlerProvider reportHandlerProvider;
    private final ReportUpdater reportUpdater;
    private final ReportDeleter reportDeleter;
    private final FileStorageLogic fileStorageLogic;
    private final NotificationLogic notificationLogic;
    private final ReservationLogicHelper reservationHelper;
    private final SettingsController settingsController;
    private final InitSettings initSettings;
    private final DependencyResolver dependencyResolver;

    public ReportCreatorImpl(EntityRepositoryFactory entityRepositoryFactory,
                             ReportHelper reportHelper, ReportUpdateNotifier reportUpdateNotifier, LegacyReportHelper legacyReportHelper,
                             ReportHandlerProvider reportHandlerProvider, ReportUpdater reportUpdater,
                             ReportDeleter reportDeleter, FileStorageLogic fileStorageLogic, NotificationLogic notificationLogic,
                             ReservationLogicHelper reservationHelper, SettingsController settingsController, InitSettings initSettings,
                             DependencyResolver dependencyResolver) {
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.reportHelper = reportHelper;
        this.reportUpdateNotifier = reportUpdateNotifier;
        this.legacyReportHelper = legacyReportHelper;
        this.reportHandlerProvider = reportHandlerProvider;
        this.reportUpdater = reportUpdater;
        this.reportDeleter = reportDeleter;
        this.fileStorageLogic = fileStorageLogic;
        this.notificationLogic = notificationLogic;
        this.reservationHelper = reservationHelper;
        this.settingsController = settingsController;
        this.initSettings = initSettings;
        this.dependencyResolver = dependencyResolver;
    }

    @Override
    public void createReport(ReportJob reportJob, AtomicBoolean isCancelled, Runnable onReportComplete) {
        LOG.info("Creating report: %s (%s)", reportJob.getName(), reportJob.getSignature());

        // This session is used only for the estimate; doReport builds a second session around the
        // job returned from reservation.
        ReportSession reportSessionForSpaceEstimation = new ReportSession(reportUpdateNotifier, reportJob, isCancelled);
        ExclusiveFileStoreDir reportDir = null;
        try {
            ReportType reportType = reportJob.getType();

            ReportHandler reportHandler = reportHandlerProvider.getHandler(reportType)
                    .orElseThrow(() -> new IllegalStateException("No handler found for report type: " + reportType));
            // The estimate becomes both the amount reserved and the job's provisional size until
            // the real size on disk is known.
            long allocatedSpace = reportHandler.getMaxBytesUsedEstimate(reportJob, reportSessionForSpaceEstimation);

            ReportJobWithDir reportWithDir = getReportJobWithDir(reportJob, allocatedSpace);
            reportDir = reportWithDir.reportDir();
            reportJob = reportWithDir.reportJob();

            ReportFileStore reportFileStore = null;
            // A failed reservation or folder setup leaves the job failed and reportFileStore null,
            // so writing is skipped. The job still goes through the final cancel check, size
            // handling and save below.
            if (!reportJob.isFailed()) {
                reportFileStore = new ReportFileStore(reportDir, initSettings.getReportsUseUtf8Bom());
                reportJob = doReport(reportJob, reportHandler, reportFileStore, reportDir, isCancelled);
            }

            synchronized (isCancelled) {
                // Catches a cancel that arrived after doReport's last check, so the saved status
                // reflects it.
                if (isCancelled.get() && !reportJob.isCancelled()) {
                    reportJob.reportCancelled();
                }

                // The size is settled only when the job has a file space: setReportJobSize either
                // records the real byte count or frees the folder.
                if (reportJob.getFileSpace() != null) {
                    setReportJobSize(reportJob, reportDir, reportFileStore);
                }

                // Saving inside the lock means other code that synchronizes on the same flag sees
                // either the earlier state or the final saved one, never a half-finished decision.
                reportJob = updateReportJob(reportJob);

                if (onReportComplete != null) {
                    onReportComplete.run();
                }
            }

        } finally {
            // Releases the exclusive folder on every path, including when the handler lookup, the
            // estimate or the final save throws.
            IoUtil.close(reportDir);
        }

        // Reached only when nothing above threw, and only after the folder is released and the
        // lock is dropped.
        notificationLogic.doReportCompleteNotificationIfRequired(new ReportNotificationHandlerFactory(), reportJob);
    }

    @Override
    public void cancelRunningReport(ReportJob reportJob, AtomicBoolean isCancelled) {
        ReportHandler reportHandler = reportHandlerProvider.getHandler(reportJob.getType())
                .orElseThrow(() -> new IllegalStateException("No handler found for report type: " + reportJob.getType()));
        reportHandler.cancelRunningReport(isCancelled);
    }

    /**
     * Turns any problem while reserving space or preparing the folder into a failed job with a
     * message for the user instead of throwing. The returned directory is null if the failure
     * happened before it was obtained.
     */
    private ReportJobWithDir getReportJobWithDir(ReportJob reportJob, long allocatedSpace) {
        ExclusiveFileStoreDir reportDir = null;

        try {
            reportJob = reserveSpaceForReportJob(reportJob, allocatedSpace);
            // The estimate is stored as the size so later bookkeeping treats the reserved amount
            // as in use until setReportJobSize replaces it.
            reportJob.setSize(allocatedSpace);

            reportDir = fileStorageLogic.getExclusiveStoreDir(reportJob);
            reportDir.deleteNow(); // blow away anything that might already be in our spot, to ensure there's room and a clean slate

        } catch (FileStoreUnavailableException fsx) {
            LOG.error(fsx, "Cannot create report - file system unavailable");
            reportJob.reportFailed("Error accessing filespaces");

        } catch (FilesystemFull fx) {
            LOG.error(fx, "Cannot create report - file system full");
            reportJob.reportFailed("There was not enough space to create this report.  Either delete some older reports or allocate more space for reports.");

        } catch (Throwable t) {
            LOG.error(t, "error creating report folder");
            reportJob.reportFailed("There was an error creating the folder for this report:\n\n " + StringUtil.errorToString(t));
        }

        return new ReportJobWithDir(reportJob, reportDir);
    }

    /**
     * Returns the job in its final status. Exceptions raised after the metrics recorder and type
     * name are obtained are caught, logged, recorded on the job as a failure and counted with a
     * FAILED status tag.
     */
    private ReportJob doReport(ReportJob reportJob, ReportHandler reportHandler, ReportFileStore reportFileStore, ExclusiveFileStoreDir reportDir, AtomicBoolean isCancelled) {
        MetricsRecorder metricsRecorder = dependencyResolver.getInstanceOf(MetricsRecorder.class);
        String reportType = reportHandler.getReportType().toString();

        try {
            // Counts days inclusively: if daysUntil returns 6 for the range, days is 7 and the
            // timer is tagged "2 - 7 days". When either date is missing, days is -1 and the tag is
            // "n/a".
            int days = reportJob.getStartDate() != null && reportJob.getEndDate() != null
                    ? DateUtil.daysUntil(reportJob.getStartDate(), reportJob.getEndDate()) + 1
                    : -1;
            String timeRangeCategoryBasedOnTheNumberOfDays = days < 0 ? "n/a" : createTimeRangeCategoryBasedOnTheNumberOfDays(days);

            LOG.info("Starting report...");
            // Checking the flag and marking the job as starting under the same lock stops a cancel
            // from being lost between the two. A job cancelled here returns at once, with no
            // report written and no metric recorded.
            synchronized (isCancelled) {
                if (isCancelled.get()) {
                    reportJob.reportCancelled();
                    return reportJob;
                }

                reportJob.reportStarting();
                reportJob = reportUpdater.updateReportJob(reportJob, AuditSession.SYSTEM);
            }

            ReportSession reportSessionForReportGen = new ReportSession(reportUpdateNotifier, reportJob, isCancelled);
            // Times only the handler's write and the auto-copy step. The timer closes even if
            // writeReport throws, and the exception then reaches the catch below.
            try (AutoCloseable ignored = metricsRecorder.withTimer("report.generation", TAG_REPORT_TYPE, reportType, TAG_REPORT_TIME_RANGE, timeRangeCategoryBasedOnTheNumberOfDays, "reason", "reports")) {
                reportJob = reportHandler.writeReport(reportJob, reportFileStore, reportSessionForReportGen, isCancelled);

                // The handler may return without marking the job cancelled even though the flag
                // was set, so the status is corrected here before deciding whether to copy.
                if (isCancelled.get() && !reportJob.isCancelled()) {
                    reportJob.reportCancelled();
                }

                // Cancelled output is never copied; every other job is passed to the helper, which
                // decides whether copying applies.
                if (!reportJob.isCancelled()) {
                    reportHelper.copyCsvReportToAutoCopyFolderIfRequired(reportJob, reportDir);
                }
            }
            // The status tag is the enum name with only its first letter capitalised, so FAILED is
            // tagged "Failed".
            metricsRecorder.incrementCounter("report.finished", TAG_REPORT_TYPE, reportType, TAG_REPORT_STATUS, StringUtils.capitalize(reportJob.getStatus().name().toLowerCase()), "reason", "reports");
        } catch (Throwable t) {
            LOG.error(t, "Error creating report.");

            reportJob.reportFailed("Error creating report: " + StringUtil.errorToString(t));
            metricsRecorder.incrementCounter("report.finished", TAG_REPORT_TYPE, reportType, TAG_REPORT_STATUS, StringUtils.capitalize(ReportJob.ReportStatus.FAILED.name().toLowerCase()), "reason", "reports");
        }

        return reportJob;
    }

    /**
     * Buckets an inclusive day count for the metric tag. Cases are tried in order, so 8 gives "8 -
     * 14 days", 91 gives "4 - 6 months", 731 gives "> 2 years", and both 0 and 1 give "< 2 days".
     */
    private String createTimeRangeCategoryBasedOnTheNumberOfDays(int days) {
        return switch (Integer.valueOf(days)) {
            case Integer i when i < 2 -> "< 2 days";
            case Integer i when i <= 7 -> "2 - 7 days";
            case Integer i when i <= 14 -> "8 - 14 days";
            case Integer i when i <= 31 -> "15 - 31 days";
            case Integer i when i <= 90 -> "1 - 3 months";
            case Integer i when i <= 180 -> "4 - 6 months";
            case Integer i when i <= 365 -> "7 - 12 months";
            case Integer i when i <= 730 -> "1 - 2 years";
            default -> "> 2 years";
        };
    }

    /**
     * Returns the updater's saved instance. If the save throws, watchers are still sent the
     * unsaved job before the exception propagates.
     */
    private ReportJob updateReportJob(ReportJob reportJob) {
        try {
            reportJob = reportUpdater.updateReportJob(reportJob, AuditSession.SYSTEM);

        } finally {
            // notify anyone currently watching, in case we quit the transaction above for some reason (otherwise they'd think the job was still running for a long time)
            reportUpdateNotifier.notifyOfProgressUpdated(reportJob, null, reportJob.getReport());
        }

        return reportJob;
    }

    /**
     * A job that is not ready to view has its folder deleted and its size cleared to null. A
     * viewable job takes the store's total size on disk in place of the estimate, and a viewable
     * job without a file store keeps the estimate.
     */
    private void setReportJobSize(ReportJob reportJob, ExclusiveFileStoreDir reportDir, ReportFileStore reportFileStore) {
        if (!reportJob.isReadyToView()) {
            if (reportDir != null) {
                reportDir.deleteNow(); // blow away our folder right now, to help make room for others
            }
            reportJob.setSize(null);
        } else if (reportFileStore != null) {
            reportJob.setSize(reportFileStore.getTotalSizeOnDisk());
        }
    }

    /**
     * Throws FilesystemFull without purging anything when no file space of the job's category is
     * active. Otherwise it loops: load the job, reserve the estimate and save. If reservation
     * reports the file system full, it deletes one autopurge candidate chosen using the configured
     * minimum auto-delete age, then retries. The loop ends on success, or rethrows when no
     * candidate remains or the deletion removed nothing. For example, if space fits only after two
     * old reports are gone, the reservation succeeds on the third attempt.
     */
    private ReportJob reserveSpaceForReportJob(ReportJob job, long maxBytesUsedEstimate) throws FileStoreUnavailableException, FilesystemFull {

        legacyReportHelper.checkNotFrozen();

        boolean isAnyReportFileSpaceActive = fileStorageLogic.isFileSpaceActive(job.getFileSpaceCategory());
        if (!isAnyReportFileSpaceActive) {
            throw new FilesystemFull(job.getFileSpaceCategory(), maxBytesUsedEstimate);
        }

        try (ReportRepository reportRepo = entityRepositoryFactory.createOuter(ReportRepository.class, true)) {
            while (true) {
                try {
                    ReportJob foundJob = reportRepo.get(job);
                    // The identity lambda exposes the repository's own thread context, so the
                    // reservation is made through this repository rather than a new one.
                    PssHibernateThreadContext contextForReserveSpace = reportRepo.executeWithResult(context -> context);

                    // Returns the repository's loaded copy of the job, not the caller's instance,
                    // which is why callers reassign their reference.
                    reservationHelper.doReserveSpace(contextForReserveSpace, foundJob, maxBytesUsedEstimate, true, null);
                    reportRepo.saveChanges();

                    return foundJob;

                } catch (FilesystemFull fx) {
                    ReportJob oldJob = reportRepo.getAutopurgeCandidate(settingsController.getReportsAutoDeleteMinAge());
                    if (oldJob == null || reportDeleter.deleteReportJobs(Collections.singletonList(oldJob), AuditSession.SYSTEM) == 0) {
                        throw fx;
                    }
                }
            }
        }
    }

    /**
     * Pairs the possibly replaced job with its folder, which is null if setup failed before the
     * folder was obtained.
     */
    private record ReportJobWithDir(ReportJob reportJob, ExclusiveFileStoreDir reportDir) {
    }

}
