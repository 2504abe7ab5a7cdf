/*
 * Produces the audit-entries report as CSV. writeReport turns the job's JSON config into an
 * AuditEntryReportConfigAdto and hands it to doReport, which asks the AuditEntriesReportProvider
 * for a filter and writes a summary of that filter to one CSV writer. On the other writer it then
 * writes either error rows, or a header row followed by one row per matching audit entry, streamed
 * from a read-only repository in ascending time order. After doReport returns, the job is marked
 * as offering CSV and as ready, and this happens on the error path too.
 */
package com.albenex.pss.manager.model.reports.auditentries;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditEntryRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.util.JsonSerializer;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AuditEntriesReportHandler extends ReportHandler {
    private static final Log LOG = Log.makeLog();

    private final AuditEntriesReportProvider auditEntriesReportProvider;
    private final JsonSerializer jsonSerializer;

    public AuditEntriesReportHandler(EntityRepositoryFactory entityRepositoryFactory,
                                     @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
                                     AuditEntriesReportProvider auditEntriesReportProvider,
                                     JsonSerializer jsonSerializer) {
        // Registers this handler for ReportType.AUDIT_ENTRIES; the base class holds the repository
        // factory and the UI bundle used for the labels below.
        super(ReportType.AUDIT_ENTRIES, entityRepositoryFactory, uiBundle);
        this.auditEntriesReportProvider = auditEntriesReportProvider;
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public ReportJob writeReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
        session.progressChanged(null, "Initialising...");

        AuditEntryReportConfigAdto config =
                jsonSerializer.deserialize(job.getConfig(), AuditEntryReportConfigAdto.class);

        session.progressChanged(null, "Writing out report...");
        long start = System.currentTimeMillis();
        doReport(job, config, reportDir, session);
        // Integer division by 1000 truncates, so a run of 1999 ms is logged as 1s.
        LOG.info("AuditEntries report completed in %ss", (System.currentTimeMillis() - start) / 1000L);

        // Also reached when doReport stopped early on config errors, so such a job still becomes
        // ready, with its CSV holding the Error rows.
        job.setAvailableFormats(ReportJob.ReportFormat.CSV);
        job.reportReady();
        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
        // A fixed estimate of 1000 bytes, independent of the job's date range or entry count.
        return 1000L;
    }

    private void doReport(ReportJob job,
                          AuditEntryReportConfigAdto config,
                          ReportFileStore reportDir, ReportSession session) throws IOException
    {
        // The three resources close in reverse order: the main writer first, then the details
        // writer, then the repository. This also holds on the early return after config errors.
        try (var auditEntryRepo = entityRepositoryFactory.createReadOnly(AuditEntryRepository.class)) {

            try (CSVWriter dataWriter = createCsvDataWriter(reportDir, job)) {
                try (CSVWriter writer = createCsvWriter(reportDir, job)) {

                    // The filter resolves config references such as device names, export job and
                    // incident; getConfigErrors then finds the requested references that did not
                    // resolve.
                    AuditEntryFilter filter = auditEntriesReportProvider.getFilterBuilder(config, job).build();
                    List<String> configErrors = getConfigErrors(config, filter);
                    String videoDigest = filter.digest != null ? filter.digest.toString() : null;
                    // The details block is written before the error check, so the summary appears
                    // even when the report stops early.
                    writeDetails(dataWriter, uiBundle, filter, config, videoDigest);
                    // Each unresolved reference gives one two-cell row, such as Error / No
                    // incident with id 17; the column headers and entries are then skipped.
                    if (!configErrors.isEmpty()) {
                        for (String error : configErrors) {
                            writer.writeNext(new String[] { "Error", error });
                        }
                        writer.flush();
                        return;
                    }

                    writeColumnHeaders( writer );

                    // An AtomicInteger serves as a mutable counter that the callback lambda can
                    // update, since a plain local variable would have to be effectively final.
                    AtomicInteger processed = new AtomicInteger(0) ;

                    // Entries arrive one at a time in the callback in ascending timestamp order,
                    // so each row is written as its entry arrives rather than after the pass.
                    auditEntryRepo.process(filter, AuditEntryDao.AuditOrder.TIME_ASC, null, true, entry -> {
                        processed.incrementAndGet();
                        // Flushes the main writer every 1000 entries (after the 1000th, the 2000th
                        // and so on) to push rows out during long runs. A failure is rethrown as
                        // an unchecked Error, which escapes the callback and ends the report.
                        if (processed.get() % 1000 == 0) {
                            try {
                                writer.flush();
                            } catch (IOException iox) {
                                throw new Error("Error saving report to file", iox);
                            }
                        }
                        // Cell order must match the ten columns of writeColumnHeaders. A missing
                        // location or affected device leaves a null cell, and the event type and
                        // text use the filter's locale.
                        String[] row = new String[] {
                            formatCsvDateTime(entry.getTimestamp()),
                            entry.getEventTypeNameForLocale(filter.localeCode),
                            entry.getUser().getFullUsername(false),
                            entry.getClient(),
                            entry.getServer(),
                            entry.getLocation() == null ? null : entry.getLocation().toString(),
                            entry.getAffectedDevice() == null ? null : entry.getAffectedDevice().getDisplayId(),
                            entry.getAffectedVideoFileUrn(),
                            entry.getTextForLocale(filter.localeCode),
                            entry.getDetailsReport(),
                        };
                        writer.writeNext(row);
                    });
                    auditEntryRepo.evictAll();
                    // With zero matching entries, no final flush or progress message happens here,
                    // and closing the writers at the end of the try blocks ends the output. After
                    // 2500 entries the message reads "Processed 2500 entries...".
                    if (processed.get() > 0) {
                        dataWriter.flush();
                        writer.flush();
                        session.progressChanged(null, "Processed " + processed + " entries...");
                    }
                }
            }
        }
    }

    /**
     * Header labels come from the UI bundle, in the same ten-column order as the data rows built
     * in doReport.
     */
    private void writeColumnHeaders(CSVWriter writer) {

        String[] values = new String[] {
            uiBundle.getString(UiBundle.Key.ReportTimestamp),
            uiBundle.getString(UiBundle.Key.ReportType),
            uiBundle.getString(UiBundle.Key.ReportUser),
            uiBundle.getString(UiBundle.Key.ReportAuditEntryClient),
            uiBundle.getString(UiBundle.Key.ReportAuditEntryServer),
            uiBundle.getString(UiBundle.Key.ReportLocation),
            uiBundle.getString(UiBundle.Key.ReportAuditEntryAffectedDevice),
            uiBundle.getString(UiBundle.Key.ReportAuditAffectedVideo),
            uiBundle.getString(UiBundle.Key.ReportAuditAffectedText),
            uiBundle.getString(UiBundle.Key.ReportAuditAffectedDetails),
         };

        writer.writeNext(values);
    }

    /**
     * Flags a reference only when the config asked for it but the built filter left the matching
     * field null. For example, exportJobId 42 with no importExportJobSignature yields "No export
     * job with id 42". Device names are reported as one message that holds the whole collection.
     */
    private List<String> getConfigErrors(AuditEntryReportConfigAdto config, AuditEntryFilter filter) {
        List<String> configErrors = new ArrayList<>();
        if (!CollectionUtil.isEmpty(config.deviceNames) && filter.devices == null) {
            configErrors.add("No device with id " + config.deviceNames);
        }
        if (config.exportJobId != null && filter.importExportJobSignature == null) {
            configErrors.add("No export job with id " + config.exportJobId);
        }
        if (config.incidentId != null && filter.incidentReference == null) {
            configErrors.add("No incident with id " + config.incidentId);
        }
        return configErrors;
    }

    private void writeDetails(CSVWriter dataWriter,
                              UiBundle.Accessor uiBundle,
                              AuditEntryFilter filter,
                              AuditEntryReportConfigAdto config,
                              String videoDigest)
    {
        LocalDate startDate = config.startDate;
        LocalDate endDate = config.endDate;

        // Inclusive day count: one is added to DateUtil.daysUntil, so a result of 6 becomes 7
        // days. If either date is missing, the count is null and its cell is blank.
        Integer nDays = startDate != null && endDate != null
                ? DateUtil.daysUntil(startDate, endDate) + 1
                : null;

        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportAuditEntryTitle),
        });
        dataWriter.writeNext(new String[] {
                uiBundle.getString(UiBundle.Key.ReportStartDate) + ":",
                startDate != null ? formatCsvDate(startDate) : uiBundle.getString(UiBundle.Key.ReportNoStartDate),
        });
        dataWriter.writeNext(new String[] {
                uiBundle.getString(UiBundle.Key.ReportEndDate) + ":",
                endDate != null ? formatCsvDate(endDate) : uiBundle.getString(UiBundle.Key.ReportNoEndDate),
                nDays == null ? "" : "(" + nDays + " " + uiBundle.getString(UiBundle.Key.ReportDays) + ")",
        });

        // Fallback shown when the devices did not resolve: the requested names joined with
        // slashes, or the Any label when none were requested.
        String deviceNames = config.deviceNames != null ? StringUtil.join(config.deviceNames, "/")
                : uiBundle.getString(UiBundle.Key.ReportAny);

        // Resolved devices take precedence and are shown by display id, e.g. CAM1/CAM2; otherwise
        // the fallback above is used.
        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportAuditEntryAffectedDevice) + ":",
            filter.devices != null ? StringUtil.join(filter.devices.stream().map(Device::getDisplayId).toList(), "/" ) : deviceNames
        });

        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportAuditEntryEventTypes) + ":",
            filter.includeEventTypes != null ? StringUtil.join(filter.includeEventTypes, "/" )
                                             : uiBundle.getString(UiBundle.Key.ReportAny)
        });

        String userNames = config.usernames != null ? StringUtil.join(config.usernames, "/")
                : uiBundle.getString(UiBundle.Key.ReportAny);

        // Users follow the same precedence: resolved full usernames first, then the requested
        // names, then Any.
        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportUsername) + ":",
            filter.users != null ? StringUtil.join(filter.users.stream().map(AuditFilterUser::getFullUsername).toList(), "/" )
                                 : userNames
        });

        // Each free-text filter falls back to the Any label through StringUtil.defaultIfEmpty when
        // its value is empty.
        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportAuditEntryVideoUrn) + ":",
            StringUtil.defaultIfEmpty(filter.videoFileUrn, uiBundle.getString(UiBundle.Key.ReportAny))
        });

        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportSignature) + ":",
            StringUtil.defaultIfEmpty(filter.signature, uiBundle.getString(UiBundle.Key.ReportAny))
        });

        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportAuditEntryMessage) + ":",
            StringUtil.defaultIfEmpty(filter.likeText, uiBundle.getString(UiBundle.Key.ReportAny))
        });

        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportAuditEntryClient) + ":",
            StringUtil.defaultIfEmpty(filter.clientLikeText, uiBundle.getString(UiBundle.Key.ReportAny)),
        });

        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportAuditEntryServer) + ":",
            StringUtil.defaultIfEmpty( filter.serverLikeText, uiBundle.getString(UiBundle.Key.ReportAny)),
        });

        // Incident row: the resolved incident signature first, otherwise the requested id as
        // "Incident <id>", otherwise Any.
        String incidentId = config.incidentId != null ? "Incident " + config.incidentId
                : uiBundle.getString(UiBundle.Key.ReportAny);
        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportAuditEntryIncident) + ":",
            filter.incidentReference != null ? filter.incidentReference.signature
                                             : incidentId
        });

        // Uses the digest string computed in doReport, so a null filter.digest shows as Any.
        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportAuditEntryFileHash) + ":",
            videoDigest != null ? videoDigest
                    : uiBundle.getString(UiBundle.Key.ReportAny),
        });

        dataWriter.writeNext(new String[] {
            uiBundle.getString(UiBundle.Key.ReportLocation) + ":",
            filter.location != null ? filter.location
                    : uiBundle.getString(UiBundle.Key.ReportAny),
        });

        // Ends the details block with an empty row.
        dataWriter.writeNext(new String[] {""});

    }

}
