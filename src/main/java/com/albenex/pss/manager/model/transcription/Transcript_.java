/*
 * Static JPA metamodel for Transcript, exposing each mapped attribute as a typed SingularAttribute
 * for criteria queries, plus string constants with the same names for APIs that take attribute
 * names; the inherited attributes come from SerializableHibernateEntity_.
 */
package com.albenex.pss.manager.model.transcription;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;
import java.util.UUID;

@StaticMetamodel(Transcript.class)
public abstract class Transcript_ extends SerializableHibernateEntity_ {

	/**
	 * These volatile attributes are set by the persistence provider when it starts, so reading
	 * them any earlier yields null.
	 */
	public static volatile SingularAttribute<Transcript, UUID> signature;
	/**
	 * Typed by the nested Transcript.TranscriptMediaType, so predicates on it compare against that
	 * type's values rather than plain strings.
	 */
	public static volatile SingularAttribute<Transcript, Transcript.TranscriptMediaType> mediaType;
	public static volatile SingularAttribute<Transcript, Long> mediaId;

	public static volatile SingularAttribute<Transcript, TranscriptJob> transcriptJob;

	public static volatile SingularAttribute<Transcript, Instant> createdAt;
	public static volatile SingularAttribute<Transcript, Instant> verifiedAt;
	public static volatile SingularAttribute<Transcript, PssUserOrGroup> verifiedBy;
	public static volatile SingularAttribute<Transcript, Instant> editedAt;
	public static volatile SingularAttribute<Transcript, PssUserOrGroup> editedBy;
	public static volatile SingularAttribute<Transcript, Double> originalOffset;
	public static volatile SingularAttribute<Transcript, Integer> audioStreamIndex;

	/**
	 * Each constant must equal its attribute name exactly; a mismatch only fails when a query
	 * resolves the name at runtime.
	 */
	public static final String SIGNATURE = "signature";
	public static final String MEDIA_TYPE = "mediaType";
	public static final String MEDIA_ID = "mediaId";

	public static final String TRANSCRIPT_JOB = "transcriptJob";

	public static final String CREATED_AT = "createdAt";
	public static final String VERIFIED_AT = "verifiedAt";
	public static final String VERIFIED_BY = "verifiedBy";
	public static final String EDITED_AT = "editedAt";
	public static final String EDITED_BY = "editedBy";
	public static final String ORIGINAL_OFFSET = "originalOffset";
	public static final String AUDIO_STREAM_INDEX = "audioStreamIndex";
}
