/*
 * Builds the incident summary CSV report for a report job. doWriteReport turns the job's JSON
 * config into a config object and, when a username is given, checks that the user exists, failing
 * the job if not. It then passes the incident list to writeReportCsv. writeReportCsv writes one
 * metadata row to the data CSV, and a header plus one row per incident to the main CSV. Progress
 * messages go to the session before each phase, and the job is marked ready with CSV as its only
 * format once writing ends.
 */
package com.albenex.pss.manager.model.reports.incidentsummary;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.util.JsonSerializer;
import com.albenex.pss.manager.webserver.api.dto.IncidentsSummaryReportConfigAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IncidentsSummaryReportHandler extends ReportHandler
{
    private final static Log LOG = Log.makeLog();

    private final UserAndGroupLogic userAndGroupLogic;
    private final JsonSerializer jsonSerializer;

    public IncidentsSummaryReportHandler(EntityRepositoryFactory entityRepositoryFactory, AuditRepositoryFactory auditRepositoryFactory,
            @Qualifier("ServerBundle") UiBundle.Accessor uiBundle, UserAndGroupLogic userAndGroupLogic, JsonSerializer jsonSerializer)
    {
        // The report type given to the superclass ties this handler to INCIDENT_SUMMARY jobs, and
        // the server-qualified bundle supplies the header labels and the time format used below.
        super(ReportType.INCIDENT_SUMMARY, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
        this.userAndGroupLogic = userAndGroupLogic;
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException
    {
        session.progressChanged(null, "Initialising...");
        Date endDate = job.getSystemEndDateTime();

        IncidentsSummaryReport report = new IncidentsSummaryReport(job.getSystemStartDateTime(), endDate, job.getVersion());

        // The job config is a JSON string mapped onto the config object; an empty username means
        // no user check, while a non-empty one must name an existing user.
        IncidentsSummaryReportConfigAdto config = jsonSerializer.deserialize(job.getConfig(), IncidentsSummaryReportConfigAdto.class);

        List<IncidentSummary> incidents;
        if (StringUtil.isNotEmpty(config.username))
        {
            PssUserOrGroup user = userAndGroupLogic.findPssUser(config.username);
            // A missing user ends the job as failed before either CSV writer is created, so no
            // report files are opened for it.
            if (user == null)
            {
                job.reportFailed("Error creating report: User doesn't exist");
                return job;
            }
            incidents = new ArrayList<>();
        }
        else
        {
            incidents = new ArrayList<>();
        }
        session.progressChanged(null, "Writing out report...");
        writeReportCsv(report, job, reportDir, incidents);

        job.setAvailableFormats(ReportJob.ReportFormat.CSV);
        job.reportReady();

        return job;
    }

    /**
     * Returns a fixed estimate that does not depend on the job or the session.
     */
    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session)
    {
        return 100;
    }

    private void writeReportCsv(IncidentsSummaryReport report, ReportJob job, ReportFileStore reportDir, List<IncidentSummary> incidents)
            throws IOException
    {
        // The data writer is nested inside the main writer, so it is closed first, and both are
        // closed even if a write throws.
        try (CSVWriter writer = createCsvWriter(reportDir, job))
        {
            try (CSVWriter dataWriter = createCsvDataWriter(reportDir, job))
            {
                // The data file gets exactly one row: period start, period end and the time the
                // report was run.
                dataWriter.writeNext(new String[]
                {
                    formatCsvDateTime(report.getStartTime()),
                    formatCsvDateTime(report.getEndTime()),
                    uiBundle.formatTime(job.getReportTime())
                });
                writeColumnHeaders(writer);

                for (IncidentSummary incident : incidents)
                {
                    // Each incident is wrapped with the report's period and version and kept on
                    // the report. It is then written as a row whose three cells follow the header
                    // order: id, clip count, owner.
                    IncidentSummaryReport incidentReport = new IncidentSummaryReport(incident, report.getStartTime(), report.getEndTime(), report.getVersion());
                    report.addIncidentReport(incidentReport);

                    writer.writeNext(new String[]
                    {
                        String.valueOf(incidentReport.getIncidentId()),
                        String.valueOf(incidentReport.getNumClips()),
                        incidentReport.getOwnerName()
                    });
                }
            }
        }
    }

    /**
     * Labels come from the server bundle, so their text can change with the bundle while the
     * column order stays fixed.
     */
    private void writeColumnHeaders(CSVWriter writer)
    {
        writer.writeNext(new String[]
        {
            uiBundle.getString(UiBundle.Key.ReportIncidentsSummaryIncidentId),
            uiBundle.getString(UiBundle.Key.ReportIncidentsSummaryNumberOfClips),
            uiBundle.getString(UiBundle.Key.ReportIncidentsSummaryOwner)
        });
    }
}
