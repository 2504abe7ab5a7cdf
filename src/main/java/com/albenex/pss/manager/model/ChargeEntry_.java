/*
 * Typed handles for each persistent property ChargeEntry declares, for criteria queries, plus
 * plain string names for part of them where a query builds its path from a name.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * JPA static metamodel for ChargeEntry, filled by the provider at startup.
 */
@StaticMetamodel(ChargeEntry.class)
public abstract class ChargeEntry_ extends SerializableReplicatableHibernateEntity_ {
	public static volatile SingularAttribute<ChargeEntry, String> rowType;
	public static volatile SingularAttribute<ChargeEntry, Device> device;
	public static volatile SingularAttribute<ChargeEntry, Date> logTimestamp;
	public static volatile SingularAttribute<ChargeEntry, Date> dataTimestamp;
	public static volatile SingularAttribute<ChargeEntry, String> systemState;
	public static volatile SingularAttribute<ChargeEntry, String> powerState;
	/**
	 * A string state; the fully charged rows are those equal to ChargeEntry.CHARGER_STATE_DONE.
	 */
	public static volatile SingularAttribute<ChargeEntry, String> chargerState;
	/**
	 * Battery is an Integer in millivolts, and temperature a Double in degrees Celsius.
	 */
	public static volatile SingularAttribute<ChargeEntry, Integer> battery;
	public static volatile SingularAttribute<ChargeEntry, Double> temperature;
	public static volatile SingularAttribute<ChargeEntry, Long> uptime;
	/**
	 * Holds -1 when the row is not fully charged, as tripTime does when unknown. Sums or averages
	 * over either attribute must first filter with a predicate such as ge(attribute, 0).
	 */
	public static volatile SingularAttribute<ChargeEntry, Long> timeSinceFullyCharged;
	public static volatile SingularAttribute<ChargeEntry, Long> tripTime;
	public static volatile SingularAttribute<ChargeEntry, Long> timeRecording;
	public static volatile SingularAttribute<ChargeEntry, Long> timeSuspended;
	public static volatile SingularAttribute<ChargeEntry, String> shutdownReason;
	public static volatile SingularAttribute<ChargeEntry, Long> timeShutdown;
	public static volatile EntityType<ChargeEntry> class_;

	/**
	 * Each value must equal the property name in ChargeEntry, because a mismatch compiles but
	 * fails only when the query runs. Eight of the sixteen attributes have such a name.
	 */
	public static final String ROW_TYPE = "rowType";
	public static final String DEVICE = "device";
	public static final String LOG_TIMESTAMP = "logTimestamp";
	public static final String DATA_TIMESTAMP = "dataTimestamp";
	public static final String CHARGER_STATE = "chargerState";
	public static final String BATTERY = "battery";
	public static final String TIME_SINCE_FULLY_CHARGED = "timeSinceFullyCharged";
	public static final String SHUTDOWN_REASON = "shutdownReason";
}
