package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;
import java.util.Date;

/**
 * JPA static metamodel for BatteryStatusEvent (device, time and bad battery id, as
 * new BatteryStatusEvent(device, timestamp, badBatteryId) sets them), filled by the provider at
 * startup.
 */
@StaticMetamodel(BatteryStatusEvent.class)
public abstract class BatteryStatusEvent_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<BatteryStatusEvent, Device> device;
	public static volatile SingularAttribute<BatteryStatusEvent, Date> timestamp;
	public static volatile SingularAttribute<BatteryStatusEvent, BatteryStatusEvent.BadBatteryId> badBatteryId;
	public static volatile EntityType<BatteryStatusEvent> class_;
}
