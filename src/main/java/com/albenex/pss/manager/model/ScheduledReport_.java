/*
 * Gives criteria queries typed handles to the persistent attributes of ScheduledReport, so a query
 * names an attribute through a static field, and a wrong value type fails at compile time instead
 * of at run time. Each field is null until the JPA provider fills it in, so code that reads these
 * fields before the persistence unit has started gets null.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.reports.ReportType;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

/**
 * JPA static metamodel for ScheduledReport, filled by the provider at startup.
 */
@StaticMetamodel(ScheduledReport.class)
public abstract class ScheduledReport_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<ScheduledReport, String> name;
	public static volatile SingularAttribute<ScheduledReport, ReportType> type;
	public static volatile SingularAttribute<ScheduledReport, Date> creationTime;
	public static volatile SingularAttribute<ScheduledReport, Date> deletionTime;
	public static volatile SingularAttribute<ScheduledReport, Boolean> enabled;
	public static volatile SingularAttribute<ScheduledReport, Integer> maxOldReports;
	public static volatile SingularAttribute<ScheduledReport, Integer> freqDayOfWeek;
	public static volatile SingularAttribute<ScheduledReport, Integer> freqDayOfMonth;
	/**
	 * frequency and reportPeriod have the same type, TimePeriod, so a query that uses one in place
	 * of the other still compiles; only the field name tells them apart.
	 */
	public static volatile SingularAttribute<ScheduledReport, TimePeriod> frequency;
	public static volatile SingularAttribute<ScheduledReport, TimePeriod> reportPeriod;
	public static volatile SingularAttribute<ScheduledReport, LocalDateTime> nextPeriodEnd;
	public static volatile SingularAttribute<ScheduledReport, String> config;
	public static volatile SingularAttribute<ScheduledReport, String> autoCopyFilePath;
	public static volatile SingularAttribute<ScheduledReport, LocalTime> reportTime;
	public static volatile SingularAttribute<ScheduledReport, CustomReportSchedule> customReportSchedule;
	/**
	 * The entity type itself, for building query roots from the metamodel instead of from the
	 * class literal.
	 */
	public static volatile EntityType<ScheduledReport> class_;
}

