/*
 * Typed handles on ThemeResource's name, resource type and image file for criteria queries. The
 * provider sets these static fields when the persistence unit starts, so they read null before
 * then.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateEntity_;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for ThemeResource, filled by the provider at startup.
 */
@StaticMetamodel(ThemeResource.class)
public abstract class ThemeResource_ extends HibernateEntity_ {
	public static volatile SingularAttribute<ThemeResource, String> name;
	public static volatile SingularAttribute<ThemeResource, ThemeResource.ThemeResourceType> resourceType;
	public static volatile SingularAttribute<ThemeResource, AttachedFile> imageFile;
	public static volatile EntityType<ThemeResource> class_;
}

