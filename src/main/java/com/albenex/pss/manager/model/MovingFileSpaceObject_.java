/*
 * Typed attribute handles for MovingFileSpaceObject, so criteria queries can name its properties
 * without string literals. Attributes of the base entity are inherited from
 * SerializableHibernateEntity_.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for MovingFileSpaceObject, filled by the provider at startup.
 */
@StaticMetamodel(MovingFileSpaceObject.class)
public abstract class MovingFileSpaceObject_ extends SerializableHibernateEntity_ {
	/**
	 * Each field stays null until the provider assigns it. The volatile modifier makes that one
	 * assignment visible to every thread that later builds queries.
	 */
	public static volatile SingularAttribute<MovingFileSpaceObject, FileSpace> fileSpace;
	public static volatile SingularAttribute<MovingFileSpaceObject, Long> size;
	public static volatile SingularAttribute<MovingFileSpaceObject, String> path;
	public static volatile SingularAttribute<MovingFileSpaceObject, Boolean> directory;
	public static volatile SingularAttribute<MovingFileSpaceObject, Filesystem.FileSpaceCategory> fileSpaceCategory;
	public static volatile EntityType<MovingFileSpaceObject> class_;
}

