/*
 * Applies one client edit to a stored transcript. It loads the transcript, rejects a stale
 * version, then runs deletions, updates and additions against the transcript's segments, in that
 * order. All database access goes through a DbOperations bundle of functions, which
 * getDependencies binds to an open PssHibernateThreadContext, so the caller owns the transaction
 * and decides whether to commit. The three passes share the list of existing segments, and
 * deletions prune it before updates search it. When any pass reports a change, the transcript is
 * stamped as edited, its verification is cleared and an audit entry is written.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.TranscriptionSegmentAdto;
import com.albenex.pss.manager.webserver.api.dto.TranscriptionUpdateAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Applies partial transcription edits inside the caller-managed transaction.
 */
public class TranscriptionsUpdater {

    private static final Log LOG = Log.makeLog();

    /**
     * Each function stands for one repository call, so the update logic depends only on these six
     * operations and not on the database context itself.
     */
    record DbOperations(
            Function<Long, Transcript> getTranscriptById,
            Function<Transcript, List<TranscriptSegment>> getSegmentsForTranscript,
            Function<Long, VideoFile> getVideoFile,
            Function<Long, IncidentVideoClip> getClips,
            Function<List<Long>, Integer> deleteSegments,
            Consumer<TranscriptSegment> saveSegment) {
    }

    /**
     * @return true if the transcript exists; false if it is missing.
     */
    public static boolean updateTranscription(
            DbOperations ops,
            AuditLogic auditLogic,
            TranscriptionUpdateAdto updateAdto,
            PssVisit visit,
            AuditSession auditSession) {
        Transcript transcript = ops.getTranscriptById().apply(updateAdto.id);
        if (transcript == null) {
            return false;
        }
        // The client must send the version it last loaded; any other value aborts the whole edit
        // with an exception before a single segment is touched.
        if (!transcript.getVersion().equals(updateAdto.version)) {
            throw new IllegalArgumentException("Transcription version mismatch. Please refresh and try again.");
        }

        // Only a positive count from one of the three passes marks the transcript edited; an edit
        // whose entries were all skipped leaves the edit and verification fields as they were.
        if (updateSegments(ops, updateAdto, transcript).changesMade()) {
            setAsEditedThenResetVerificationStatus(visit.getActualPssUser(), transcript);
            // With no audit session the entry is logged under the system session and no user is
            // attached.
            auditLogic.logAudit(
                    auditSession != null
                            ? AuditEntryBuilder.create(auditSession).withUser(visit.getAuditEntryUser())
                            : AuditEntryBuilder.createWithSystemSession(),
                    AuditTemplateType.TRANSCRIPTION_EDITED, transcript.getSignature());
        } else {
            LOG.info("Transcription update ID %d made no changes.", updateAdto.id);
        }
        return true;
    }

    /**
     * The lambdas capture ctxt, so the returned operations are usable only while that context is
     * open; the Long ids are unboxed for the video and clip lookups.
     */
    static final DbOperations getDependencies(PssHibernateThreadContext ctxt) {
        return new DbOperations(
                transcriptId -> ctxt.db.transcripts.get(transcriptId),
                transcript -> ctxt.db.transcriptSegments.findForTranscription(transcript),
                videoId -> ctxt.db.videoFiles.get(videoId.longValue()),
                clipId -> ctxt.db.incidentVideoClips.get(clipId.longValue()),
                segmentIds -> ctxt.db.transcriptSegments.deleteSegments(segmentIds),
                segment -> ctxt.db.transcriptSegments.save(segment)
        );
    }

    /**
     * Deletions run first and remove their segments from existingSegments, so an update naming a
     * segment deleted in the same request finds nothing and is skipped. The media duration is
     * fetched once and shared by the update and addition passes.
     */
    private static UpdateResult updateSegments(
            TranscriptionsUpdater.DbOperations ops,
            TranscriptionUpdateAdto updateAdto,
            Transcript transcript) {
        List<TranscriptSegment> existingSegments = ops.getSegmentsForTranscript().apply(transcript);
        int deletionCount = processSegmentDeletions(updateAdto, existingSegments, ops);
        // we only need to get the media duration if there are updates or additions
        double mediaDuration = getMediaDuration(updateAdto, transcript, ops);
        int updateCount = processSegmentUpdates(updateAdto, existingSegments, mediaDuration);
        int additionCount = processSegmentAdditions(updateAdto, mediaDuration, transcript, ops);

        return new UpdateResult(deletionCount, updateCount, additionCount);
    }

    /**
     * Any edit invalidates an earlier verification, so the verifier and verification time are
     * cleared along with recording who edited and when.
     */
    private static void setAsEditedThenResetVerificationStatus(PssUserOrGroup editedBy, Transcript transcript) {
        transcript.setEditedAt(DateUtil.getInstant());
        transcript.setEditedBy(editedBy);

        transcript.setVerifiedAt(null);
        transcript.setVerifiedBy(null);
    }

    /**
     * An entry with an id, or without speaker, text or start time, is skipped silently rather than
     * rejected. A start or end outside the media duration throws and aborts the whole edit. Each
     * accepted segment is saved immediately through ops, so the count equals the number of saves.
     */
    static int processSegmentAdditions(
            TranscriptionUpdateAdto updateAdto,
            double mediaDuration,
            Transcript transcript,
            DbOperations ops) {
        int additionCount = 0;
        if (updateAdto.additions != null && !updateAdto.additions.isEmpty()) {
            for (TranscriptionSegmentAdto segmentAdto : updateAdto.additions) {
                if (segmentAdto.id != null) {
                    // skip, not an addition
                    continue;
                }
                if (segmentAdto.speaker == null || segmentAdto.text == null || segmentAdto.startTime == null) {
                    // not enough information to add
                    continue;
                }
                checkValidOffset(mediaDuration, segmentAdto.startTime, "start");
                if (segmentAdto.endTime != null) {
                    checkValidOffset(mediaDuration, segmentAdto.endTime, "end");
                }
                TranscriptSegment segment = formTranscriptSegment(transcript, segmentAdto);
                additionCount++;
                ops.saveSegment().accept(segment);
            }
        }
        return additionCount;
    }

    /**
     * Holds how many segments each pass changed; changesMade is true if any of the three counts is
     * positive.
     */
    private record UpdateResult(int deletionCount, int updateCount, int additionCount) {
        boolean changesMade() {
            return deletionCount() > 0 || updateCount() > 0 || additionCount() > 0;
        }
    }

    /**
     * When no end time is given it is estimated from the text, e.g. start 10.0 with an estimated
     * 2.5 seconds gives an end of 12.5.
     */
    private static TranscriptSegment formTranscriptSegment(Transcript transcript, TranscriptionSegmentAdto segmentAdto) {
        TranscriptSegment segment = new TranscriptSegment();
        segment.setTranscript(transcript);
        segment.setSpeaker(segmentAdto.speaker);
        segment.setText(segmentAdto.text);
        segment.setStartOffset(segmentAdto.startTime);
        segment.setEndOffset(Optional.ofNullable(segmentAdto.endTime)
                .orElse(segmentAdto.startTime + TranscriptSegmentGenerator.estimateDurationFromText(segmentAdto
                        .text)));
        return segment;
    }

    /**
     * Matches each update by id within existingSegments, which no longer holds deleted segments;
     * ids that match no current segment are skipped. Changes are set on the entities ops returned,
     * and nothing is saved here.
     */
    static int processSegmentUpdates(
            TranscriptionUpdateAdto updateAdto,
            List<TranscriptSegment> existingSegments,
            double mediaDuration) {
        int updateCount = 0;
        if (updateAdto.updates != null && !updateAdto.updates.isEmpty()) {
            for (TranscriptionSegmentAdto segmentAdto : updateAdto.updates) {
                TranscriptSegment segment = existingSegments.stream()
                        .filter(es -> es.getId().equals(segmentAdto.id))
                        .findFirst()
                        .orElse(null);
                if (segment == null) {
                    // skip, not found in database to update
                    continue;
                }
                // apply updates to segment
                boolean changed = applyChanges(mediaDuration, segmentAdto, segment);
                if (changed) {
                    updateCount++;
                }
            }
        }
        return updateCount;
    }

    private static boolean applyChanges(
            double mediaDuration,
            TranscriptionSegmentAdto update,
            TranscriptSegment segment) {
        // The non-short-circuit | runs all three helpers, so speaker, text and timing are all
        // applied even after an earlier one reports a change; with || a text or timing edit would
        // be dropped whenever a speaker was given.
        return updatedSpeaker(update, segment)
                | updatedText(update, segment)
                | updatedDuration(mediaDuration, update, segment);
    }

    /**
     * A non-null speaker counts as a change even when it equals the current value; the same holds
     * for text.
     */
    private static boolean updatedSpeaker(TranscriptionSegmentAdto update, TranscriptSegment segment) {
        if (update.speaker != null) {
            segment.setSpeaker(update.speaker);
            return true;
        }
        return false;
    }

    private static boolean updatedText(TranscriptionSegmentAdto update, TranscriptSegment segment) {
        if (update.text != null) {
            segment.setText(update.text);
            return true;
        }
        return false;
    }

    /**
     * A new start alone shifts the segment and keeps its length, a new end alone sets only the
     * end, and both set both. Each supplied offset is bounds-checked before that field is set.
     */
    private static boolean updatedDuration(
            double mediaDuration,
            TranscriptionSegmentAdto update,
            TranscriptSegment segment) {
        boolean changed = false;
        if (update.startTime != null) {
            checkValidOffset(mediaDuration, update.startTime, "start");
            // The old length must be read before setStartOffset changes the start: a segment at
            // 5.0 to 8.0 moved to start 10.0 with no end keeps its 3.0 seconds and ends at 13.0.
            double duration = segment.getEndOffset() - segment.getStartOffset();
            segment.setStartOffset(update.startTime);
            if (update.endTime == null) {
                // if start is given but end isn't, use the same duration
                segment.setEndOffset(update.startTime + duration);
            }
            changed = true;
        }
        if (update.endTime != null) {
            checkValidOffset(mediaDuration, update.endTime, "end");
            segment.setEndOffset(update.endTime);
            changed = true;
        }
        return changed;
    }

    /**
     * Offsets from 0 up to mediaDuration inclusive pass; with a 120.0 second video a start of
     * 130.0 throws, as does -1.0.
     */
    private static void checkValidOffset(double mediaDuration, double value, String type) {
        // skip check if the media duration is unknown (zero)
        if (mediaDuration != 0 && (value < 0 || value > mediaDuration)) {
            throw new IllegalArgumentException(String.format(
                    "Segment %s time %.2f is out of bounds for media duration %.2f seconds.",
                    type, value, mediaDuration));
        }
    }

    static double getMediaDuration(TranscriptionUpdateAdto updateAdto, Transcript transcript, DbOperations ops) {
        // media duration for segment bounds checks, only looked up when there are updates or additions
        if ((updateAdto.updates != null && !updateAdto.updates.isEmpty())
                || (updateAdto.additions != null && !updateAdto.additions.isEmpty())) {
            // Only VIDEO and CLIP transcripts are looked up, by the transcript's media id; any
            // other media type, or media that no longer exists, falls through to 0.
            if (transcript.getMediaType() == Transcript.TranscriptMediaType.VIDEO) {
                VideoFile video = ops.getVideoFile().apply(transcript.getMediaId());
                if (video != null) {
                    return video.getDurationInSeconds();
                }
            } else if (transcript.getMediaType() == Transcript.TranscriptMediaType.CLIP) {
                IncidentVideoClip clip = ops.getClips().apply(transcript.getMediaId());
                if (clip != null) {
                    return clip.getDurationInSeconds();
                }
            }
        }
        // zero disables the bounds checks
        return 0;
    }

    /**
     * Returns the count reported by deleteSegments, which feeds changesMade; an absent or empty
     * deletion list returns 0 without calling ops.
     */
    static int processSegmentDeletions(
            TranscriptionUpdateAdto updateAdto,
            List<TranscriptSegment> existingSegments,
            DbOperations ops) {
        if (updateAdto.deletions == null || updateAdto.deletions.isEmpty()) {
            return 0;
        }
        final List<Long> segmentsForDeletion = calculateSegmentsForDeletion(updateAdto, existingSegments);
        // existingSegments is pruned in place so the update pass that follows cannot match a
        // segment being deleted.
        existingSegments.removeIf(es -> segmentsForDeletion.contains(es.getId()));

        return ops.deleteSegments().apply(segmentsForDeletion);
    }

    /**
     * Only ids of segments belonging to this transcript survive, so unknown ids or ids from
     * another transcript are ignored and duplicates collapse; deletions [4, 4, 99] against
     * segments 3 and 4 yield [4].
     */
    static List<Long> calculateSegmentsForDeletion(
            TranscriptionUpdateAdto updateAdto,
            List<TranscriptSegment> existingSegments) {
        HashSet<Long> idsForDeletion = new HashSet<>(updateAdto.deletions);
        return existingSegments.stream().map(SerializableHibernateEntity::getId).filter(Objects::nonNull)
                .filter(idsForDeletion::contains).toList();
    }
}
