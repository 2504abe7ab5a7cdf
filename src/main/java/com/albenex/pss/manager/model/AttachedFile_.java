/*
 * Lists AttachedFile's own persistent attributes with their Java types for type-checked criteria
 * queries; attributes declared higher up come from SerializableReplicatableHibernateEntity_. The
 * fields are static and volatile and hold null until the persistence provider sets them, so using
 * them before then gives null.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;
import java.util.Date;

/**
 * JPA static metamodel for AttachedFile, filled by the provider at startup.
 */
@StaticMetamodel(AttachedFile.class)
public abstract class AttachedFile_ extends SerializableReplicatableHibernateEntity_ {
	public static volatile SingularAttribute<AttachedFile, String> originalFileName;
	public static volatile SingularAttribute<AttachedFile, Date> creationTimeStamp;
	public static volatile SingularAttribute<AttachedFile, String> identifier;
	public static volatile SingularAttribute<AttachedFile, Long> size;
	public static volatile SingularAttribute<AttachedFile, Boolean> uploaded;
	public static volatile SingularAttribute<AttachedFile, FileSpace> fileSpace;
	/**
	 * The attachment kind is an enum nested in AttachedFile.
	 */
	public static volatile SingularAttribute<AttachedFile, AttachedFile.AttachmentType> attachmentType;
	public static volatile EntityType<AttachedFile> class_;
}

