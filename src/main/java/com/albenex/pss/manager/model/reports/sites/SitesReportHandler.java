/*
 * Builds a report of site connection activity. For each site account it loads the connection
 * history over the job's range, sums the bytes and counts the entries into a SitesReport. It then
 * writes the report as JSON, as a CSV with a metadata CSV, and as HTML through a FreeMarker
 * template. Only HTML is set as the available format, although the JSON and CSV files are also
 * written. Deleted sites that have no history in the range are left out.
 */
package com.albenex.pss.manager.model.reports.sites;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.LegacyReportHelper;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.Crumb;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteConnectionHistory;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

import freemarker.template.Template;
import org.apache.commons.text.StringEscapeUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SitesReportHandler extends ReportHandler {

    private static final Log LOG = Log.makeLog();
    private final VdsLogic vdsLogic;
    private final LegacyReportHelper legacyReportHelper;

    public SitesReportHandler(EntityRepositoryFactory entityRepositoryFactory,
            AuditRepositoryFactory auditRepositoryFactory,
            @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
            VdsLogic vdsLogic,
            LegacyReportHelper legacyReportHelper) {
        super(ReportType.SITES, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
        this.vdsLogic = vdsLogic;
        this.legacyReportHelper = legacyReportHelper;
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException, Transport.TransportException {
        session.progressChanged(null, "Initialising...");
        Date startDate = job.getSystemStartDateTime();
        Date endDate = job.getSystemEndDateTime();
        // Either end of the range may be null. In that case the instants stay null and the total
        // hours fall back to 0.
        Instant startDateTime = startDate != null ? startDate.toInstant() : null;
        Instant endDateTime = endDate != null ? endDate.toInstant() : null;
        int totalHours = startDateTime != null && endDateTime != null ? getTotalHours(startDateTime, endDateTime) : 0;
        SitesReport report = new SitesReport(startDate, endDate, totalHours, job.getVersion().longValue());
        List<VdsSiteAccount> sites = legacyReportHelper.getVdsSiteAccounts(true);
        for(VdsSiteAccount site : sites) {
            checkCancelled();
            List<VdsSiteConnectionHistory> entries = vdsLogic.getSiteManager().getVdsSiteConnectionHistory(site, job.getSystemStartDateTime(), endDate);
            // Bytes are summed before the skip check below, so the stream runs even for sites that
            // are then dropped.
            long bytes = entries.stream().mapToLong(VdsSiteConnectionHistory::getBytes).sum();
            // A deleted site is dropped only if it has no entries. A site that is not deleted is
            // always kept, even with zero connections.
            if(site.isDeleted() && entries.isEmpty()) {
                continue;
            }
            // The number of history entries is passed as the site's connection count.
            report.addSiteReport(new SiteReport(site, job.getSystemStartDateTime(), endDate, entries.size(), bytes, job.getVersion().longValue()));
        }
        checkCancelled();
        session.progressChanged(null, "Writing out report...");
        // The JSON and CSV files are written from the same SitesReport before the HTML is
        // rendered.
        writeReportJson(report, reportDir);
        writeReportCsv(report, reportDir);
        checkCancelled();
        session.progressChanged(null, "Creating HTML report...");
        createHtmlReport(report, reportDir, job);
        job.setAvailableFormats(ReportJob.ReportFormat.HTML);
        job.reportReady();
        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
        // The estimate is a base of 6900 bytes plus 400 per site. For example, 10 sites give 6900
        // + 4000 = 10900.
        return 6900 + (legacyReportHelper.getVdsSiteAccounts(true).size() * 400L);
    }

    /**
     * Counts whole hours from start to end, subtracts the hours still in the future and adds one.
     * For example, a day running 00:00 to 23:59 with now at 12:30 gives 23 - 11 + 1 = 13, because
     * HOURS.between truncates. toIntExact throws ArithmeticException if the result overflows an
     * int.
     */
    private int getTotalHours(Instant startDate, Instant endDate) {
        Instant now = Instant.now();
        long futureHours = endDate.isAfter(now) ? ChronoUnit.HOURS.between(now, endDate) : 0;
        long totalHours = ChronoUnit.HOURS.between(startDate, endDate) - futureHours;
        return Math.toIntExact(totalHours + 1);
    }

    private void createHtmlReport(SitesReport report, ReportFileStore reportDir, ReportJob job) throws IOException {
        // The HTML output goes to html/report.html, with a single breadcrumb pointing at that
        // page.
        ReportFileStore subFolder = reportDir.createSubdir("html");
        List<Crumb> crumbs = new ArrayList<>();
        crumbs.add(new Crumb("report.html", "Sites report"));
        Template template = getTemplate(this.getClass(), "sitesReport");
        Map<String,Object> map = new HashMap<>();
        map.put("SITES_REPORT", report);
        map.put("UTIL", FM_HELPER);
        // TODAY is the time the HTML is generated, not any time from the job.
        map.put("TODAY", new Date());
        map.put("JOB", job);
        map.put("CRUMBS", crumbs);
        renderTemplate(template, map, subFolder.getUtf8Writer("report.html"));
    }

    private void writeReportCsv(SitesReport report, ReportFileStore reportDir) throws IOException {
        int totalHours = report.getTotalHours();
        try(BufferedWriter writer = new BufferedWriter(reportDir.getUtf8Writer("report.csv"));
            BufferedWriter dataWriter = new BufferedWriter(reportDir.getUtf8Writer("report-metadata.csv"))) {

            // The metadata file holds a single line: formatted start, formatted end, and the total
            // such as "13 hours".
            dataWriter.write(formatCsvDateTime(report.getStartTime()) + "," + formatCsvDateTime(report.getEndTime()) + "," + totalHours + " hours\n");
            writer.write("Site Name, Online, Offline, Bytes\n");

            for(SiteReport site : report.getSiteReports()) {
                writer.write(StringEscapeUtils.escapeCsv(site.getSiteName()) + ",");
                writer.write(site.getHours() + ",");
                // Offline hours are derived, not stored: with a total of 24 hours and 20 online
                // hours, the row shows 4 offline.
                writer.write((totalHours - site.getHours()) + ",");
                writer.write(site.getBytes() + "\n");
            }
        }
    }

}
