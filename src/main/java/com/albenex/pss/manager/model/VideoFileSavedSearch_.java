/*
 * Declares typed attribute handles for the saved-search entity, so Criteria API queries can refer
 * to its fields without string names. It extends the base entity metamodel, which holds the
 * handles for inherited fields.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.VideoFilesSubscriptionAdto;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for VideoFileSavedSearch, filled by the provider at startup.
 */
@StaticMetamodel(VideoFileSavedSearch.class)
public abstract class VideoFileSavedSearch_ extends SerializableHibernateEntity_ {
	/**
	 * The fields are volatile so that values assigned once at startup are visible to every thread
	 * that builds queries.
	 */
	public static volatile SingularAttribute<VideoFileSavedSearch, String> name;
	public static volatile SingularAttribute<VideoFileSavedSearch, String> category;
	public static volatile SingularAttribute<VideoFileSavedSearch, CustomField.FieldPermGroup> permissionGroup;
	/**
	 * Being an Integer handle, ordering or comparison on list position is numeric.
	 */
	public static volatile SingularAttribute<VideoFileSavedSearch, Integer> positionInList;
	/**
	 * The filter is a single attribute of a web API DTO type, not a relation to another entity.
	 */
	public static volatile SingularAttribute<VideoFileSavedSearch, VideoFilesSubscriptionAdto> filter;
	/**
	 * Handle for the entity type as a whole, used where a query needs the entity rather than one
	 * attribute.
	 */
	public static volatile EntityType<VideoFileSavedSearch> class_;
}

