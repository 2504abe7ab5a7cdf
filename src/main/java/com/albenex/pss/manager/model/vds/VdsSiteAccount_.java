/*
 * Static JPA metamodel for VdsSiteAccount, used to build type-checked criteria queries. The JPA
 * provider fills the volatile attribute fields when the persistence unit starts, so they are null
 * before then. The string constants give the same attribute names for name-based queries.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Settings;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(VdsSiteAccount.class)
public abstract class VdsSiteAccount_ extends SerializableHibernateEntity_ {

	/**
	 * Each field is typed by owning entity and attribute type, so criteria paths built from it are
	 * checked at compile time.
	 */
	public static volatile SingularAttribute<VdsSiteAccount, String> identifier;
	public static volatile SingularAttribute<VdsSiteAccount, Basestation> basestation;
	public static volatile SingularAttribute<VdsSiteAccount, VdsSiteBandwidthRule> bandwidthRule;
	public static volatile SingularAttribute<VdsSiteAccount, String> name;
	public static volatile SingularAttribute<VdsSiteAccount, Date> lastStateChangeTime;
	public static volatile SingularAttribute<VdsSiteAccount, byte[]> siteSecret;
	public static volatile SingularAttribute<VdsSiteAccount, VdsSiteAccount.VdsSiteState> state;
	public static volatile SingularAttribute<VdsSiteAccount, Settings.AutoFetchFootageMode> autoFetchFootageMode;
	/**
	 * Entity-level handle for the whole VdsSiteAccount type, also filled in by the provider.
	 */
	public static volatile EntityType<VdsSiteAccount> class_;
	public static volatile SingularAttribute<VdsSiteAccount, String> passwordHash;
	public static volatile SingularAttribute<VdsSiteAccount, Boolean> deleteFootageAfterUpload;

	/**
	 * These values must match the property names that come from the entity's getters, or
	 * name-based queries will fail at runtime.
	 */
	public static final String IDENTIFIER = "identifier";
	public static final String BASESTATION = "basestation";
	public static final String BANDWIDTH_RULE = "bandwidthRule";
	public static final String NAME = "name";
	public static final String LAST_STATE_CHANGE_TIME = "lastStateChangeTime";
	public static final String SITE_SECRET = "siteSecret";
	public static final String STATE = "state";
	public static final String AUTO_FETCH_FOOTAGE_MODE = "autoFetchFootageMode";
	public static final String PASSWORD_HASH = "passwordHash";
	public static final String DELETE_FOOTAGE_AFTER_UPLOAD = "deleteFootageAfterUpload";

}
