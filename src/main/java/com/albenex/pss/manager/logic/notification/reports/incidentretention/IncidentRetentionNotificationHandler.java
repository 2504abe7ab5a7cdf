/*
 * Turns a finished incident retention report into one rendered notification per incident owner.
 * readItemsByOwner reads the report's CSV file and groups its rows by the owner column.
 * getDataForNotifications then looks each owner up as a user in a read-only database context. For
 * each owner it finds, it renders the template with that owner's rows. Callers check
 * isReportForNotifications before asking for the data.
 */
package com.albenex.pss.manager.logic.notification.reports.incidentretention;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationHandler;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationTemplateFields;
import com.albenex.pss.manager.logic.report.ReportHelper;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVReader;

import freemarker.template.Template;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells each owner of incidents in a finished incident retention report which of their incidents
 * are due for deletion: the report's CSV rows (scheduled deletion time, label, owner, id) are
 * grouped by owner and rendered with the template for each owner that is a known user.
 */
public class IncidentRetentionNotificationHandler implements ReportNotificationHandler {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final ReportJob reportJob;
    private final Template template;

    public IncidentRetentionNotificationHandler(Logic logic, ReportJob reportJob, Template template) {
        this.logic = logic;
        this.reportJob = reportJob;
        this.template = template;
    }

    @Override
    public boolean isReportForNotifications() {
        // Only a report of the incident retention type whose status is READY qualifies; any other
        // type or status gets no notifications.
        return reportJob.getType() == ReportType.INCIDENT_RETENTION && reportJob.getStatus() == ReportJob.ReportStatus.READY;
    }

    @Override
    public Map<PssUserOrGroup, ReportNotificationTemplateFields> getDataForNotifications() {
        Map<PssUserOrGroup, ReportNotificationTemplateFields> result = new HashMap<>();
        // The whole CSV is read and grouped before the read-only context is opened for the user
        // lookups.
        Map<String, List<Map<String, String>>> itemsByOwner = readItemsByOwner();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            for (Map.Entry<String, List<Map<String, String>>> entry : itemsByOwner.entrySet()) {
                PssUserOrGroup owner = ctxt.db.pssUsers.findUserByName(entry.getKey(), false);
                // Owners named in the report that match no user are logged and skipped, so they
                // get no entry in the result.
                if (owner == null) {
                    LOG.info("Incident retention notification: no user %s", entry.getKey());
                    continue;
                }
                Map<String, Object> data = new HashMap<>();
                // The template sees "username" and "incidents"; each incident is a map with
                // scheduledDeletionTime, label and id.
                data.put("username", entry.getKey());
                data.put("incidents", entry.getValue());
                // A render failure is logged for that owner only, and the loop goes on, so the
                // other owners still get their notifications.
                try {
                    result.put(owner, new ReportNotificationTemplateFields(ReportType.INCIDENT_RETENTION,
                            TemplateUtil.renderTemplate(data, template)));
                } catch (Exception e) {
                    LOG.error(e, "Failed to render incident retention notification for %s", entry.getKey());
                }
            }
        }
        return result;
    }

    /** The report's rows after the header, by owner username in report order. */
    private Map<String, List<Map<String, String>>> readItemsByOwner() {
        // LinkedHashMap keeps owners in the order they first appear. For example, rows
        // (t1,A,bob,7), (t2,B,amy,9) and (t3,C,bob,8) give bob with ids 7 and 8, then amy with id
        // 9.
        Map<String, List<Map<String, String>>> itemsByOwner = new LinkedHashMap<>();
        ReportHelper reportHelper = logic.dependencyResolver().getInstanceOf(ReportHelper.class);
        try {
            try (LockedFileStoreFile file = reportHelper.getFileFromReportJob(reportJob, reportJob.getFileBaseName() + ".csv", null);
                    InputStream in = file.read();
                    CSVReader reader = new CSVReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // The first row holds the column headers and is discarded.
                String[] row = reader.readNext(); // column headers
                while ((row = reader.readNext()) != null) {
                    // Rows with fewer than four columns, or with an empty owner in column 2, are
                    // dropped because they cannot be addressed to anyone.
                    if (row.length < 4 || StringUtil.isEmpty(row[2])) {
                        continue;
                    }
                    Map<String, String> item = new HashMap<>();
                    item.put("scheduledDeletionTime", row[0]);
                    item.put("label", row[1]);
                    item.put("id", row[3]);
                    itemsByOwner.computeIfAbsent(row[2], k -> new ArrayList<>()).add(item);
                }
            }
        } catch (Exception e) {
            LOG.error(e, "Failed to read incident retention report %s", reportJob.getFileBaseName());
        }
        return itemsByOwner;
    }
}
