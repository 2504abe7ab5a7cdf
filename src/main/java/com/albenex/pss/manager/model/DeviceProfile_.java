/*
 * JPA static metamodel for DeviceProfile, used for type-checked criteria queries on its
 * properties. The persistence provider fills the volatile attribute fields and class_ at startup.
 * The string constants name the same properties for string-based queries.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

@StaticMetamodel(value = DeviceProfile.class)
public abstract class DeviceProfile_ extends SerializableHibernateEntity_
{
	/**
	 * Each constant must equal the property name derived from DeviceProfile's getters. For
	 * example, FIPS_COMPLIANT is "fipsCompliant", taken from isFipsCompliant.
	 */
	public static final String CONFIGURATION = "configuration";
	public static final String NAME = "name";
	public static final String FAMILY = "family";
	public static final String PRIORITY = "priority";
	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
	public static final String UUID = "uuid";
	public static final String GLOBAL_VERSION = "globalVersion";
	public static final String FIPS_COMPLIANT = "fipsCompliant";

	public static volatile SingularAttribute<DeviceProfile, String> configuration;
	public static volatile SingularAttribute<DeviceProfile, String> name;
	public static volatile SingularAttribute<DeviceProfile, DeviceProfileFamily> family;
	public static volatile SingularAttribute<DeviceProfile, Integer> priority;
	public static volatile SingularAttribute<DeviceProfile, Date> deletionTimeStamp;
	/**
	 * Refers to the DeviceProfile entity type itself rather than to a single attribute.
	 */
	public static volatile EntityType<DeviceProfile> class_;
	public static volatile SingularAttribute<DeviceProfile, UUID> uuid;
	public static volatile SingularAttribute<DeviceProfile, Integer> globalVersion;
	public static volatile SingularAttribute<DeviceProfile, Boolean> fipsCompliant;
}
