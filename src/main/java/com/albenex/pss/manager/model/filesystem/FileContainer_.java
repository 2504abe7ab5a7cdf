/*
 * JPA static metamodel for FileContainer. The persistence provider fills the volatile attribute
 * fields at startup, giving criteria queries typed references to each property, including the
 * nested FileContainerType and ObjectStorageChecksumType enums. The string constants repeat the
 * same property names for string-based queries. Attribute and constant names follow the entity's
 * properties, not its columns, so key still means the property stored in auth_key.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(FileContainer.class)
@SuppressWarnings("unused")
public abstract class FileContainer_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<FileContainer, String> bucketName;
	public static volatile SingularAttribute<FileContainer, String> endpoint;
	public static volatile SingularAttribute<FileContainer, String> name;
	/**
	 * The entity's primitive boolean appears here as the wrapper type Boolean, because the
	 * attribute's type parameter must be a reference type.
	 */
	public static volatile SingularAttribute<FileContainer, Boolean> https;
	public static volatile SingularAttribute<FileContainer, String> secret;
	public static volatile SingularAttribute<FileContainer, FileContainer.FileContainerType> type;
	public static volatile SingularAttribute<FileContainer, Date> deletionTimeStamp;
	public static volatile EntityType<FileContainer> class_;
	public static volatile SingularAttribute<FileContainer, String> key;
	public static volatile SingularAttribute<FileContainer, String> properties;
	public static volatile SingularAttribute<FileContainer, FileContainer.ObjectStorageChecksumType> checksumType;

	public static final String BUCKET_NAME = "bucketName";
	public static final String ENDPOINT = "endpoint";
	public static final String NAME = "name";
	public static final String HTTPS = "https";
	public static final String SECRET = "secret";
	public static final String TYPE = "type";
	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
	/**
	 * This is the property name used in queries, not the column name auth_key.
	 */
	public static final String KEY = "key";
	public static final String PROPERTIES = "properties";
	public static final String CHECKSUM_TYPE = "checksumType";

}
