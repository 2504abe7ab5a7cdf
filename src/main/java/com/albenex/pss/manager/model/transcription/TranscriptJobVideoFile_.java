/*
 * JPA static metamodel for the TranscriptJobVideoFile embeddable. The provider fills the volatile
 * fields at startup, and the constants repeat the property names used in string-based queries. The
 * primitive duration appears here as Double.
 */
package com.albenex.pss.manager.model.transcription;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(TranscriptJobVideoFile.class)
public abstract class TranscriptJobVideoFile_ {

	public static volatile SingularAttribute<TranscriptJobVideoFile, Long> videoFileId;
	public static volatile SingularAttribute<TranscriptJobVideoFile, Date> startTimestamp;
	public static volatile SingularAttribute<TranscriptJobVideoFile, Double> duration;
	public static volatile EmbeddableType<TranscriptJobVideoFile> class_;

	public static final String VIDEO_FILE_ID = "videoFileId";
	public static final String START_TIMESTAMP = "startTimestamp";
	public static final String DURATION = "duration";

}
