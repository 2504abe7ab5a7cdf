/*
 * Writes recording review audit entries through AuditLogger templates, formatting dates with the
 * UI bundle's short date format. Cycle start and end use a system session. Review submissions use
 * whatever session the supplier returns at call time. Playback auditing is handed to
 * VideoFilePlaybackManager with a localised reason.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.videos.VideoFilePlaybackManager;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.VideoFile;

import java.util.Date;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class RecordingReviewAuditServiceImpl implements RecordingReviewAuditService {

    private final AuditLogger auditLogger;
    private final Supplier<AuditSession> auditSessionSupplier;
    private final UiBundle.Accessor uiBundle;
    private final VideoFilePlaybackManager videoFilePlaybackManager;

    public RecordingReviewAuditServiceImpl(AuditLogger auditLogger, Supplier<AuditSession> auditSessionSupplier,
                                           UiBundle.Accessor uiBundle, VideoFilePlaybackManager videoFilePlaybackManager ) {
        this.auditLogger = auditLogger;
        this.auditSessionSupplier = auditSessionSupplier;
        this.uiBundle = uiBundle;
        this.videoFilePlaybackManager = videoFilePlaybackManager;
    }

    @Override
    public void logCycleStart(Date cycleStartDate, Date cycleEndDate) {
        final var formattedStartDate = formatDate(cycleStartDate);
        final var formattedEndDate = formatDate(cycleEndDate);
        auditLogger.log(systemBasedAuditEntryBuilder(), AuditTemplateType.RECORDING_REVIEW_CYCLE_START,
                        formattedStartDate, formattedEndDate);
    }

    @Override
    public void logCycleEnd(Date cycleStartDate, long totalCompletedReviewCount, boolean cancelled) {
        final var formattedStartDate = formatDate(cycleStartDate);
        // The flag only chooses the template; both record the start date and completed count in
        // the same order.
        final var template = cancelled
                ? AuditTemplateType.RECORDING_REVIEW_CYCLE_CANCELLED
                : AuditTemplateType.RECORDING_REVIEW_CYCLE_END;
        auditLogger.log(systemBasedAuditEntryBuilder(), template, formattedStartDate, totalCompletedReviewCount);
    }

    @Override
    public void logReviewSubmitted(String recordingId, long completedReviewCount,
                                      long targetReviewCount, String reviewGroupName, String reviewGoalName,
                                      Date cycleStartDate) {
        final var formattedStartDate = formatDate(cycleStartDate);
        // Arguments follow the template's placeholder order, which differs from the parameter
        // order: recording, group name, completed and target counts, goal name, start date.
        auditLogger.log(sessionBasedAuditEntryBuilder(), AuditTemplateType.RECORDING_REVIEW_SUBMIT,
                            recordingId, reviewGroupName,
                            completedReviewCount, targetReviewCount,
                            reviewGoalName, formattedStartDate );
    }

    @Override
    public void logAllocationLessThanGoal(int userCount, Date cycleStartDate) {
        auditLogger.log(systemBasedAuditEntryBuilder(), AuditTemplateType.RECORDING_REVIEW_ALLOCATION_LESS_THAN_GOAL,
                        userCount, formatDate(cycleStartDate));
    }

    @Override
    public void logPlaybackReason(VideoFile videoFile, AuditSession auditSession) {
        // The localised reason gets a "::" prefix and is passed with the given audit session, not
        // the supplier's.
        final var playbackReason = "::" + uiBundle.formatString( UiBundle.Key.RecordingReviewPlaybackReason );
        videoFilePlaybackManager.onPlaybackEnabled(videoFile, playbackReason, auditSession);
    }

    private AuditEntryBuilder sessionBasedAuditEntryBuilder() {
        // Built per entry, so the supplier is asked for the session each time a submission is
        // logged.
        return AuditEntryBuilder.create(auditSessionSupplier.get());
    }

    private AuditEntryBuilder systemBasedAuditEntryBuilder() {
        return AuditEntryBuilder.createWithSystemSession();
    }

    private String formatDate(Date date) {
        return uiBundle.formatShortDate(date);
    }
}
