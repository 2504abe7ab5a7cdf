package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A scheduled report is a report that is set to be run at a particular frequency, and which create report files which
 * are then available to download.
 * 
 * Each scheduled report may have a configuration associated with it (a String). The content of this depends on the {@link ReportType}.
 */
@Entity
public class ScheduledReport extends SerializableHibernateEntity {
	private static final long serialVersionUID = -8141011864248451454L;
	
	private boolean enabled;
	private String name;
	private ReportType type;
	private String config;
  private Date creationTime;
	private Date deletionTime;
	private TimePeriod frequency;
	private TimePeriod reportPeriod;
	private LocalDateTime nextPeriodEnd;

	private Integer freqDayOfWeek; // Can be null
	private Integer freqDayOfMonth; // Can be null; if > 28, run on the *last* day of the month

	private String autoCopyFilePath;

	private LocalTime reportTime;
	private CustomReportSchedule customReportSchedule;

	private int maxOldReports;

	public ScheduledReport() {
		// Required by Hibernate
	}
	
	private ScheduledReport(ScheduledReportAdto adto, CustomReportSchedule customReportSchedule) {
		this.name = adto.name;
		this.type = adto.type;
		this.config = adto.config;
		this.frequency = adto.frequency;
		this.reportPeriod = adto.reportPeriod;
		this.creationTime = new Date();
		this.enabled = true;
		this.freqDayOfWeek = adto.freqDayOfWeek;
		this.freqDayOfMonth = adto.freqDayOfMonth;
		this.reportTime = adto.reportTime;
		this.maxOldReports = adto.maxOldReports;

		// The path is kept only when auto-copy is enabled; otherwise it is stored as null even if
		// the adto carries one.
		if (adto.autoCopyEnabled) {
			this.autoCopyFilePath = adto.autoCopyFilePath;
		} else {
			this.autoCopyFilePath = null;
		}
		this.customReportSchedule = customReportSchedule;
	}
	
	public static ScheduledReport create(ScheduledReportAdto adto, CustomReportSchedule customReportSchedule) {
		ScheduledReport scheduledReport = new ScheduledReport(adto, customReportSchedule);
		// nextPeriodEnd is not null, so it must be computed before the new report is saved.
		scheduledReport.evaluateNextRunTime();
		return scheduledReport;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@NotNull
	public ReportType getType() {
		return type;
	}

	public void setType(ReportType type) {
		this.type = type;
	}

	@NotNull
	public Date getCreationTime() {
	  return creationTime;
	}
	
	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}
	
	public Date getDeletionTime() {
    return deletionTime;
	}

	public void setDeletionTime(Date deletionTime) {
		this.deletionTime = deletionTime;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getMaxOldReports() {
		return maxOldReports;
	}

	public void setMaxOldReports(int max) {
		maxOldReports = max;
	}

	public Integer getFreqDayOfWeek() {
		return freqDayOfWeek;
	}

	public void setFreqDayOfWeek(Integer freqDayOfWeek) {
		this.freqDayOfWeek = freqDayOfWeek;
	}

	public Integer getFreqDayOfMonth() {
		return freqDayOfMonth;
	}

	public void setFreqDayOfMonth(Integer freqDayOfMonth) {
		this.freqDayOfMonth = freqDayOfMonth;
	}

	/**
	 * Monthly runs can be flagged to run on the *last* day of the month (rather than day X).
	 * freqDayOfMonth > 28 indicates run on last day of month.
	 */
	@Transient
	public boolean isRunAtEndOfMonth() {
		// Any value from 29 to 31 means the last day of each month, so every month, including
		// February, gets a run.
		return (freqDayOfMonth != null && freqDayOfMonth > 28);
	}

	/**
	 * The frequency that the report runs at, eg Every 1 Day, or Every 2 Weeks.
	 * Note that this is separate to the {@link ScheduledReport#reportPeriod}, which is the length of the period summarised in the report.
	 */
	@Embedded
	@NotNull
	@AttributeOverrides({
			@AttributeOverride( name = "period", column = @Column( name = "frequency_period", nullable = false ) ),
			@AttributeOverride( name = "quantity", column = @Column( name = "frequency_quantity", nullable = false ) )
	})
	public TimePeriod getFrequency() {
		return frequency;
	}

	public void setFrequency(TimePeriod frequency) {
		this.frequency = frequency;
	}

	/**
	 * The period covered by each report, eg Last 5 Weeks.
	 * Note that this is separate to the {@link ScheduledReport#frequency}, which is the frequency that the reports are run.
	 */
	@Embedded
	@NotNull
	@AttributeOverrides({
			@AttributeOverride( name = "period", column = @Column( name = "report_period_period", nullable = false ) ),
			@AttributeOverride( name = "quantity", column = @Column( name = "report_period_quantity", nullable = false ) )
	})
	public TimePeriod getReportPeriod() {
		return reportPeriod;
	}

	public void setReportPeriod(TimePeriod reportPeriod) {
		this.reportPeriod = reportPeriod;
	}

	// The end of the next period to be reported on.
	// The datetime is needed for correct calculation of the next report schedule
	@NotNull
	public LocalDateTime getNextPeriodEnd() {
		return nextPeriodEnd;
	}

	public void setNextPeriodEnd(LocalDateTime nextPeriodEnd) {
		this.nextPeriodEnd = nextPeriodEnd;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	@JdbcTypeCode(Types.CLOB)
	@Column(nullable = true)
	public String getAutoCopyFilePath() {
		return autoCopyFilePath;
	}

	public void setAutoCopyFilePath(String autoCopyFilePath) {
		this.autoCopyFilePath = autoCopyFilePath;
	}

	@Column(nullable = true)
	public LocalTime getReportTime() {
		return reportTime;
	}

	public void setReportTime(LocalTime reportTime) {
		this.reportTime = reportTime;
	}

	@ManyToOne(targetEntity = CustomReportSchedule.class, fetch= FetchType.LAZY)
  @JoinColumn(name="custom_report_schedule")
	public CustomReportSchedule getCustomReportSchedule() {
		return customReportSchedule;
	}

	public void setCustomReportSchedule(CustomReportSchedule customReportSchedule) {
		this.customReportSchedule = customReportSchedule;
	}

	/**
	 * Calculates the closest runnable period end using the {@link CustomReportSchedule}, or the next one from {@link #frequency}
	 * if there is no custom schedule.
	 */
	public LocalDateTime calculateNextRunnablePeriodEnd() {
		if (customReportSchedule != null) {
			return customReportSchedule.calculateClosestRunnablePeriodEnd(reportTime);
		}

		return calculateFixedSchedulePeriodEnd();
	}

	/**
	 * Calculates the period end following {@link #nextPeriodEnd}, using the custom schedule if there is one.
	 */
	public LocalDateTime calculateNextPeriodEnd() {
		if (customReportSchedule != null) {
			// Unlike the fixed schedule below, the custom schedule also gets reportTime, which it
			// may use to place the end.
			return customReportSchedule.calculateNextPeriodEnd(nextPeriodEnd, reportTime);
		}

		return calculateFixedSchedulePeriodEnd();
	}

	/**
	 * Calculates the next period end, using {@link #frequency}, but not the custom report schedule.
	 */
	public LocalDateTime calculateFixedSchedulePeriodEnd() {
		switch (frequency.getPeriod()) {
			case MINUTE:
				return nextPeriodEnd.plusMinutes(frequency.getQuantity());
			case HOUR:
				return nextPeriodEnd.plusHours(frequency.getQuantity());
			case DAY:
				return nextPeriodEnd.plusDays(frequency.getQuantity());
			case WEEK:
				return nextPeriodEnd.plusWeeks(frequency.getQuantity());
			case MONTH: {
				LocalDateTime newNextPeriodEnd = nextPeriodEnd.plusMonths(frequency.getQuantity());
				int quantity = frequency.getQuantity();
				// plusMonths clamps to the shorter month (31 Jan plus 1 month gives 28 or 29 Feb),
				// so without this step an end-of-month schedule would drift to the 28th and stay
				// there.
				if (isRunAtEndOfMonth()) {
					// Set new date to be the start of the day after the LAST day of the new month
					newNextPeriodEnd = nextPeriodEnd.minusDays(1).plusMonths(quantity)
							.with(TemporalAdjusters.lastDayOfMonth()).plusDays(1);
				}

				return newNextPeriodEnd;
			}
		}

		// Reached only for a period value not handled in the switch above; it throws Error rather
		// than an exception, so ordinary catch blocks for Exception will not stop it.
		throw new Error("Invalid frequency period " + frequency.getPeriod());
	}

	/**
	 * Calculates the next run time of this job (datetime), by using the {@link #nextPeriodEnd} date, and then the scheduled time
	 * passed in. Only the DATE of {@link #nextPeriodEnd} is used to determine the run date.
	 */
	public LocalDateTime calculateJobRunTime(LocalTime scheduledTime) {
		return calculateJobRunTime(nextPeriodEnd, scheduledTime);
	}

	public LocalDateTime calculateJobRunTime(LocalDateTime nextPeriodEnd, LocalTime scheduledTime) {
		// For hour and minute frequencies nextPeriodEnd already holds the exact run time, so
		// scheduledTime is ignored.
		if (frequency.getPeriod() == TimePeriod.Period.HOUR || frequency.getPeriod() == TimePeriod.Period.MINUTE) {
			// Minute/hour period jobs have a specific time run, and that should be used regardless
			// of the value which the User set.
			return nextPeriodEnd;
		}

		// Only the date of the period end is kept; its time of day is replaced by scheduledTime.
		return LocalDateTime.of(nextPeriodEnd.toLocalDate(), scheduledTime);
	}

	/**
	 * Calculates the next period end for the first time - i.e. by looking at the next day/week/month/hour etc according to the schedule.
	 */
	public void evaluateNextRunTime() {
		if (customReportSchedule != null) {
			nextPeriodEnd = customReportSchedule.calculateClosestRunnablePeriodEnd(reportTime);
		} else {
			LocalDate yesterday = DateUtil.getLocalDate().minusDays(1);
			LocalDate nextPeriodEndDate = null;

			switch (frequency.getPeriod()) {
				case MINUTE -> {
					// Next run is now, rounded down to quantity
					LocalDateTime ldtNow = DateUtil.getLocalDateTime();
					int quantity = frequency.getQuantity();
					// Rounds the current minute down to a multiple of quantity, e.g. 10:47 with
					// quantity 15 gives 47 / 15 * 15 = 45, so the period ends at 10:45; a quantity
					// of zero would throw ArithmeticException.
					int minutes = (ldtNow.getMinute() / quantity) * quantity;
					// Seconds and nanoseconds are cleared from the current time.
					nextPeriodEnd = ldtNow.withMinute(0).withSecond(0).withNano(0).plusMinutes(minutes);
				}

				case HOUR ->
					// Next run is now
					nextPeriodEnd = DateUtil.getLocalDate().atStartOfDay().plusHours(DateUtil.getLocalDateTime().getHour());

				case DAY ->
					// Next run is yesterday - so that the first run collects data for today
					nextPeriodEndDate = yesterday;

				case WEEK -> {
					// Next run is on or after yesterday, on the configured day of the week
					nextPeriodEndDate = yesterday.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(freqDayOfWeek)));
				}

				case MONTH -> {
					if (isRunAtEndOfMonth()) {
						// Set new date to be the LAST day of this month
						nextPeriodEndDate = yesterday.with(TemporalAdjusters.lastDayOfMonth());
					} else {
						// Set start date to be the set requested day - of the current month
						LocalDate nextDate = LocalDate.of(yesterday.getYear(), yesterday.getMonth(), freqDayOfMonth);
						// A day equal to yesterday's date is kept in this month, which gives a
						// period ending today.
						if (yesterday.getDayOfMonth() > freqDayOfMonth) {
							// The requested day was earlier in this month - therefore schedule the next run for next month
							nextDate = nextDate.plusMonths(1);
						}
						nextPeriodEndDate = nextDate;
					}
				}
				default -> throw new Error("Unknown frequency " + frequency.getPeriod());
			}

			// For DAY, WEEK, MONTH the period ends at the start of the day after the chosen date
			if (nextPeriodEndDate != null) {
				// Turns the chosen date into an exclusive end, e.g. a DAY schedule created on the
				// 10th gives yesterday the 9th and an end of the 10th at 00:00.
				nextPeriodEnd = nextPeriodEndDate.plusDays(1).atStartOfDay();
			}
		}
	}

	/*
	 * Copies enabled and maxOldReports from the passed adto.
	 * Only these two properties can be changed; the schedule and other params stay as they were created.
	 */
	public void updateFromAdto(ScheduledReportAdto adto) {
		// Only these two fields are taken from the adto; schedule, type and config remain as they
		// were created.
		this.enabled = adto.enabled;
		this.maxOldReports = adto.maxOldReports;
	}

	/**
	 * Creates an adto based on the scheduled report and its latest report job.
	 */
	public static ScheduledReportAdto makeAdto(ScheduledReport scheduledReport, ReportJob latestReport, LocalTime scheduledReportTime, String allowedActions, boolean showDownloadUrl, String fsPath) {
		return ScheduledReportAdto.create(scheduledReport, scheduledReportTime, latestReport, allowedActions, showDownloadUrl, fsPath);
	}
}
