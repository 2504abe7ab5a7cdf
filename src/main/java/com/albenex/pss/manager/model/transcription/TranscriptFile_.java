/*
 * JPA static metamodel for TranscriptFile. The persistence provider fills the volatile attribute
 * fields at startup, giving typed references for Criteria queries. The string constants give the
 * same property names for string-based lookups. Each entry must match its getter's property name,
 * so a rename in TranscriptFile has to be mirrored here.
 */
package com.albenex.pss.manager.model.transcription;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(TranscriptFile.class)
public abstract class TranscriptFile_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<TranscriptFile, Date> lastModifiedTimeStamp;
	public static volatile SingularAttribute<TranscriptFile, Long> size;
	public static volatile SingularAttribute<TranscriptFile, String> name;
	public static volatile SingularAttribute<TranscriptFile, FileSpace> fileSpace;
	public static volatile SingularAttribute<TranscriptFile, Date> deletionTimeStamp;
	public static volatile EntityType<TranscriptFile> class_;

	public static final String LAST_MODIFIED_TIME_STAMP = "lastModifiedTimeStamp";
	public static final String SIZE = "size";
	public static final String NAME = "name";
	public static final String FILE_SPACE = "fileSpace";
	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";

}
