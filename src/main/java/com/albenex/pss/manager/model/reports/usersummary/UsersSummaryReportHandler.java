/*
 * Builds the user summary CSV report. writeReport reads the job's JSON config for an optional
 * username, converts the job's system start and end times to server-local dates, and passes them
 * to doReport. doReport writes the title and parameters through the data writer. It then writes
 * the column headers and one row for each result that the user repository streams back through a
 * callback, with getValues turning each result into cells. After doReport returns, the job is
 * marked as CSV-only and ready.
 */
package com.albenex.pss.manager.model.reports.usersummary;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.db.dao.PssUserDao;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportHandlerService;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserRepository;
import com.albenex.pss.manager.util.JsonSerializer;
import com.albenex.pss.manager.webserver.api.dto.UserSummaryReportConfigAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UsersSummaryReportHandler extends ReportHandler
{
   private static final Log LOG = Log.makeLog();

   /**
    * Receives each converted row inside doReport's callback, along with the session and the shared
    * running count.
    */
   private final ReportHandlerService reportHandlerService;
   /**
    * Used only to turn the job's stored config string into a UserSummaryReportConfigAdto.
    */
   private final JsonSerializer jsonSerializer;

   public UsersSummaryReportHandler(EntityRepositoryFactory entityRepositoryFactory,
                                    @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
                                    ReportHandlerService reportHandlerService,
                                    JsonSerializer jsonSerializer)
   {
      // Registers this handler under ReportType.USER_SUMMARY. The factory and bundle go to the
      // base class, and doReport later reads them back as the inherited entityRepositoryFactory
      // and uiBundle.
      super(ReportType.USER_SUMMARY, entityRepositoryFactory, uiBundle);
      this.reportHandlerService = reportHandlerService;
      this.jsonSerializer = jsonSerializer;
   }

   @Override
   public ReportJob writeReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException
   {
      session.progressChanged(null, "Initialising...");

      UserSummaryReportConfigAdto config = jsonSerializer.deserialize(job.getConfig(), UserSummaryReportConfigAdto.class);

      LocalDate startDate = DateUtil.toServerLocalDate(job.getSystemStartDateTime());
      LocalDate endDate = DateUtil.toServerLocalDate(job.getSystemEndDateTime());
      // The username is trimmed here. When the result is null, doReport writes no user line and
      // passes null on to userSummaryReport unchanged.
      String username = StringUtil.trimToNull(config.username);

      session.progressChanged(null, "Writing out report...");
      long start = System.currentTimeMillis();
      doReport(job, startDate, endDate, username, reportDir, session);
      // Integer division reports whole seconds, so a run of 1999 ms logs as 1s.
      LOG.info("User Summary report completed in %ss", (System.currentTimeMillis() - start) / 1000);
      // The available format is set before reportReady is called, so the job already lists CSV
      // when it is marked ready.
      job.setAvailableFormats(ReportJob.ReportFormat.CSV);
      job.reportReady();
      return job;
   }

   @Override
   public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session)
   {
      // Returns the fixed value 1000 and reads neither the job nor the session.
      return 1000;
   }

   private void doReport(ReportJob job,
                         LocalDate startDate,
                         LocalDate endDate,
                         String username,
                         ReportFileStore reportDir,
                         ReportSession session) throws IOException
   {
      // The repository is opened read-only. All three resources are closed in reverse order when
      // the block ends, including when the query throws.
      try (PssUserRepository repo = entityRepositoryFactory.createReadOnly(PssUserRepository.class);
           CSVWriter writer = createCsvWriter(reportDir, job);
           CSVWriter dataWriter = createCsvDataWriter(reportDir, job)) {
         // Write the report parameters to the data file
         dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportUsersSummaryTitle)});

         if(username != null)
         {
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportUser) + ":", username});
         }

         dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDate(startDate)});
         // The day count is inclusive of both ends: 1 March to 7 March gives until = 6, so the
         // text reads "(7 days)".
         dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportEndDate) + ":", formatCsvDate(endDate), "(" +
                                                                                                                         (startDate.until(endDate, ChronoUnit.DAYS) + 1) +
                                                                                                                         " " +
                                                                                                                         uiBundle.getString(UiBundle.Key.ReportDays) +
                                                                                                                         ")"});
         dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":", uiBundle.formatTime(job.getReportTime())});
         // Write out blank line as separator
         dataWriter.writeNext(new String[]{""});
         // Write headers
         writeColumnHeaders(writer);
         // Fetch rows from repository, write as each row returned
         long totalDays = startDate.until(endDate, ChronoUnit.DAYS) + 1;
         // A MutableInt is used because the lambda below cannot reassign a local int. The same
         // instance also feeds the final progress message.
         MutableInt processed = new MutableInt();
         // Rows are written one by one as the repository delivers them, rather than gathered into
         // a list first.
         repo.userSummaryReport(startDate, endDate, username, row -> {
            processed.increment();
            List<String> values = getValues(row, totalDays);
            reportHandlerService.writeProcessedRows(session, writer, processed, values);
         });
         // Both writers are flushed before progress is reported. The try block then closes them.
         dataWriter.flush();
         writer.flush();
         session.progressChanged(null, "Processed " + processed + " rows...");
      }
   }

   /**
    * The order of these headers must match the order in which getValues adds cells, or the columns
    * will be mislabelled.
    */
   private void writeColumnHeaders(CSVWriter writer)
   {
      List<String> columnHeaders = new ArrayList<>();

      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsername));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportName));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryUserId));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportState));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryDaysAssignedWithRecording));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryDaysAssignedWithoutRecording));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryDaysNotAssigned));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryDaysLoggedIn));
      columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryDaysNotLoggedIn));

      writer.writeNext(columnHeaders.toArray(new String[0]));
   }

   private static List<String> getValues(PssUserDao.UserSummaryReportRow row, long totalDays)
   {
      List<String> values = new ArrayList<>();

      values.add(row.username);
      values.add(row.displayName);
      values.add("" + row.userId);
      values.add(row.state);
      values.add("" + row.daysAssignedWithRecording);
      values.add("" + row.daysAssignedWithoutRecording);
      // Days not assigned are the period minus both assigned counts: with 7 days, 3 with recording
      // and 2 without, the cell reads 2. Nothing clamps the result at zero.
      values.add("" + (totalDays - (row.daysAssignedWithRecording + row.daysAssignedWithoutRecording)));
      values.add("" + row.daysWithLogin);
      // Computed like the column above: 7 days with 5 login days gives 2.
      values.add("" + (totalDays - row.daysWithLogin));
      return values;
   }
}
