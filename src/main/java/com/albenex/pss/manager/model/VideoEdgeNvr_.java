package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;
import java.time.Instant;

/**
 * JPA static metamodel for VideoEdgeNvr, filled by the provider at startup. The NVR is looked up
 * by its nvrId string (VideoEdgeNvrDao).
 */
@StaticMetamodel(VideoEdgeNvr.class)
public abstract class VideoEdgeNvr_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<VideoEdgeNvr, String> nvrId;
	public static volatile SingularAttribute<VideoEdgeNvr, Instant> lastConnected;
	public static volatile SingularAttribute<VideoEdgeNvr, Long> lastProcessedVideoVersion;
	public static volatile EntityType<VideoEdgeNvr> class_;
}

