/*
 * Declares the JPA static metamodel for DeviceSavedSearch. The persistence provider fills in each
 * static attribute when it starts. Criteria queries then use these fields to name the entity's
 * properties, with their value types checked at compile time.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.device.DeviceFilterAdto;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DeviceSavedSearch.class)
public abstract class DeviceSavedSearch_ extends SerializableHibernateEntity_ {

    /**
     * Declared with DeviceFilterAdto as its value type, matching the entity property.
     */
    public static volatile SingularAttribute<DeviceSavedSearch, DeviceFilterAdto> filter;
    public static volatile SingularAttribute<DeviceSavedSearch, Integer> positionInList;
    public static volatile SingularAttribute<DeviceSavedSearch, CustomField.FieldPermGroup> permissionGroup;

    public static volatile SingularAttribute<DeviceSavedSearch, String> name;
    public static volatile SingularAttribute<DeviceSavedSearch, String> category;

    /**
     * class_ is the entity type itself, and the provider sets it along with the attributes.
     */
    public static volatile EntityType<DeviceSavedSearch> class_;
    
}
