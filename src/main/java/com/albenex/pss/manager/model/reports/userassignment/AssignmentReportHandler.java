/*
 * Produces the assignment report as CSV for a report job. doWriteReport turns the job's start and
 * end times into server-local dates, runs doReport, and then marks the job ready in CSV format.
 * doReport opens audit repositories over one shared read-only context together with two CSV
 * writers. It writes a title block to the data writer and column headers to the main writer, then
 * runs an AssignmentReport whose consumer resolves each row's ids to base station and location
 * names and writes one line per row.
 */
package com.albenex.pss.manager.model.reports.userassignment;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.reports.userassignment.AssignmentReport.AssignmentReportRow;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportHandlerService;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditBaseStationReadRepository;
import com.albenex.pss.manager.repositories.AuditLocationReadRepository;
import com.albenex.pss.manager.repositories.AuditReadRepository;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AssignmentReportHandler extends ReportHandler
{
   private static final Log LOG = Log.makeLog();

   private final ReportHandlerService reportHandlerService;

   public AssignmentReportHandler(EntityRepositoryFactory entityRepositoryFactory, AuditRepositoryFactory auditRepositoryFactory,
                                  @Qualifier("ServerBundle") UiBundle.Accessor uiBundle, ReportHandlerService reportHandlerService)
   {
      super(ReportType.ASSIGNMENT, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
      this.reportHandlerService = reportHandlerService;
   }

   @Override
   public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException
   {
      session.progressChanged(null, "Initialising...");
      // Only the dates are kept, so the report covers whole days from startDate through endDate.
      LocalDate startDate = DateUtil.toServerLocalDate(job.getSystemStartDateTime());
      LocalDate endDate = DateUtil.toServerLocalDate(job.getSystemEndDateTime());

      session.progressChanged(null, "Writing out report...");
      long start = System.currentTimeMillis();
      doReport(job, startDate, endDate, reportDir, session);
      // Integer division gives whole seconds, so a run of 1999 ms logs 1.
      LOG.info("Report completed in %ss", (System.currentTimeMillis() - start) / 1000);
      job.setAvailableFormats(ReportJob.ReportFormat.CSV);
      job.reportReady();
      return job;
   }

   /**
    * Writes all the rows but does not mark the job ready; doWriteReport does that afterwards.
    */
   public void doReport(ReportJob job, LocalDate startDate, LocalDate endDate, ReportFileStore reportDir, ReportSession session) throws IOException
   {
      // All six resources close in reverse order when the block ends, including after an
      // exception, and the repositories share one context.
      try (AuditRepositoryFactory.SharedAuditContext sharedAuditFactory = auditRepositoryFactory.toFactoryWithSharedReadOnlyContext();
           AuditReadRepository auditEntryRepo = sharedAuditFactory.auditRead();
           AuditBaseStationReadRepository baseStationRepo = sharedAuditFactory.auditBaseStationRead();
           AuditLocationReadRepository locationRepo = sharedAuditFactory.auditLocationRead();
           CSVWriter dataWriter = createCsvDataWriter(reportDir, job);
           CSVWriter writer = createCsvWriter(reportDir, job))
      {
         // Cancellation is checked before any output and again just before the report runs, but
         // not for each row.
         checkCancelled();

         dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportAssignmentTitle)});

         dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDateTime(job.getSystemStartDateTime())});

         Date currentTime = new Date();
         // The printed end is clipped to the current time when the job's end lies in the future,
         // while the report itself still uses the job's end date.
         dataWriter.writeNext(new String[]
         { uiBundle.getString(UiBundle.Key.ReportEndDate) + ":",
            formatCsvDateTime((job.getSystemEndDateTime().after(currentTime)) ? currentTime : job.getSystemEndDateTime()) });

         dataWriter.writeNext(new String[]
         { uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":", uiBundle.formatTime(job.getReportTime()) });
         dataWriter.writeNext(new String[]{""});

         // Column headers go to the main writer before any row is written.
         reportHandlerService.writeColumnHeadersForRelatedReports(writer);

         // Mutable so the lambda below can count the rows.
         MutableInt processed = new MutableInt();

         // siteMapping is handed to every getBestBasestationName call, and locationMapping caches
         // location names by id for the whole run across start and end lookups.
         final HashMap<Long, String> siteMapping = new HashMap<>();
         final HashMap<Long, String> locationMapping = new HashMap<>();
         checkCancelled();
         new AssignmentReport(auditEntryRepo, startDate, endDate, (AssignmentReportRow row) ->
         {
            processed.increment();

            final String startSiteString;
            // A null id gives an empty cell without any lookup.
            if (row.startBasestationId == null)
               startSiteString = "";
            else
            {
               Basestation startBasestation = baseStationRepo.find(row.startBasestationId);
               startSiteString = reportHandlerService.getBestBasestationName(siteMapping, startBasestation, row.startBasestationId);
            }
            final String endSiteString;
            if (row.endBasestationId == null)
               endSiteString = "";
            else
            {
               Basestation endBasestation = baseStationRepo.find(row.endBasestationId);
               endSiteString = reportHandlerService.getBestBasestationName(siteMapping, endBasestation, row.endBasestationId);
            }

            final String startLocation = getLocationString(locationMapping, row.startLocationId, locationRepo);
            final String endLocation = getLocationString(locationMapping, row.endLocationId, locationRepo);

            final String startDateString = formatCsvDateTime(row.startDate);
            // A row with no end date is a trip that is still open, and it is shown as In Field.
            final String endDateString = row.endDate == null ? "In Field" : formatCsvDateTime(row.endDate);

            reportHandlerService.writeColumnDetailsForRelatedReports(writer, row.username, startSiteString, endSiteString, startLocation, endLocation, row.badgeId,
                  startDateString, endDateString, row.duration);
         }).runReport();
         // Flushed here while the writers are still open; they are closed when the try block ends.
         dataWriter.flush();
         writer.flush();
         session.progressChanged(null, "Processed " + processed + " rows");
      }
   }

   @Override
   public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session)
   {
      // A fixed estimate that does not depend on the job or the session.
      return 1000;
   }

   private String getLocationString(HashMap<Long, String> locationMapping, Long locationId, AuditLocationReadRepository repo)
   {
      if (locationId == null)
         return "";
      // Each location id is fetched once per run and its toString result is cached; a null result
      // from findById would throw here.
      return locationMapping.computeIfAbsent(locationId, id -> repo.findById(id).toString());
   }
}
