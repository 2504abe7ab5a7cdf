/*
 * Persists a named custom report schedule as a list of month/day date pairs held in a
 * CustomReportConfiguration, plus a soft-deletion timestamp. The scheduling methods resolve each
 * pair's end month and day in the current year, clamp the day to the month's length, pick one end
 * date, and return the day after it at the report time. updateFromAdto rebuilds the whole
 * configuration from an API transfer object and keeps the deletion timestamp in step with its
 * deleted flag.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleAdto;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * A {@link CustomReportSchedule} is a {@link SerializableHibernateEntity} representing a schedule of custom date periods for reports
 */

@Entity
@Table(name = "custom_report_schedule")
public class CustomReportSchedule extends SerializableHibernateEntity {

    private static final long serialVersionUID = 1692863572317184879L;
    private String name;
    private Date deletionTimestamp;
    private CustomReportConfiguration customReportConfiguration;

    /**
     * Stored as a CLOB column and required non-null by bean validation.
     */
    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Persisted through CustomReportConfiguration's own Hibernate user type, so the whole list of
     * date pairs lives in a single column.
     */
    @NotNull
    @Type(CustomReportConfiguration.CustomReportConfigurationUserType.class)
    public CustomReportConfiguration getCustomReportConfiguration(){
        return this.customReportConfiguration;
    }

    public void setCustomReportConfiguration(CustomReportConfiguration customReportConfiguration) {
        this.customReportConfiguration = customReportConfiguration;
    }

    /**
     * Null means the schedule is not deleted; updateFromAdto sets and clears it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionTimestamp() {
        return deletionTimestamp;
    }

    public void setDeletionTimestamp(Date deletionTimestamp) {
        this.deletionTimestamp = deletionTimestamp;
    }

    /**
     * Returns the earliest pair end date that lies strictly after the given period end's date,
     * then one day later at reportTime. End dates are built in the current year and moved forward
     * one year when they are not after that date; for example, with pair ends of month 3 day 31
     * and month 9 day 30 and a period end of month 3 day 31, the first becomes next year's and the
     * second wins, giving month 10 day 1. With no date pairs nextPeriod stays null and
     * LocalDateTime.of throws NullPointerException.
     */
    public LocalDateTime calculateNextPeriodEnd(LocalDateTime nextPeriodEnd, LocalTime reportTime) {
        LocalDate nextPeriod = null;
        for (CustomScheduleDatePair customReportSchedule : this.customReportConfiguration.getDatePairs()){
            int year = DateUtil.getLocalDate().getYear();
            LocalDate endPairDate = getLocalDateSanitised(year, customReportSchedule.getEndMonth(), customReportSchedule.getEndDay());
            if (!endPairDate.isAfter(nextPeriodEnd.toLocalDate())) {
                endPairDate = endPairDate.plusYears(1);
            }
            if (nextPeriod == null) {
                nextPeriod = endPairDate;
            } else if (endPairDate.isBefore(nextPeriod)){
                nextPeriod = endPairDate;
            }
        }

        return LocalDateTime.of(nextPeriod, reportTime).plusDays(1);
    }

    /**
     * Prefers the latest pair end strictly before today and falls back to the earliest end on or
     * after today, returning the following day at reportTime. For example, today month 6 day 15
     * with ends month 3 day 31 and month 9 day 30 gives month 4 day 1; if every end is on or after
     * today the nearest upcoming one is used instead. No date pairs leaves both candidates null
     * and LocalDateTime.of then throws.
     */
    public LocalDateTime calculateClosestRunnablePeriodEnd(LocalTime reportTime) {
        if (reportTime == null) {
            reportTime = LocalTime.MIDNIGHT;
        }
        LocalDate nextPeriod = null;
        LocalDate nextNonRunningPeriod = null;
        LocalDate now = DateUtil.getLocalDate();

        for (CustomScheduleDatePair d : this.customReportConfiguration.getDatePairs()) {
            LocalDate endPairDate = getLocalDateSanitised(now.getYear(), d.getEndMonth(), d.getEndDay());
            if (nextNonRunningPeriod == null && !endPairDate.isBefore(now)) {
                nextNonRunningPeriod = endPairDate;
            } else if (nextNonRunningPeriod != null && endPairDate.isBefore(nextNonRunningPeriod) && !endPairDate.isBefore(now)) {
                nextNonRunningPeriod = endPairDate;
            }
            if (nextPeriod == null && endPairDate.isBefore(now)) {
                nextPeriod = endPairDate;
            } else if (nextPeriod != null && endPairDate.isBefore(now)) {
                if (endPairDate.isAfter(nextPeriod)) {
                    nextPeriod = endPairDate;
                }
            }
        }

        if (nextPeriod == null) {
            nextPeriod = nextNonRunningPeriod;
        }

        return LocalDateTime.of(nextPeriod, reportTime).plusDays(1);
    }

    /**
     * Clamps the day to the month's length in the given year, for example month 2 day 30 becomes
     * day 28 in a non-leap year and day 29 in a leap year.
     */
    private static LocalDate getLocalDateSanitised(int year, int month, int day) {
        int lastDayOfMonth = DateUtil.getLastDayOfMonth(month, year);
        return LocalDate.of(year, month, day > lastDayOfMonth ? lastDayOfMonth : day);
    }

    /**
     * End days are clamped to the month's greatest length in any year, so month 2 day 29 is kept
     * and only clamped per year when scheduling; start days are stored unchecked.
     * The existing configuration is replaced outright, never merged.
     */
    public void updateFromAdto(CustomScheduleAdto customReportScheduleAdto) {
        setName(customReportScheduleAdto.name);
        CustomReportConfiguration config = new CustomReportConfiguration();
        List<CustomScheduleDatePair> datePairs = new ArrayList<>();
        customReportScheduleAdto.scheduleDates.forEach(dates -> {
            CustomScheduleDatePair datePair = new CustomScheduleDatePair();
            MonthDay endPairDate = MonthDay.of(dates.endMonth, Math.min(dates.endDay, Month.of(dates.endMonth).maxLength()));
            datePair.setStartDay(dates.startDay);
            datePair.setEndDay(endPairDate.getDayOfMonth());
            datePair.setStartMonth(dates.startMonth);
            datePair.setEndMonth(endPairDate.getMonthValue());
            datePairs.add(datePair);
        });
        config.setDatePairs(datePairs);
        setCustomReportConfiguration(config);
        // Double checks that the report has, or has not, been marked as deleted and updates the deletion date accordingly
        if(customReportScheduleAdto.isDeleted) {
            // Keeping an existing timestamp means a repeated delete request does not move the
            // recorded deletion time.
            if(getDeletionTimestamp() == null) {
                setDeletionTimestamp(DateUtil.getNow());
            }
        } else {
            setDeletionTimestamp(null);
        }
    }

}
