package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Date;

/**
 * The current execution state of importing users into the system database.
 *
 * <p>When the import is executing, this will be reflected by the result
 * being set to {@link UserImportResult#RUNNING} and the started timestamp
 * being set.  Upon completion, the result will be updated, the ended
 * timestamp set and additional information in statusLog field.</p>
 */
public class UserImportStatusAdto {

   public enum UserImportResult {
      SUCCEEDED,
      PARTIALLY_SUCCEEDED,
      FAILED,
      CANCELLED,
      RUNNING,
      NOT_STARTED
   }

   public static class Entry {

      public Date started;

      public Date ended;

      public UserImportResult result;

      public String statusLog;

      public boolean logTruncated;

      public boolean dryRun;

      public String usersAdded;

      public String usersUpdated;

      public String usersRemoved;

      protected Entry() {
      }

      /**
       * The user counts are not set here; they are filled in afterwards by buildStats.
       */
      protected Entry(Date started, Date ended, UserImportResult result, String statusLog, boolean dryRun, boolean logTruncated) {
         this.started = started;
         this.ended = ended;
         this.result = result;
         this.dryRun = dryRun;
         this.statusLog = statusLog;
         this.logTruncated = logTruncated;
      }
   }

   private Entry executionResult = new Entry(null, null, UserImportResult.NOT_STARTED, null, false, false);

   public synchronized void execute(boolean dryRun) {
      // Starting a run drops the previous result, including its counts.
      executionResult = new Entry(DateUtil.getNow(), null, UserImportResult.RUNNING, null, dryRun, false);
   }

   public synchronized void completeExecution(UserImportResult result, String statusLog, boolean dryRun, boolean logTruncated) {
      // The start time is kept only if a run was marked RUNNING; otherwise the start is set to
      // now, matching the end.
      executionResult = new Entry(
            executionResult != null && executionResult.result == UserImportResult.RUNNING ? executionResult.started : DateUtil.getNow(),
            DateUtil.getNow(),
            result,
            statusLog,
            dryRun,
            logTruncated
      );
      // Must follow the assignment so the counts land on the new entry.
      buildStats(statusLog);
   }

   public synchronized void failedExecution(String error) {
      // Failure never parses counts and always records a non-dry run.
      executionResult = new Entry(
            executionResult != null && executionResult.result == UserImportResult.RUNNING ? executionResult.started : DateUtil.getNow(),
            DateUtil.getNow(),
            UserImportResult.FAILED,
            error,
            false,
            false
      );
   }

   // Parses the trailing "Stats::added::updated::removed" section of the status log
   private void buildStats(String statusLog) {
      if (StringUtil.isEmpty(statusLog)) {
         return;
      }
      // Uses the last occurrence, so a later stats line wins over an earlier one.
      int statIdx = statusLog.lastIndexOf("Stats::");
      if (statIdx == -1) {
         return;
      }
      String lastLine = statusLog.substring(statIdx);
      String[] userStatsString = lastLine.split("::");
      int statsLength = userStatsString.length;
      // Needs a label and three values: "Stats::4::2::0" gives 4 added, 2 updated, 0 removed;
      // fewer parts leave the counts null.
      if (statsLength > 3) {
         executionResult.usersAdded = userStatsString[1];
         executionResult.usersUpdated = userStatsString[2];
         executionResult.usersRemoved = userStatsString[3];
      }
   }
}
