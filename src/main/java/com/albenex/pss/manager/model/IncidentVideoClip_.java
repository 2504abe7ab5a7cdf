/*
 * Typed attribute handles for criteria queries on IncidentVideoClip, assigned by the JPA provider
 * at startup. Each field's name must equal a property of the entity, and its type must be that
 * property's type, boxed for primitives.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;
import java.util.Date;
import java.util.UUID;

/**
 * JPA static metamodel for IncidentVideoClip, filled by the provider at startup.
 */
@StaticMetamodel(IncidentVideoClip.class)
public abstract class IncidentVideoClip_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<IncidentVideoClip, Device> device;
	public static volatile SingularAttribute<IncidentVideoClip, Date> startTimeStamp;
	public static volatile SingularAttribute<IncidentVideoClip, Date> endTimeStamp;
	public static volatile SingularAttribute<IncidentVideoClip, String> notes;
	public static volatile SingularAttribute<IncidentVideoClip, String> bookmarkConfig;
	public static volatile SingularAttribute<IncidentVideoClip, String> annotationConfig;
	public static volatile SingularAttribute<IncidentVideoClip, Date> creationTimeStamp;
	public static volatile SingularAttribute<IncidentVideoClip, Date> editTimeStamp;
	/**
	 * A ListAttribute because the entity maps videoFiles as a list ordered by the idx column of
	 * incident_video_clip_file, so queries can join into a clip's files.
	 */
	public static volatile ListAttribute<IncidentVideoClip, VideoFile> videoFiles;
	/**
	 * Declared as Integer for the entity's int getter, as metamodels use boxed types.
	 */
	public static volatile SingularAttribute<IncidentVideoClip, Integer> audioStreamIndex;
	public static volatile SingularAttribute<IncidentVideoClip, Integer> videoStreamIndex;
	/**
	 * The entity stores exportStatus by ordinal, and a null value means the clip was never
	 * tracked.
	 */
	public static volatile SingularAttribute<IncidentVideoClip, TrackedExportStatus> exportStatus;
	public static volatile SingularAttribute<IncidentVideoClip, Date> recordingStartTimeStamp;
	public static volatile SingularAttribute<IncidentVideoClip, UUID> recordingIdentifier;
	public static volatile EntityType<IncidentVideoClip> class_;
}

