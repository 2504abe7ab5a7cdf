/*
 * Produces a CSV report of metadata for incidents created within the job's system date range.
 * writeReport posts progress, times doReport, then marks the job ready with CSV as its only
 * format. doReport opens two repositories sharing one read-only context, plus two CSV writers. One
 * writer gets a single row holding the date range and report time; the other gets a header row,
 * then one row per incident. Incidents are fetched in pages of up to BATCH_SIZE, each page
 * continuing from the id and creation time of the previous page's last incident, until a page
 * comes back empty.
 */
package com.albenex.pss.manager.model.reports.incidentmetadata;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.CustomFieldRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.IncidentRepository;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IncidentsMetadataReportHandler extends ReportHandler {

  private static final Log LOG = Log.makeLog();

  /**
   * Maximum incidents fetched per query; the row writer is flushed and progress is reported once
   * per batch of this size.
   */
  private static final int BATCH_SIZE = 1000;

  public IncidentsMetadataReportHandler(EntityRepositoryFactory entityRepositoryFactory, @Qualifier("ServerBundle") UiBundle.Accessor uiBundle) {
    super(ReportType.INCIDENT_METADATA, entityRepositoryFactory, uiBundle);
  }

  @Override
  public ReportJob writeReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
    session.progressChanged(null, "Initialising...");

    session.progressChanged(null, "Writing out report...");
    long start = System.currentTimeMillis();

    doReport(job, reportDir, session);

    LOG.info("REPORT COMPLETE IN %sms", System.currentTimeMillis() - start);
    // Reached only if doReport returns normally; an IOException propagates to the caller without
    // the job being marked ready.
    job.setAvailableFormats(ReportJob.ReportFormat.CSV);
    job.reportReady();
    return job;
  }

  private void doReport(ReportJob reportJob, ReportFileStore reportDir, ReportSession session) throws IOException {
    try (
        EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext repositoryFactory = entityRepositoryFactory.toFactoryWithSharedReadOnlyContext();
        CustomFieldRepository customFieldRepo = repositoryFactory.create(CustomFieldRepository.class);
        IncidentRepository incidentRepo = repositoryFactory.create(IncidentRepository.class);
        CSVWriter dataWriter = createCsvDataWriter(reportDir, reportJob);
        CSVWriter writer = createCsvWriter(reportDir, reportJob)
    ) {
      // This list fixes the custom field columns; writeColumnHeaders and every data row iterate
      // the same list in the same order, so headers and values stay aligned.
      List<CustomField> fields = customFieldRepo.find(false, true, CustomFieldFamily.INCIDENT_ALL);
      /* Derived fields are not reported on. */
      fields.removeIf(CustomField::isDerived);

      /* Writes the datetime range header */
      dataWriter.writeNext(new String[]{
          formatCsvDate(reportJob.getStartDate()),
          formatCsvDate(reportJob.getEndDate()),
          uiBundle.formatTime(reportJob.getReportTime())
      });

      writeColumnHeaders(writer, fields);

      // The filter limits incidents by creation time to the job's system start and end; the batch
      // fields are set at the bottom of the loop to page through results.
      IncidentFilter filter = new IncidentFilter();
      filter.creationStart = reportJob.getSystemStartDateTime();
      filter.creationEnd = reportJob.getSystemEndDateTime();

      int processed = 0;
      while (true) {
        // Results come back most recently created first, which is the order that the last id and
        // creation time stored in the filter continue from.
        List<IncidentSummary> incidents = incidentRepo.find(filter, BATCH_SIZE, null, IncidentDao.IncidentOrder.MOST_RECENTLY_CREATED, true, null, true);
        if (incidents.isEmpty()) break;
        for (IncidentSummary incident : incidents) {
          // The incident's field values are copied so that removing the matched fields does not
          // alter the incident itself; whatever is left afterwards goes into the other-fields
          // column.
          Map<String, Variant> fieldMap = new HashMap<>(incident.fieldValues);
          List<String> values = new ArrayList<>();
          values.add("" + incident.id);
          values.add(incident.signature );
          values.add(formatCsvDateTime(incident.creationTimeStamp));
          values.add(formatCsvDateTime(incident.editTimeStamp));
          // remove returns null when the incident has no value for a field, so variantToString is
          // then passed null for that column.
          fields.forEach(f -> values.add(variantToString(fieldMap.remove(f.getName()))));

          String fieldText = "";
          // With leftover fields x and y, the column reads "x=<x>+y=<y>", in HashMap iteration
          // order; with no leftovers it stays empty.
          if (!fieldMap.isEmpty()) {
            List<String> otherFields = new ArrayList<>();
            fieldMap.forEach((name, value) -> otherFields.add(name + '=' + variantToString(value)));
            fieldText = StringUtil.join(otherFields, "+");
          }
          values.add(fieldText);

          // Operator usernames from the incident's clips, de-duplicated and sorted, then joined
          // with "+"; an incident without clips gets an empty string.
          fieldText = incident.clips.stream().map(c -> c.operatorUsername).distinct().sorted().collect(Collectors.joining("+"));
          values.add(fieldText);

          writer.writeNext(values.toArray(new String[0]));
        }

        // Flushing once per batch pushes each batch's rows to the file before the next query runs.
        writer.flush();
        processed += incidents.size();
        session.progressChanged(null, "Processed " + processed + " incidents...");
        LOG.info("Processed %s incidents...", processed);

        /* Update filter for next batch */
        IncidentSummary last = incidents.getLast();
        // These become the starting point of the next query, so the following batch resumes after
        // this incident rather than re-reading it.
        filter.batchFetchLastId = last.id;
        filter.batchFetchLastValue = last.creationTimeStamp;
      }
    }
  }

  @Override
  public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
    // A fixed estimate that ignores the job and session.
    return 100000L;
  }

  /**
   * Header order must match the row order built in doReport: id, signature, created, last edited,
   * one column per custom field, other fields, and recorded by.
   */
  private void writeColumnHeaders(CSVWriter writer, List<CustomField> fields) {
    List<String> columnHeaders = new ArrayList<>();
    columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportIncidentsMetadataId));
    columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportSignature));
    columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportIncidentsMetadataIncidentCreated));
    columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportIncidentsMetadataLastEdited));
    fields.forEach(cf -> columnHeaders.add(resolveCustomFieldColumnName(cf)));
    columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportIncidentsMetadataOtherFields));
    columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportIncidentsMetadataRecordedBy));
    writer.writeNext(columnHeaders.toArray(new String[0]));
  }

}
