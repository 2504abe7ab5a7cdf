/*
 * Audit logging contract for recording review events: cycle start and end, review submission with
 * progress counts, and playback for review.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.VideoFile;

import java.util.Date;

public interface RecordingReviewAuditService {
    
    void logCycleStart(Date startDate, Date endDate);
    
    /**
     * wasCancelled selects a cancellation record instead of a normal end.
     */
    void logCycleEnd(Date startDate, long completedReviewCount, boolean wasCancelled);
    
    void logReviewSubmitted(String recordingId, long completedReviews, long targetReviews, String reviewGroupName, String goalName, Date startDate);

    void logPlaybackReason(VideoFile videoFile, AuditSession auditSession);

    /** Records that some users were allocated fewer recordings than the goal in the cycle. */
    void logAllocationLessThanGoal(int userCount, Date cycleStartDate);
}
