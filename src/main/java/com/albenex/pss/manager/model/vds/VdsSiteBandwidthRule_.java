/*
 * Static JPA metamodel for VdsSiteBandwidthRule, which supports type-checked criteria queries on
 * its persistent attributes. The provider fills the volatile fields at startup, and the constants
 * repeat the attribute names for string-based queries.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(VdsSiteBandwidthRule.class)
public abstract class VdsSiteBandwidthRule_ extends SerializableHibernateEntity_ {

	/**
	 * Boolean attributes are declared with the wrapper type because metamodel generics cannot use
	 * primitives.
	 */
	public static volatile SingularAttribute<VdsSiteBandwidthRule, Boolean> slow;
	public static volatile SingularAttribute<VdsSiteBandwidthRule, Boolean> bandwidthGroup;
	public static volatile SingularAttribute<VdsSiteBandwidthRule, VdsRateLimitProfile> rateLimitProfile;
	public static volatile SingularAttribute<VdsSiteBandwidthRule, String> name;
	public static volatile SingularAttribute<VdsSiteBandwidthRule, Date> deletionTimeStamp;

	public static volatile EntityType<VdsSiteBandwidthRule> class_;

	/**
	 * Must stay equal to the property names that come from the entity's getters.
	 */
	public static final String SLOW = "slow";
	public static final String BANDWIDTH_GROUP = "bandwidthGroup";
	public static final String RATE_LIMIT_PROFILE = "rateLimitProfile";
	public static final String NAME = "name";
	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";

}
