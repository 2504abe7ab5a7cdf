package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for FileSystemEntity, the rows of object_id_list (batch_id integer,
 * object_id bigint, as ObjectListDao writes them), filled by the provider at startup.
 */
@StaticMetamodel(FileSystemEntity.class)
public abstract class FileSystemEntity_ {
	public static volatile SingularAttribute<FileSystemEntity, Integer> batchId;
	public static volatile SingularAttribute<FileSystemEntity, Long> objectId;
	public static volatile EntityType<FileSystemEntity> class_;
}
