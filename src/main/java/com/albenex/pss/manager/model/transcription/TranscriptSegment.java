package com.albenex.pss.manager.model.transcription;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.transcription.model.SentenceAndSpeaker;
import com.albenex.pss.manager.transcription.model.StartAndEnd;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One of the pieces of a full {@link Transcript}: identifies the start and end offsets of a
 * segment of the full transcript, the speaker name tag and the spoken text
 */
@Entity
@Table(indexes = @Index(name = "transcript_segment_transcript_idx", columnList = "transcript_id"))
public class TranscriptSegment extends SerializableHibernateEntity {

	/** Signature to uniquely identify instances of this class in a serializable stream */
	private static final long serialVersionUID = -8744976934379154827L;

	/** The full transcript version that this segment belongs to */
	private Transcript transcription;
	
	/** Start offset in seconds of this segment within its full transcript */
	private double startOffset;
	
	/** End offset in seconds of this segment within its full transcript */
	private double endOffset;
	
	/** The actual spoken text of this transcript within start and end offsets */
	private String text;
	
	/** Label of the speaker for this part */
	private String speaker;
	
	/**
	 * Default constructor required for mapping the entity to other declarative annotations and
	 * mark itself as a mapped entity
	 */
	public TranscriptSegment() {}
	
	/**
	 * Returns the {@link Transcript} this instance belongs to. Declared as <i>lazy</i> so that
	 * when retrieving a list of segments, the full transcript is not fetched in cascade for every 
	 * segment.
	 */
	@NotNull
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "transcript_id", nullable = false)
	public Transcript getTranscript() {
		// Returns the field named transcription; the mapped property name is still "transcript",
		// matching the JPA metamodel constant TRANSCRIPT.
		return transcription;
	}

	/**
	 * Set the transcript version an existing segment should belong to
	 * @param transcriptVersion transcription instance
	 */
	public void setTranscript(final Transcript transcriptVersion) {
		// No back-reference in the Transcript is updated here; only this side of the association
		// is set.
		transcription = transcriptVersion;
	}

	/** Offset where the speech of this segment begins */
	@NotNull
	public double getStartOffset() {
		// Offsets are doubles, so a primitive never holds null; the annotation has no effect on
		// the value, and an unset segment reads as 0.0.
		return startOffset;
	}

	/** Set the start offset of this segment */
	public void setStartOffset(final double startOffset) {
		// No check against the end offset is made, so start may exceed end if callers pass them
		// that way.
		this.startOffset = startOffset;
	}

	/** Offset where the speech of this segment ends */
	@NotNull
	public double getEndOffset() {
		return endOffset;
	}

	/** Set the end offset of this segment */
	public void setEndOffset(final double endOffset) {
		this.endOffset = endOffset;
	}

	/** Get spoken transcript of this segment as a text transcript */
	@NotNull
	@JdbcTypeCode(SqlTypes.CLOB)
	public String getText() {
		// Stored as a CLOB so long recognized passages are not limited by a varchar length.
		return text;
	}

	/**
	 * Set a new text transcript for this particular segment
	 * @param text spoken transcript as a text transcript
	 */
	public void setText(final String text) {
		this.text = text;
	}

	/** The label of the speaker that spoke in this segment. Nullable if there is no known label */
	@JdbcTypeCode(SqlTypes.CLOB)
	public String getSpeaker() {
		// Also a CLOB, but without the not-null constraint, so segments may have no speaker.
		return speaker;
	}

	/**
	 * Set the label that represents the speaker in this segment
	 * @param speakerLabel new speaker label
	 */
	public void setSpeaker(final String speakerLabel) {
		speaker = speakerLabel;
	}

	/**
	 * Create a detached entity that represents a transcript segment with the given start/end time
	 * and content, not yet associated to any transcript
	 * @param time start/end time of this segment
	 * @param content What the sentences in the segment have been recognized as
	 * @return Detached entity representing a single transcript segment
	 */
	public static TranscriptSegment from(final StartAndEnd time, final SentenceAndSpeaker content) {
		// The returned segment has no transcript; setTranscript must be called before persisting,
		// since the join column is not nullable.
		final TranscriptSegment segment = new TranscriptSegment();
		segment.setStartOffset(time.start());
		segment.setEndOffset(time.end());
		segment.setSpeaker(content.speaker());
		segment.setText(content.sentences());
		return segment;
	}

	/**
	 * Clone the attributes of an existing segment into a new object
	 * @param source segment to clone
	 */
	public static TranscriptSegment copy(final TranscriptSegment source) {
		// The transcript link and the inherited entity state are not copied, so the result is a
		// new detached segment that must be attached to a transcript before saving.
		final TranscriptSegment segment = new TranscriptSegment();
		segment.setStartOffset(source.getStartOffset());
		segment.setEndOffset(source.getEndOffset());
		segment.setSpeaker(source.getSpeaker());
		segment.setText(source.getText());
		return segment;
	}

	@Override
	public String toString() {
		// Prints only the transcript id, not the transcript itself, so logging a segment does not
		// walk the lazy association beyond its id.
		return "TranscriptSegment{" +
				"\n\ttranscript="+
				(transcription != null ? transcription.getId() : "N/A") +
				"\n\tstartOffset=" + startOffset +
				"\n\tendOffset=" + endOffset +
				"\n\ttext='" + text + '\'' +
				"\n\tspeaker='" + speaker + '\'' +
				'}';
	}
}
