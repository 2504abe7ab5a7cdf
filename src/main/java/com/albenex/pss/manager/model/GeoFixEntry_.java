/*
 * Static metamodel for GeoFixEntry, used to build type-checked criteria queries on device, time,
 * deletion and source. The provider fills the volatile fields at startup.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * JPA static metamodel for GeoFixEntry, filled by the provider at startup.
 */
@StaticMetamodel(GeoFixEntry.class)
public abstract class GeoFixEntry_ extends SerializableHibernateEntity_ {
    public static volatile SingularAttribute<GeoFixEntry, Device> device;
    public static volatile SingularAttribute<GeoFixEntry, Date> timeStamp;
    public static volatile SingularAttribute<GeoFixEntry, Boolean> deleted;
    public static volatile SingularAttribute<GeoFixEntry, GeoFixEntry.GeoLocationSource> source;
    public static volatile EntityType<GeoFixEntry> class_;

    /**
     * These strings must match the GeoFixEntry property names exactly, or queries that look
     * attributes up by name will fail to resolve.
     */
    public static final String DEVICE = "device";
    public static final String TIME_STAMP = "timeStamp";
    public static final String DELETED = "deleted";
    public static final String SOURCE = "source";
}
