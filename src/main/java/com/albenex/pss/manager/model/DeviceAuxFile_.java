/*
 * Typed handles let criteria queries refer to the one attribute DeviceAuxFile adds, while the
 * attributes it inherits from DeviceFile come through DeviceFile_.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * JPA static metamodel for DeviceAuxFile, filled by the provider at startup.
 */
@StaticMetamodel(DeviceAuxFile.class)
public abstract class DeviceAuxFile_ extends DeviceFile_ {
    public static volatile SingularAttribute<DeviceAuxFile, Date> lastModifiedTimeStamp;
    public static volatile EntityType<DeviceAuxFile> class_;

    /**
     * Equals the property name taken from its getter, for queries built from string paths.
     */
    public static final String LAST_MODIFIED_TIME_STAMP = "lastModifiedTimeStamp";
}
