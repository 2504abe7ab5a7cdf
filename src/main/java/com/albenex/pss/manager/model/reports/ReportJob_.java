/*
 * A JPA static metamodel for ReportJob that gives type-checked attribute handles and matching name
 * constants for criteria queries. The persistence provider fills the volatile static fields when
 * it builds its metamodel, so they are null before that point, while the string constants can be
 * used at any time. Each entry has to keep matching a mapped ReportJob property, because a query
 * built from a stale name fails only at run time.
 */
package com.albenex.pss.manager.model.reports;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;

/**
 * Extends the base entity's metamodel, so attributes inherited from SerializableHibernateEntity
 * are found there rather than here.
 */
@StaticMetamodel(ReportJob.class)
public abstract class ReportJob_ extends SerializableHibernateEntity_ {
	/**
	 * Volatile so a value written once by the provider is visible to every thread that reads it.
	 */
	public static volatile SingularAttribute<ReportJob, String> availableFormats;
	public static volatile SingularAttribute<ReportJob, ScheduledReport> scheduledReport;
	public static volatile SingularAttribute<ReportJob, String> notes;
	public static volatile SingularAttribute<ReportJob, Date> creationTime;
	public static volatile SingularAttribute<ReportJob, LocalDate> endDate;
	public static volatile SingularAttribute<ReportJob, String> signature;
	public static volatile SingularAttribute<ReportJob, FileSpace> fileSpace;
	public static volatile SingularAttribute<ReportJob, Date> deletionTime;
	public static volatile SingularAttribute<ReportJob, ReportType> type;
	public static volatile SingularAttribute<ReportJob, String> args;
	public static volatile SingularAttribute<ReportJob, Date> generationStartTime;
	public static volatile SingularAttribute<ReportJob, Date> generationEndTime;
	public static volatile SingularAttribute<ReportJob, PssUserOrGroup> deviceOperator;
	/**
	 * Only persisted properties appear here, so transient ones such as generationPercent and
	 * generationStatusMsg have no entry.
	 */
	public static volatile SingularAttribute<ReportJob, Long> size;
	public static volatile SingularAttribute<ReportJob, String> name;
	public static volatile SingularAttribute<ReportJob, String> report;
	public static volatile SingularAttribute<ReportJob, String> autoCopyFilePath;
	/**
	 * The entity type handle itself, which serves as the root for queries over ReportJob.
	 */
	public static volatile EntityType<ReportJob> class_;
	public static volatile SingularAttribute<ReportJob, String> config;
	public static volatile SingularAttribute<ReportJob, Device> device;
	public static volatile SingularAttribute<ReportJob, LocalDate> startDate;
	/**
	 * Typed by the nested ReportStatus enum, so query comparisons use its constants.
	 */
	public static volatile SingularAttribute<ReportJob, ReportJob.ReportStatus> status;
	public static volatile SingularAttribute<ReportJob, LocalTime> reportTime;
	/**
	 * Each constant equals its attribute's field name, for places where a path must be given as a
	 * string.
	 */
	public static final String AVAILABLE_FORMATS = "availableFormats";
	public static final String SCHEDULED_REPORT = "scheduledReport";
	public static final String NOTES = "notes";
	public static final String CREATION_TIME = "creationTime";
	public static final String END_DATE = "endDate";
	public static final String SIGNATURE = "signature";
	public static final String FILE_SPACE = "fileSpace";
	public static final String DELETION_TIME = "deletionTime";
	public static final String TYPE = "type";
	public static final String ARGS = "args";
	public static final String GENERATION_START_TIME = "generationStartTime";
	public static final String GENERATION_END_TIME = "generationEndTime";
	public static final String DEVICE_OPERATOR = "deviceOperator";
	public static final String SIZE = "size";
	public static final String NAME = "name";
	public static final String REPORT = "report";
	public static final String AUTO_COPY_FILE_PATH = "autoCopyFilePath";
	public static final String CONFIG = "config";
	public static final String DEVICE = "device";
	public static final String START_DATE = "startDate";
	public static final String STATUS = "status";
	public static final String REPORT_TIME = "reportTime";
}
