package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for VideoEdgeNvrFile, filled by the provider at startup. Names and types
 * follow VideoEdgeNvrFileDao (long sequence numbers, a downloaded flag, the NVR and the video).
 */
@StaticMetamodel(VideoEdgeNvrFile.class)
public abstract class VideoEdgeNvrFile_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<VideoEdgeNvrFile, VideoEdgeNvr> videoEdgeNvr;
	public static volatile SingularAttribute<VideoEdgeNvrFile, VideoFile> videoFile;
	public static volatile SingularAttribute<VideoEdgeNvrFile, Long> sequenceNumber;
	public static volatile SingularAttribute<VideoEdgeNvrFile, Boolean> downloaded;
	public static volatile EntityType<VideoEdgeNvrFile> class_;
}
