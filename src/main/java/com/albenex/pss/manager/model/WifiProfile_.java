/*
 * Typed attribute handles for WifiProfile entity queries. The JPA provider fills each static field
 * when the persistence unit starts, so the fields are null before that, and criteria code uses
 * them in place of attribute-name strings. The three String constants hold the names of the name,
 * deletionTimeStamp and networks attributes, for places that take a plain name.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

/**
 * JPA static metamodel for WifiProfile, filled by the provider at startup.
 */
@StaticMetamodel(WifiProfile.class)
public abstract class WifiProfile_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<WifiProfile, String> name;
	public static volatile SingularAttribute<WifiProfile, UUID> uuid;
	public static volatile SingularAttribute<WifiProfile, Long> globalVersion;
	public static volatile SingularAttribute<WifiProfile, Date> deletionTimeStamp;
	/**
	 * The networks are a java.util.List on the entity, so joins through this attribute give a
	 * ListJoin to WifiNetworkWithBehaviour.
	 */
	public static volatile ListAttribute<WifiProfile, WifiNetworkWithBehaviour> networks;
	public static volatile SingularAttribute<WifiProfile, Integer> userNetworkPosition;
	public static volatile SingularAttribute<WifiProfile, Boolean> enableLiveStreaming;
	public static volatile SingularAttribute<WifiProfile, Boolean> enableWifiDownload;
	public static volatile SingularAttribute<WifiProfile, Boolean> streamingServerEnabled;
	public static volatile SingularAttribute<WifiProfile, Boolean> lteEnabled;
	public static volatile SingularAttribute<WifiProfile, String> settingOverrides;
	public static volatile EntityType<WifiProfile> class_;

	public static final String NAME = "name";
	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
	public static final String NETWORKS = "networks";
}
