/*
 * Static JPA metamodel for TranscriptSegment, giving typed attributes and matching name constants
 * for criteria queries over segments; the persistence provider fills the volatile attributes when
 * it starts, so they are null before then.
 */
package com.albenex.pss.manager.model.transcription;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TranscriptSegment.class)
public abstract class TranscriptSegment_ extends SerializableHibernateEntity_ {

	/**
	 * Named after the getTranscript property rather than the transcription field, because the
	 * entity maps through its getters.
	 */
	public static volatile SingularAttribute<TranscriptSegment, Transcript> transcript;
	public static volatile SingularAttribute<TranscriptSegment, Double> startOffset;
	public static volatile SingularAttribute<TranscriptSegment, Double> endOffset;

	public static volatile SingularAttribute<TranscriptSegment, String> text;
	public static volatile SingularAttribute<TranscriptSegment, String> speaker;

	public static final String TRANSCRIPT = "transcript";
	public static final String START_OFFSET = "startOffset";
	public static final String END_OFFSET = "endOffset";

	public static final String TEXT = "text";
	public static final String SPEAKER = "speaker";
}
