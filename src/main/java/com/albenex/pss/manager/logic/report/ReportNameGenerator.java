/*
 * Builds a report's display name from its type and period. Types without a date range get the type
 * followed by today's date. Other types use the "type - start to end" pattern.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Range;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class ReportNameGenerator {

    private static final String NAME_FORMAT = "%s - %s to %s";

    public String create(final ReportType reportType, final LocalDate startDate, final LocalDate endDate, final Range<Instant> reportDataRange, final UiBundle.Accessor uiBundle) {
        final String reportName;
        if (!reportType.hasDateRange) {
            reportName = reportType + " - " + uiBundle.formatDate(DateUtil.getLocalDate());
        } else {
            final String formattedStart, formattedEnd;
            // A data range, when given, takes precedence and is shown as short date-times of its
            // instants; otherwise the plain start and end dates are shown.
            if (reportDataRange != null) {
                formattedStart = uiBundle.formatShortDateTime(Date.from(reportDataRange.getStart()));
                formattedEnd = uiBundle.formatShortDateTime(Date.from(reportDataRange.getStop()));
            } else {
                formattedStart = uiBundle.formatShortDate(startDate);
                formattedEnd = uiBundle.formatShortDate(endDate);
            }
            reportName = String.format(NAME_FORMAT, reportType, formattedStart, formattedEnd);
        }
        return reportName;
    }

    /**
     * Passes a null data range, so the name always uses the job's own start and end dates.
     */
    public String ignoringDataRange(final ReportJob reportJob, final UiBundle.Accessor uiBundle) {
        return create(reportJob.getType(), reportJob.getStartDate(), reportJob.getEndDate(), null, uiBundle);
    }
}
