/*
 * Typed attribute handles for PendingFileSpaceDeletion, letting criteria queries select queued
 * deletions by file space, path, directory flag or deferrability. Base entity attributes come from
 * SerializableHibernateEntity_.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for PendingFileSpaceDeletion, filled by the provider at startup.
 */
@StaticMetamodel(PendingFileSpaceDeletion.class)
public abstract class PendingFileSpaceDeletion_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<PendingFileSpaceDeletion, FileSpace> fileSpace;
	public static volatile SingularAttribute<PendingFileSpaceDeletion, String> path;
	public static volatile SingularAttribute<PendingFileSpaceDeletion, Boolean> directory;
	/**
	 * Boolean here stands for the entity's primitive canDefer property, which is read through
	 * isCanDefer.
	 */
	public static volatile SingularAttribute<PendingFileSpaceDeletion, Boolean> canDefer;
	public static volatile EntityType<PendingFileSpaceDeletion> class_;
}

