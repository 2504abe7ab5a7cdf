/*
 * Typed attribute handles for criteria queries on IncidentSavedSearch. The JPA provider assigns
 * each static field at startup, so each field's name must match a property of the entity.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.IncidentFilterAdto;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for IncidentSavedSearch, filled by the provider at startup.
 */
@StaticMetamodel(IncidentSavedSearch.class)
public abstract class IncidentSavedSearch_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<IncidentSavedSearch, IncidentFilterAdto> filter;
	public static volatile SingularAttribute<IncidentSavedSearch, Integer> positionInList;
	public static volatile SingularAttribute<IncidentSavedSearch, CustomField.FieldPermGroup> permissionGroup;
	public static volatile SingularAttribute<IncidentSavedSearch, String> name;
	public static volatile SingularAttribute<IncidentSavedSearch, String> category;
	/**
	 * Describes the entity type itself, for building query roots and joins.
	 */
	public static volatile EntityType<IncidentSavedSearch> class_;
}
