/*
 * JPA static metamodel for DeviceGroup, used to build type-checked criteria queries. The
 * persistence provider fills the attribute fields at startup. The string constants give the same
 * property names for string-based lookups.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DeviceGroup.class)
public abstract class DeviceGroup_ extends SerializableHibernateEntity_ 
{
	public static volatile SingularAttribute<DeviceGroup, String> name;
	public static volatile SingularAttribute<DeviceGroup, VdsSiteBandwidthRule> vdsSiteBandwidthRule;
	
	/**
	 * These values must match the property names derived from DeviceGroup's getters, or
	 * string-based queries will not resolve.
	 */
	public static final String NAME = "name";
	public static final String VDS_SITE_BANDWIDTH_RULE = "vdsSiteBandwidthRule";
}
