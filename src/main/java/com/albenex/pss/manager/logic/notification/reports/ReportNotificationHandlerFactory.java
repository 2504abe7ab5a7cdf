/*
 * Builds the notification handler for a report job, picking the handler class by the job's report
 * type and giving it a FreeMarker template loaded from the classpath. One static Configuration is
 * set up when the class loads and shared by every template lookup: it resolves names from the
 * classpath root, uses square-bracket tag syntax and escapes URLs as UTF-8. get switches on the
 * job type and, for incident retention, pairs the job with its template; any other type yields
 * null. Template read failures are wrapped in ReportNotificationException.
 */
package com.albenex.pss.manager.logic.notification.reports;

import com.albenex.pss.manager.logic.notification.reports.incidentretention.IncidentRetentionNotificationHandler;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.rug.freemarker.FmLayout;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;

public class ReportNotificationHandlerFactory {

    private static Configuration config;

    static {
        config = new Configuration(FmLayout.FREEMARKER_VERSION);
        // With "/" as the base, template names are full classpath paths, which is why the name
        // below is built from this class's package path.
        config.setClassForTemplateLoading(ReportNotificationHandlerFactory.class, "/");
        config.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX);
        config.setURLEscapingCharset("UTF-8");
    }

    public ReportNotificationHandler get(Logic logic, ReportJob reportJob) throws ReportNotificationException {
        ReportNotificationHandler result = null;

        switch (reportJob.getType()) {
            case INCIDENT_RETENTION: {
                result = new IncidentRetentionNotificationHandler(
                    logic,
                    reportJob,
                    getTemplateForReportType(ReportType.INCIDENT_RETENTION)
                );
                break;
            }
        }

        return result;
    }

    private static Template getTemplateForReportType(ReportType reportType) throws ReportNotificationException {
        try {
            switch (reportType) {
                case INCIDENT_RETENTION: {
                    // The package name becomes a slash path, giving
                    // com/albenex/pss/manager/logic/notification/reports/incidentretention/incidentRetentionReport.ftl.
                    return TemplateUtil.createTemplate(config, ReportNotificationHandlerFactory.class.getPackageName().replace('.', '/') + "/incidentretention/incidentRetentionReport.ftl");
                }
            }

            // Reached for report types that have no template case; the caller receives null rather
            // than an exception.
            return null;

        } catch (IOException e) {
            throw new ReportNotificationException("Failure while fetching template for notification rendering", e);
        }

    }

}
