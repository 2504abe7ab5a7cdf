/*
 * Static JPA metamodel for CustomReportSchedule, whose attribute fields are populated by the
 * persistence provider at startup and stay null before then. The String constants below name the
 * same properties for string-based query APIs, and base-class attributes come from
 * SerializableHibernateEntity_.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(CustomReportSchedule.class)
public abstract class CustomReportSchedule_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<CustomReportSchedule, String> name;
	public static volatile SingularAttribute<CustomReportSchedule, CustomReportConfiguration> customReportConfiguration;
	public static volatile EntityType<CustomReportSchedule> class_;
	public static volatile SingularAttribute<CustomReportSchedule, Date> deletionTimestamp;

	/**
	 * Each constant must equal its attribute field's name and the entity property it maps.
	 */
	public static final String NAME = "name";
	public static final String CUSTOM_REPORT_CONFIGURATION = "customReportConfiguration";
	public static final String DELETION_TIMESTAMP = "deletionTimestamp";

}
