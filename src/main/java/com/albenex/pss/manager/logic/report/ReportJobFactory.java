package com.albenex.pss.manager.logic.report;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.CustomScheduleDatePair;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.TimePeriod;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.webserver.api.dto.CreateReportOptionsAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Range;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Joining point between Entity Beans, UI bundle + report name generator.
 *
 */
@Component
public class ReportJobFactory {

    private final ReportNameGenerator reportNameGenerator = new ReportNameGenerator();

    /**
     * Creates a simple report, i.e. a non-scheduled report.
     */
    public ReportJob createOneTimeDayBasedReport(final CreateReportOptionsAdto options,
                                                 final UiBundle.Accessor uiBundle) {

        // Null for report types without a precalculated data range.
        final Range<Instant> dataRange = calculateDataRangeOrNullForDayBasedReport(options.startDate, options.endDate, options.defaultReportTime, options.reportType);
        // A null or empty name falls back to a generated one.
        final String reportName = Optional.ofNullable(options.name).filter(n -> !n.isEmpty()).orElseGet(() ->
                createReportName(options.reportType, options.startDate, options.endDate, dataRange, uiBundle));
        return new ReportJob(
                // Name
                reportName,
                // Type
                options.reportType,
                // startDate - Start date included
                options.startDate,
                // endDate - End date included
                options.endDate,
                options.config, null, options.defaultReportTime, dataRange);
    }

    /**
     * Used to generate a Custom Scheduled report when the date pair's end date in the end date's year
     * is the day before the scheduled report's next period end.
     *
     * @return an Optional containing a new ReportJob if the end date matches
     * otherwise an empty Optional
     */
    public Optional<ReportJob> createCustomScheduledReport(final ScheduledReport scheduledReport,
                                                           final CustomScheduleDatePair datePair,
                                                           final UiBundle.Accessor uiBundle) {


        // Note: scheduledReport nextPeriodEnd may be today,
        // as such we need to subtract 1 day to get yesterday so that we have a minimum of one days report
        final LocalDate endDate = scheduledReport.getNextPeriodEnd().toLocalDate().minusDays(1);
        // The date pair's end date is taken in the year of the end date
        final LocalDate endDateThisYear = LocalDate.of(endDate.getYear(), datePair.getEndMonth(), datePair.getEndDay());
        // A scheduled end of 1 Apr gives an end date of 31 Mar; only a pair ending on 31 Mar
        // matches.
        if (endDateThisYear.equals(endDate)) {

            LocalDate startDate = LocalDate.of(DateUtil.getLocalDate().getYear(), datePair.getStartMonth(), datePair.getStartDay());
            // For example start 1 Dec and end 31 Mar gives 1 Dec of the previous year to 31 Mar.
            if (startDate.isAfter(endDate)) {
                // If the startDate occurs after the endDate then the report will start from the previous year.
                startDate = startDate.minusYears(1);
            }

            final Range<Instant> dataRange = calculateDataRangeOrNullForDayBasedReport(startDate, endDate, scheduledReport.getReportTime(), scheduledReport.getType());
            return Optional.of(createReportJob(scheduledReport, startDate, endDate, dataRange, uiBundle));
        }

        return Optional.empty();
    }

    public ReportJob createScheduledReport(final ScheduledReport scheduledReport,
                                           final UiBundle.Accessor uiBundle) {
        final TimePeriod reportPeriod = scheduledReport.getReportPeriod();
        // Start and end dates are always computed, even when no data range is.
        final Range<LocalDate> reportStartAndEndDate = calculateStartAndEndDate(scheduledReport, reportPeriod);
        final Range<Instant> preCalculatedReportDataRange;
        // Only report types with a precalculated data range get one
        if (!scheduledReport.getType().hasPrecalculatedDataRange()) {
            preCalculatedReportDataRange = null;
        } else {
            preCalculatedReportDataRange = calculateReportDataRange(scheduledReport, reportPeriod);
        }

        return createReportJob(scheduledReport, reportStartAndEndDate.getStart(), reportStartAndEndDate.getStop(), preCalculatedReportDataRange, uiBundle);
    }

    private static Range<LocalDate> calculateStartAndEndDate(final ScheduledReport scheduledReport, TimePeriod reportPeriod) {
        //nextPeriodEnd has time set to start of the day(00:00:00.00000000)
        //minusDays(1) so that we get the date range of [00:00:00 last day, 00:00:00 current day)
        LocalDate endDate = scheduledReport.getNextPeriodEnd().toLocalDate().minusDays(1);
        final LocalDate startDate;
        switch (reportPeriod.getPeriod()) {
            case MINUTE:
                // fall through - hour and minute report only have today's data
            case HOUR:
                final LocalDate now = DateUtil.getLocalDate();
                startDate = now;
                endDate = now;
                break;
            case DAY:
                // minusDays(>0) and +1
                // because for 1 day reports we want start == end.
                // with x> 1 reports we want end minus x.
                startDate = endDate.minusDays(reportPeriod.getQuantity()).plusDays(1);
                break;
            case WEEK:
                //minusWeeks(>0) and +1
                // because for 1 week reports we want start == end.
                // with x> 1 reports we want end minus (7 x).
                startDate = endDate.minusWeeks(reportPeriod.getQuantity()).plusDays(1);
                break;
            case MONTH:
                if (scheduledReport.isRunAtEndOfMonth()) {
                    //goback to the first day of the month and goback reportPeriod.getQuantity() - 1
                    // e.g run a report every 3 months, at 31st Dec, 31 March, 30 June, 30 Sept... so on.
                    // we want all the data from the beginning of the month (1 March - 30 June)
                    startDate = endDate.withDayOfMonth(1).minusMonths(reportPeriod.getQuantity() - 1);
                } else {
                    // Quantity 1 with end 14 Feb gives a start of 15 Jan.
                    startDate = endDate.minusMonths(reportPeriod.getQuantity()).plusDays(1);
                }
                break;
            default:
                // Any other period is rejected rather than given a default range.
                throw new InvalidReportPeriodException(reportPeriod.getPeriod());
        }

        return new Range<>(startDate, endDate);
    }

    private Range<Instant> calculateReportDataRange(final ScheduledReport scheduledReport, TimePeriod reportPeriod) {
        LocalDateTime rangeEnd;
        LocalDateTime rangeStart;
        switch (reportPeriod.getPeriod()) {
            case MINUTE:
                rangeEnd = scheduledReport.getNextPeriodEnd();
                // Minute and hour ranges end at nextPeriodEnd itself, not at a report time of day.
                rangeStart = rangeEnd.minusMinutes(reportPeriod.getQuantity());
                break;
            case HOUR:
                rangeEnd = scheduledReport.getNextPeriodEnd();
                rangeStart = rangeEnd.minusHours(reportPeriod.getQuantity());
                break;
            case DAY:
                rangeEnd = calculateNextReportEndDate(scheduledReport);
                rangeStart = rangeEnd.minusDays(reportPeriod.getQuantity());
                break;
            case WEEK:
                rangeEnd = calculateNextReportEndDate(scheduledReport);
                rangeStart = rangeEnd.minusWeeks(reportPeriod.getQuantity());
                break;
            case MONTH:
                rangeEnd = calculateNextReportEndDate(scheduledReport);
                if (scheduledReport.isRunAtEndOfMonth()) {
                    //goback to the first day of the month and goback reportPeriod.getQuantity() - 1
                    // e.g run a report every 3 months, at 31st Dec, 31 March, 30 June, 30 Sept... so on.
                    // we want all the data from the beginning of the month (1 March - 30 June)
                    rangeStart = rangeEnd.minusDays(1).withDayOfMonth(1).minusMonths(reportPeriod.getQuantity() - 1);
                } else {
                    rangeStart = rangeEnd.minusMonths(reportPeriod.getQuantity());
                }
                break;
            default:
                throw new InvalidReportPeriodException(reportPeriod.getPeriod());
        }

        // Remove 1 microsecond from end to ensure no overlap
        rangeEnd = rangeEnd.minus(1, ChronoUnit.MICROS);

        // convert using the system default zone
        final Instant start = rangeStart.atZone(ZoneId.systemDefault()).toInstant();
        final Instant end = rangeEnd.atZone(ZoneId.systemDefault()).toInstant();

        return new Range<>(start, end);
    }

    private Range<Instant> calculateDataRangeOrNullForDayBasedReport(LocalDate startDate, LocalDate endDate, final LocalTime dayStartsAt, ReportType reportType) {
        return reportType.hasPrecalculatedDataRange() ? calculateDataRangeForDayBasedReport(startDate, endDate, dayStartsAt) : null;
    }

    private Range<Instant> calculateDataRangeForDayBasedReport(LocalDate startDate, LocalDate endDate,
                                                               final LocalTime dayStartsAt) {

        final Instant dataRangeStart = startDate.atTime(dayStartsAt).atZone(ZoneId.systemDefault()).toInstant();
        // Ends one microsecond before the next day's start time, for example 2 to 3 Jan at 06:00
        // covers 2 Jan 06:00 up to 4 Jan 05:59:59.999999.
        final Instant dataRangeEnd = endDate.plusDays(1).atTime(dayStartsAt).minus(1, ChronoUnit.MICROS).atZone(ZoneId.systemDefault()).toInstant();

        return new Range<>(dataRangeStart, dataRangeEnd);
    }

    private LocalDateTime calculateNextReportEndDate(final ScheduledReport scheduledReport) {
        final LocalDate endDate = scheduledReport.getNextPeriodEnd().toLocalDate();
        // For hour or minute reports
        if (scheduledReport.getReportTime() == null) {
            // Without a report time the range runs to the last nanosecond of the end date; one
            // microsecond more is removed later.
            return endDate.atTime(23, 59, 59, 999999999);
        } else {
            // The -1 microsecond is done later in this class, at {@link #calculateReportDataRange}
            return endDate.atTime(scheduledReport.getReportTime());
        }
    }

    /**
     * @param reportDataRange can be null when the report type has no precalculated data range
     */
    private ReportJob createReportJob(final ScheduledReport scheduledReport, final LocalDate startDate, final LocalDate endDate, final Range<Instant> reportDataRange, final UiBundle.Accessor uiBundle) {
        final String reportName = createReportName(scheduledReport.getType(), startDate, endDate, reportDataRange, uiBundle);
        final LocalTime reportTime;
        if (scheduledReport.getType().hasPrecalculatedDataRange()) {
            // Hour reports with a precalculated range store no report time, since the range
            // already fixes the times.
            reportTime = scheduledReport.getReportPeriod().getPeriod() == TimePeriod.Period.HOUR ? null : scheduledReport.getReportTime();
        } else {
            reportTime = scheduledReport.getReportTime();
        }
        return new ReportJob(
                // Pass this name directly in.
                reportName,
                scheduledReport.getType(),
                startDate,
                endDate,
                scheduledReport.getConfig(),
                scheduledReport.getAutoCopyFilePath(),
                // If hour report with a precalculated data range, time is null
                reportTime,
                reportDataRange
        );
    }

    private String createReportName(ReportType reportType, LocalDate startDate, LocalDate endDate,
                                    final Range<Instant> reportDataRange, UiBundle.Accessor uiBundle) {
        return reportNameGenerator.create(reportType, startDate, endDate, reportDataRange, uiBundle);
    }

}
