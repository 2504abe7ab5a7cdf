/*
 * JPA static metamodel for TranscriptJob. The persistence provider assigns typed Criteria
 * references to the volatile fields at startup, and the string constants hold the property names.
 * The int audioStreamIndex appears as Integer, and the element list videoFiles appears as a
 * ListAttribute. Each entry must follow any rename of the matching TranscriptJob property.
 */
package com.albenex.pss.manager.model.transcription;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;
import java.util.Date;
import java.util.UUID;

@StaticMetamodel(TranscriptJob.class)
public abstract class TranscriptJob_ extends SerializableHibernateEntity_ {

	public static volatile ListAttribute<TranscriptJob, TranscriptJobVideoFile> videoFiles;
	public static volatile SingularAttribute<TranscriptJob, Long> originalVideoId;
	public static volatile SingularAttribute<TranscriptJob, Long> originalClipId;
	public static volatile SingularAttribute<TranscriptJob, UUID> originalRecordingIdentifier;
	public static volatile SingularAttribute<TranscriptJob, String> requestParameters;
	/**
	 * Typed with the nested status enum, so Criteria comparisons on it take TranscriptJobStatus
	 * constants.
	 */
	public static volatile SingularAttribute<TranscriptJob, TranscriptJob.TranscriptJobStatus> status;
	public static volatile SingularAttribute<TranscriptJob, Instant> createdAt;
	public static volatile SingularAttribute<TranscriptJob, Instant> completedAt;
	public static volatile SingularAttribute<TranscriptJob, String> errorMessage;
	public static volatile SingularAttribute<TranscriptJob, Long> exportJobId;
	public static volatile SingularAttribute<TranscriptJob, Integer> audioStreamIndex;
	public static volatile SingularAttribute<TranscriptJob, Date> startTimestamp;
	public static volatile SingularAttribute<TranscriptJob, TranscriptFile> transcriptFile;

	/**
	 * These values are property names, not column names, and match the getter-derived names in
	 * TranscriptJob.
	 */
	public static final String VIDEO_FILES = "videoFiles";
	public static final String ORIGINAL_VIDEO_ID = "originalVideoId";
	public static final String ORIGINAL_RECORDING_IDENTIFIER = "originalRecordingIdentifier";
	public static final String REQUEST_PARAMETERS = "requestParameters";
	public static final String STATUS = "status";
	public static final String CREATED_AT = "createdAt";
	public static final String COMPLETED_AT = "completedAt";
	public static final String ERROR_MESSAGE = "errorMessage";
	public static final String EXPORT_JOB_ID = "exportJobId";
	public static final String AUDIO_STREAM_INDEX = "audioStreamIndex";
	public static final String START_TIMESTAMP = "startTimestamp";
	/**
	 * START_TRANSCRIPT_FILE holds the property name "transcriptFile".
	 */
	public static final String START_TRANSCRIPT_FILE = "transcriptFile";

}
