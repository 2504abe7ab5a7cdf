/*
 * Type-safe references to ReportJob's persistent attributes for JPA Criteria queries, plus string
 * constants with the same attribute names for APIs that take names. Each static attribute field
 * stays null until the persistence provider builds its metamodel, so query code should read them
 * only after the persistence unit has started. The string constants can be used at any time.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;

/**
 * The annotation ties this class to ReportJob so the JPA provider knows which entity's metadata to
 * inject into the static fields below.
 */
@StaticMetamodel(ReportJob.class)
public abstract class ReportJob_ extends SerializableHibernateEntity_ {

	/**
	 * Fields are volatile because the provider writes them during bootstrap while query code may
	 * read them on other threads. The second type argument is the Java type a path built from the
	 * attribute yields, for example String here.
	 */
	public static volatile SingularAttribute<ReportJob, String> availableFormats;
	public static volatile SingularAttribute<ReportJob, ScheduledReport> scheduledReport;
	public static volatile SingularAttribute<ReportJob, String> notes;
	public static volatile SingularAttribute<ReportJob, Date> creationTime;
	public static volatile SingularAttribute<ReportJob, LocalDate> endDate;
	public static volatile SingularAttribute<ReportJob, String> signature;
	public static volatile SingularAttribute<ReportJob, FileSpace> fileSpace;
	public static volatile SingularAttribute<ReportJob, Date> deletionTime;
	/**
	 * Typing this attribute by ReportJob's nested enum lets Criteria predicates compare it
	 * directly against ReportType constants; status below works the same way with ReportStatus.
	 */
	public static volatile SingularAttribute<ReportJob, ReportJob.ReportType> type;
	public static volatile SingularAttribute<ReportJob, String> args;
	public static volatile SingularAttribute<ReportJob, Date> generationTime;
	public static volatile SingularAttribute<ReportJob, PssUserOrGroup> deviceOperator;
	public static volatile SingularAttribute<ReportJob, Long> size;
	public static volatile SingularAttribute<ReportJob, String> name;
	public static volatile SingularAttribute<ReportJob, String> report;
	public static volatile SingularAttribute<ReportJob, String> autoCopyFilePath;
	/**
	 * Holds the metamodel of the ReportJob entity as a whole rather than of a single attribute.
	 */
	public static volatile EntityType<ReportJob> class_;
	public static volatile SingularAttribute<ReportJob, String> config;
	public static volatile SingularAttribute<ReportJob, Device> device;
	public static volatile SingularAttribute<ReportJob, LocalDate> startDate;
	public static volatile SingularAttribute<ReportJob, ReportJob.ReportStatus> status;
	public static volatile SingularAttribute<ReportJob, LocalTime> reportTime;

	/**
	 * Each constant repeats the name of one attribute above, so root.get(NAME) resolves to the
	 * same attribute as root.get(name). Renaming an entity field means changing both.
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
	public static final String GENERATION_TIME = "generationTime";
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
