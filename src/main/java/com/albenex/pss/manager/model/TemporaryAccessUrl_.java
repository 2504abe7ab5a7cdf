/*
 * Typed handles on the stored properties of TemporaryAccessUrl for criteria queries, plus plain
 * string names for six of them. The provider assigns the static fields when the persistence unit
 * starts, so reading them earlier gives null; the in-memory liveViewDevice and recipientUser have
 * no handle.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * JPA static metamodel for TemporaryAccessUrl, filled by the provider at startup.
 */
@StaticMetamodel(TemporaryAccessUrl.class)
public abstract class TemporaryAccessUrl_ extends SerializableHibernateEntity_ {
	/**
	 * The type column holds the ordinal, so criteria on it compare enum values, not their names.
	 */
	public static volatile SingularAttribute<TemporaryAccessUrl, TemporaryAccessUrl.AccessUrlType> type;
	public static volatile SingularAttribute<TemporaryAccessUrl, String> urlPath;
	public static volatile SingularAttribute<TemporaryAccessUrl, Date> expiryDate;
	public static volatile SingularAttribute<TemporaryAccessUrl, String> recipientEmail;
	public static volatile SingularAttribute<TemporaryAccessUrl, String> title;
	public static volatile SingularAttribute<TemporaryAccessUrl, String> text;
	public static volatile SingularAttribute<TemporaryAccessUrl, String> passwordHash;
	/**
	 * Boxed Long for the primitive flags field, which keeps every flag bit in one value.
	 */
	public static volatile SingularAttribute<TemporaryAccessUrl, Long> flags;
	public static volatile SingularAttribute<TemporaryAccessUrl, PssUserOrGroup> user;
	public static volatile SingularAttribute<TemporaryAccessUrl, Incident> incident;
	public static volatile SingularAttribute<TemporaryAccessUrl, ExportJob> exportJob;
	public static volatile EntityType<TemporaryAccessUrl> class_;

	/**
	 * Compile-time constants naming the same attributes, usable before the provider has set the
	 * fields above.
	 */
	public static final String TYPE = "type";
	public static final String URL_PATH = "urlPath";
	public static final String EXPIRY_DATE = "expiryDate";
	public static final String USER = "user";
	public static final String INCIDENT = "incident";
	public static final String EXPORT_JOB = "exportJob";
}
