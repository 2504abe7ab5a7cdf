/*
 * Base for per-profile import watchers: start schedules the subclass's scan to repeat on a single
 * named executor, and shutdown sets a volatile flag and stops that executor. resurrectImports
 * retries failed automatic jobs for the profile, using the profile's maximum retries and backoff
 * list, and rebuilds the set of source paths those jobs cover.
 */
package com.albenex.pss.importer;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.profile.ImportProfileAdto;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.ImportFailWarning;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class Monitor {

   private static final Log LOG = Log.makeLog();

   protected final Logic logic;
   protected final ScheduledExecutorService executorService;
   protected final ImportProfile importProfile;
   protected final Set<String> pathsToSkipDuringScan;
   protected volatile boolean isShutdown = false;

   public Monitor(Logic logic, ImportProfile importProfile, String watcherName) {
      this.logic = logic;
      this.importProfile = importProfile;
      pathsToSkipDuringScan = new HashSet<>();
      executorService = PssThreadUtil.newTimeoutExecutor(watcherName + "-" + importProfile.getName());
   }

   public void start(final AutoImportService.ImportProcess importProcess) {
      TimerTask repeatedTask = new TimerTask() {
         @Override
         public void run() {
            scan(importProcess);
         }
      };
      long rescanPeriod = importProfile.getProfile().rescanPeriod == null 
            ? 60L : importProfile.getProfile().rescanPeriod.longValue();
      // First scan runs 5 seconds after start; later scans begin rescanPeriod seconds (60 when
      // unset) after the previous one finishes, so scans never overlap.
      executorService.scheduleWithFixedDelay(repeatedTask, 5, rescanPeriod, TimeUnit.SECONDS);
   }

   public void shutdown() {
      isShutdown = true;
      try {
         executorService.shutdownNow();
      }
      catch (Throwable e) {
         LOG.error(e, "Error shutting down monitor");
      }
   }

   /**
    * Subclasses supply the repeated work run by start; it receives the same import process on
    * every run.
    */
   abstract void scan(AutoImportService.ImportProcess importProcess);

   public boolean resurrectImports() {
      LOG.info("Checking import jobs for resurrection.");
      try {
         // Rebuilt on every call, so it holds only paths of jobs returned by this lookup.
         pathsToSkipDuringScan.clear();
         List<Integer> backoffSeconds = ImportProfileAdto.backoffPeriodList(importProfile.getProfile().backoffPeriod, LOG);
         List<ImportJob> jobs = logic.importLogic().findAutomaticJobsForResurrection(importProfile);
         for (ImportJob job : jobs) {
            if (isShutdown) {
               return false;
            }
            // Added before the running, retry and backoff checks, so every returned job's path is
            // recorded, even one that is skipped or failed here.
            pathsToSkipDuringScan.add(job.getSourcePath());
            if (logic.importLogic().isRunningJob(job)) {
               // don't process running jobs.
               LOG.info("Ignoring running job '%s'", job.getSignature());
               continue;
            }
            if (jobHasTooManyRetries(job)) {
               logic.addWarning(ImportFailWarning.buildMaxRetries(job,
                     UiBundle.Key.ImportFailMaxRetries.addArgs(
                           job.getSignature(), job.getSourcePath(),
                           importProfile.getName())));
               logic.importLogic().failJobMaxRetries(job, importProfile.getProfile().maxRetries);
               continue;
            }
            if (!jobReadyToResurrect(backoffSeconds, job)) {
               continue;
            }
            ImportJob importJob = logic.importLogic().resurrectImportJob(job);
            if (importJob.hasFailedSpaceReservation()) {
               // A failed space reservation stops the remaining jobs from being resurrected in
               // this pass and reports false.
               return false;
            }
         }
         return true;
      }
      catch (Throwable e) {
         LOG.error(e, "Error resurrecting failed jobs");
         return false;
      }
   }

   boolean jobHasTooManyRetries(ImportJob job) {
      // A null or negative maximum means retries are unlimited.
      if (importProfile.getProfile().maxRetries == null ||
            importProfile.getProfile().maxRetries < 0) {
         return false;
      }
      // With a maximum of 3, a job with 3 retries is failed; a maximum of 0 fails every job.
      return job.getRetries() >= importProfile.getProfile().maxRetries;
   }

   boolean jobReadyToResurrect(List<Integer> backoffSeconds, ImportJob job) {
      // The retry count indexes the backoff list and falls back to its last entry: with [10, 60,
      // 300], 1 retry waits 60 seconds and 5 retries wait 300; an empty list means no wait.
      int backoffTimeSeconds = backoffSeconds.isEmpty() ? 0 : backoffSeconds.get(backoffSeconds.size() - 1);
      if (job.getRetries() < backoffSeconds.size()) {
         backoffTimeSeconds = backoffSeconds.get(job.getRetries());
      }
      // A job with no recorded failure time is ready at once.
      if (job.getLastFailedTimeStamp() != null &&
            DateUtil.isBefore(DateUtil.getNow(),
                  DateUtil.nSecondsAfter(job.getLastFailedTimeStamp(),
                        backoffTimeSeconds,
                        TimeZone.getDefault(),
                        Locale.getDefault()))) {
         // Not yet, retry later.
         return false;
      }
      return true;
   }
}
