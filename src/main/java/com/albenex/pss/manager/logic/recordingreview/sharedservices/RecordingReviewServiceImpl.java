/*
 * Serves the recording review workflow: it lists a user's active review group cycles, hands out
 * the next pooled recording to review, stores a submitted review result, finds a review's owner,
 * and grants playback rights to older recordings. Each operation opens its own short-lived
 * repository from the entity repository factory inside try-with-resources, so no database context
 * is shared between calls. Submitting a result marks the pooled review complete, saves it, audits
 * it with the cycle's completed count, then reloads it to build the response. The class is the
 * Spring bean chosen by default when more than one RecordingReviewService implementation exists.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.manager.db.dao.ReviewGroupCycleDao;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.authentication.UserRelationsLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.recordingreview.CyclePooledReview;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.RecordingReview;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle;
import com.albenex.pss.manager.repositories.RecordingReviewCycleRepository;
import com.albenex.pss.manager.repositories.RecordingReviewRepository;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleAdto;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewStatus;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.CyclePooledReviewRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserAndGroupRepository;
import com.albenex.pss.manager.repositories.ReviewCycleRepository;
import com.albenex.pss.manager.repositories.ReviewGroupCycleRepository;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.manager.webserver.api.CustomFieldResourceUtil;
import com.albenex.pss.manager.webserver.api.dto.CyclePooledReviewAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleCountAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewResultAdto;
import com.albenex.pss.manager.webserver.api.dto.ReviewGroupCycleAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Recording review logic related services
 */
@Component
@Primary
public class RecordingReviewServiceImpl implements RecordingReviewService {

    private final Log log;
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final RecordingReviewAllocationService recordingReviewAllocationService;
    private final CustomFieldsLogic customFieldsLogic;
    private final RecordingReviewAllowedActionsFactory allowedActionsFactory;
    private final RecordingReviewAuditService recordingReviewAuditService;
    private final SettingsController settingsController;
    private final UserRelationsLogic userRelationsLogic;
    private final InitSettings initSettings;

    /**
     * Spring injects every collaborator through this single constructor; only the logger is built
     * here, named after this class.
     */
    public RecordingReviewServiceImpl(
            FactoriesConfiguration.LogFactory logFactory,
            EntityRepositoryFactory entityRepositoryFactory,
            RecordingReviewAllocationService recordingReviewAllocationService,
            CustomFieldsLogic customFieldsLogic,
            RecordingReviewAllowedActionsFactory allowedActionsFactory,
            RecordingReviewAuditService recordingReviewAuditService,
            SettingsController settingsController,
            UserRelationsLogic userRelationsLogic,
            InitSettings initSettings) {
        this.log = logFactory.create(RecordingReviewServiceImpl.class);
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.recordingReviewAllocationService = recordingReviewAllocationService;
        this.customFieldsLogic = customFieldsLogic;
        this.allowedActionsFactory = allowedActionsFactory;
        this.recordingReviewAuditService = recordingReviewAuditService;
        this.settingsController = settingsController;
        this.userRelationsLogic = userRelationsLogic;
        this.initSettings = initSettings;
    }

    @Override
    public ReviewCycle getLatestReviewCycle() {
        // Failures are logged and then rethrown, so callers still see the original exception.
        try {
            try (ReviewCycleRepository reviewCycleRepository = entityRepositoryFactory.createReadOnly(ReviewCycleRepository.class)) {
                return reviewCycleRepository.getLatestReviewCycle();
            }
        } catch (Exception e) {
            log.error(e, "Error fetching latest review cycle");
            throw e;
        }
    }

    @Override
    public RecordingReviewCycleAdto getLatestReviewCycleAdto() {
        ReviewCycle cycle = getLatestReviewCycle();
        return cycle == null ? null : RecordingReviewCycleAdto.fromEntity(cycle);
    }

    @Override
    public List<RecordingReviewAdto> getOutstandingReviewAdtos(Long userId) {
        if (userId == null) {
            return new ArrayList<>();
        }
        PssUserOrGroup user;
        try (PssUserAndGroupRepository users = entityRepositoryFactory.createReadOnly(PssUserAndGroupRepository.class)) {
            user = users.getById(userId, false);
        }
        if (user == null) {
            return new ArrayList<>();
        }
        RecordingReviewCycle cycle;
        try (RecordingReviewCycleRepository cycles = entityRepositoryFactory.createReadOnly(RecordingReviewCycleRepository.class)) {
            cycle = cycles.getLatestReviewCycle();
        }
        if (cycle == null) {
            return new ArrayList<>();
        }
        try (RecordingReviewRepository reviews = entityRepositoryFactory.createReadOnly(RecordingReviewRepository.class)) {
            List<RecordingReviewAdto> result = new ArrayList<>();
            for (RecordingReview review : reviews.getOutstandingReviewsForUser(user, cycle)) {
                result.add(RecordingReviewAdto.fromEntity(review));
            }
            return result;
        }
    }

    @Override
    public RecordingReviewAdto getNextOutstandingReviewAdto(Long userId) {
        List<RecordingReviewAdto> outstanding = getOutstandingReviewAdtos(userId);
        return outstanding.isEmpty() ? null : outstanding.get(0);
    }

    @Override
    public RecordingReviewCycleCountAdto getRecordingReviewCounts(Long userId) {
        RecordingReviewCycleCountAdto counts = new RecordingReviewCycleCountAdto();
        if (userId == null) {
            return counts;
        }
        PssUserOrGroup user;
        try (PssUserAndGroupRepository users = entityRepositoryFactory.createReadOnly(PssUserAndGroupRepository.class)) {
            user = users.getById(userId, false);
        }
        if (user == null) {
            return counts;
        }
        try (ReviewGroupCycleRepository cycles = entityRepositoryFactory.createReadOnly(ReviewGroupCycleRepository.class)) {
            for (ReviewGroupCycleDao.ReviewGroupCycleWithCounts cycle : cycles.getActiveReviewCyclesForUser(user)) {
                ReviewGroupCycleAdto adto = ReviewGroupCycleAdto.fromReviewGroupCycleWithCounts(cycle, true);
                counts.complete += adto.completed == null ? 0 : adto.completed;
                counts.pending += adto.pending == null ? 0 : adto.pending;
            }
        }
        return counts;
    }

    @Override
    public List<ReviewGroupCycleAdto> getReviewGroupCycles(PssUserOrGroup user, boolean checkForReviews) {
        try {
            try (ReviewGroupCycleRepository recordingGroupCycleRepository =
                         this.entityRepositoryFactory.createReadOnly(ReviewGroupCycleRepository.class)) {
                ArrayList<ReviewGroupCycleAdto> adtos = new ArrayList<>();
                List<ReviewGroupCycleDao.ReviewGroupCycleWithCounts> cycles = recordingGroupCycleRepository.getActiveReviewCyclesForUser(user);
                // The per-cycle availability check costs a query each, so it is skipped when the
                // cycle count exceeds the configured maximum; for example, with a limit of 10 and
                // 12 cycles no check runs at all.
                boolean doCheckForReviews = checkForReviews && cycles.size() <= initSettings.getMaximumReviewGoalsForCanReviewCheck();
                for (ReviewGroupCycleDao.ReviewGroupCycleWithCounts cycle : cycles) {
                    // When checks are skipped, every cycle is reported as having videos, so the
                    // flag is only a lower-confidence hint in that case.
                    boolean hasVideos = !doCheckForReviews || recordingReviewAllocationService.checkCycleHasMoreReviews(cycle.reviewGroupCycle(), user);
                    adtos.add(ReviewGroupCycleAdto.fromReviewGroupCycleWithCounts(cycle, hasVideos));
                }
                return adtos;
            }
        } catch (Exception e) {
            this.log.error(e, "Error fetching latest review cycle");
            throw e;
        }
    }

    @Override
    public ReviewGroupCycleAdto getReviewGroupCycleAdto(PssUserOrGroup user, long reviewGroupCycleId) {
        try {
            try (ReviewGroupCycleRepository recordingGroupCycleRepository =
                         this.entityRepositoryFactory.createReadOnly(ReviewGroupCycleRepository.class)) {
                ReviewGroupCycle cycle = recordingGroupCycleRepository.get(reviewGroupCycleId);
                if (cycle == null) {
                    return null;
                }
                boolean hasVideo = recordingReviewAllocationService.checkCycleHasMoreReviews(cycle, user);
                return ReviewGroupCycleAdto.fromEntity(cycle, hasVideo);
            }
        } catch (Exception e) {
            this.log.error(e, "Error fetching latest review cycle");
            throw e;
        }
    }

    @Override
    public CyclePooledReviewAdto getNextReviewAdto(PssUserOrGroup user, long reviewCycleId) {
        ReviewGroupCycleDao.ReviewGroupCycleWithCounts reviewCycleWithCounts = getReviewGroupCycleWithCounts(reviewCycleId);
        if (reviewCycleWithCounts == null) {
            return null;
        }
        ReviewGroupCycle reviewCycle = reviewCycleWithCounts.reviewGroupCycle();
        // Any status other than STARTED is refused, including cycles that have not begun yet,
        // although the warning text speaks of completed cycles.
        if (reviewCycle.getReviewCycle().getCycleStatus() != CycleStatus.STARTED) {
            log.warn("User '%s' is trying to get review for already completed cycle which ended %s", user.getUsername(), reviewCycle.getReviewCycle().getScheduledEnd());
            return null;
        }

        ReviewGroup reviewGroup = reviewCycle.getReviewGroup();
        // Membership is checked as the user holding the review group's own user as a principal,
        // not by comparing ids directly.
        if (!userRelationsLogic.hasPrincipal(user.getId(), reviewGroup.getUser().getId())) {
            log.warn("User '%s' is not part of review cycle group '%s', not providing review", user.getUsername(), reviewGroup.getUser().getUsername());
            return null;
        }
        // Allocation is delegated entirely; the counts fetched at the start are reused in the DTO
        // and are not refreshed after this allocation.
        CyclePooledReview newlyAllocatedReview = recordingReviewAllocationService.getAllocatedVideo(reviewCycle, user);
        if (newlyAllocatedReview == null) {
            return null;
        }
        return CyclePooledReviewAdto.fromCyclePooledReview(newlyAllocatedReview, reviewCycleWithCounts);
    }

    @Override
    public RecordingReviewResultAdto createRecordingReviewResult(RecordingReviewResultAdto recordingReviewResultAdto, PssVisit pssVisit, CFLocale locale) {
        long recordingReviewId = recordingReviewResultAdto.recordingReviewId;
        try {
            try (CyclePooledReviewRepository recordingReviewRepo =
                         this.entityRepositoryFactory.create(CyclePooledReviewRepository.class)) {
                CyclePooledReview recordingReviewResult = recordingReviewRepo.get(recordingReviewId);
                // An unknown id returns null instead of an error, so callers cannot tell it apart
                // from a failure caught below.
                if (recordingReviewResult == null) {
                    this.log.info("Recording review result not found for id: %s", recordingReviewId);
                    recordingReviewRepo.saveChanges();
                    return null;
                }

                // The field set is kept so the same definitions can be used again when building
                // the response fields.
                CustomFieldSet customFieldSet = appendCustomFieldSet(recordingReviewResult, recordingReviewResultAdto, pssVisit);
                recordingReviewResult.setReviewStatus(ReviewStatus.COMPLETE);
                recordingReviewResult.setSubmissionTime(DateUtil.getNow());

                // The audit callback is registered before saving so it is tied to this save rather
                // than running on its own.
                recordingReviewRepo.onSaveChanges(() -> auditSavedResult(recordingReviewResult));
                recordingReviewRepo.saveChanges();

                // The entity is fetched again after the save so the response reflects what the
                // repository holds rather than only the in-memory object.
                CyclePooledReview recordingReviewResultFromDatabase = recordingReviewRepo.get(recordingReviewId);
                RecordingReviewResultAdto resultAdto = new RecordingReviewResultAdto();
                resultAdto.recordingReviewId = recordingReviewResultFromDatabase.getId();

                // Allowed actions are worked out for the logged-in user and this review id, and
                // they shape which custom field DTOs are produced.
                RecordingReviewAllowedActions allowedActions = allowedActionsFactory.create(pssVisit.getLoggedInUser(), recordingReviewResultFromDatabase.getId());
                resultAdto.customFields = CustomFieldResourceUtil.createAdtos(
                        recordingReviewResultFromDatabase, customFieldSet, allowedActions, pssVisit.getClientBundle(), locale
                );
                return resultAdto;
            }
        } catch (Exception e) {
            // Unlike the read methods, errors here are swallowed and turned into a null result.
            this.log.error(e, "Error creating recording review result");
            return null;
        }
    }

    @Override
    public PssUserOrGroup getReviewOwner(RecordingReviewResultAdto recordingReviewResultAdto) {
        // A missing DTO or a non-positive id is treated as "no owner" without touching the
        // database.
        if (recordingReviewResultAdto == null || recordingReviewResultAdto.recordingReviewId <= 0) {
            return null;
        }

        // Both repositories come from one shared read-only context, and all three resources are
        // closed in reverse order when the block ends.
        try (EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext readOnlyContext = entityRepositoryFactory.toFactoryWithSharedReadOnlyContext();
             CyclePooledReviewRepository cyclePooledReviewRepository = readOnlyContext.create(CyclePooledReviewRepository.class);
             PssUserAndGroupRepository pssUserRepository = readOnlyContext.create(PssUserAndGroupRepository.class)) {

            CyclePooledReview review = cyclePooledReviewRepository.get(recordingReviewResultAdto.recordingReviewId);
            if (review == null) {
                log.warn("Request for review owner for non existent review with ID '%s'", recordingReviewResultAdto.recordingReviewId);
                return null;
            }

            String reviewerName = review.getReviewerUsername();
            // The owner is looked up by the reviewer username stored on the review, so a renamed
            // or removed user can give null.
            return pssUserRepository.findByName(reviewerName, false);
        }
    }

    @Override
    public void grantAccessForPlaybackReasonIfRequired(String recordingIdentifier, PssVisit pssVisit, AuditSession auditSession) {
        Instant playbackReasonThreshold = this.settingsController.getPlaybackReasonRequiredRecordingTimeThreshold();
        if (playbackReasonThreshold == null) {
            return;
        }
        List<VideoFile> allVideoFilesInRecording = getUnjoinedVideoFilesInRecording(recordingIdentifier);
        for (VideoFile videoFile : allVideoFilesInRecording) {
            grantAndLogAccess(videoFile, playbackReasonThreshold, pssVisit, auditSession);
        }
    }

    private List<VideoFile> getUnjoinedVideoFilesInRecording(String recordingIdentifier) {
        try (VideoFileRepository repo = this.entityRepositoryFactory.createReadOnly(VideoFileRepository.class)) {
            // The identifier must be a UUID string; a malformed value makes UUID.fromString throw
            // IllegalArgumentException before any query runs.
            UUID uuid = UUID.fromString(recordingIdentifier);
            return repo.getUnjoinedVideoFilesInRecording(uuid);
        }
    }

    private void grantAndLogAccess(VideoFile videoFile, Instant playbackReasonRequiredThreshold, PssVisit pssVisit, AuditSession auditSession) {
        // The playback reason is audited only when a permission was newly granted, so repeated
        // playback of the same file in one visit logs it once.
        if (grantAccessToVideoFileIfRequired(videoFile, playbackReasonRequiredThreshold, pssVisit)) {
            this.recordingReviewAuditService.logPlaybackReason(videoFile, auditSession);
        }
    }

    /**
     * Returns true only when the file started strictly before the threshold and the visit did not
     * already hold PLAY permission for it.
     */
    private boolean grantAccessToVideoFileIfRequired(VideoFile videoFile, Instant playbackReasonRequiredThreshold, PssVisit pssVisit) {
        Date startTimeStamp = videoFile.getStartTimeStamp();
        // Files without a start timestamp cannot be compared with the threshold and are never
        // granted anything.
        if (startTimeStamp == null) {
            return false;
        }
        // A file starting exactly at the threshold instant is not before it, so it gets no grant.
        if (startTimeStamp.toInstant().isBefore(playbackReasonRequiredThreshold)) {
            if (!pssVisit.hasSpecificPermission(SpecificActionPermission.ObjectType.VIDEO, videoFile.getId(), SpecificActionPermission.ActionType.PLAY)) {
                SpecificActionPermission specialPermissionOnFile = new SpecificActionPermission(
                        SpecificActionPermission.ObjectType.VIDEO, videoFile.getId(), SpecificActionPermission.ActionType.PLAY);
                // The permission is added to the visit, so it lasts for that visit and is not
                // stored on the file.
                pssVisit.grantSpecificPermission(specialPermissionOnFile);
                return true;
            }
        }

        return false;
    }

    private CustomFieldSet appendCustomFieldSet(CyclePooledReview recordingReviewResult, RecordingReviewResultAdto recordingReviewResultAdto, PssVisit pssVisit) {
        // Always uses the RECORDING_REVIEW field family, whatever fields the DTO carries.
        CustomFieldSet customFieldSet = this.customFieldsLogic.getFieldSet(CustomFieldFamily.RECORDING_REVIEW);
        Map<CustomField, Variant> customFields = CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(customFieldSet,
                recordingReviewResult, recordingReviewResultAdto.customFields, pssVisit, false);
        // The parsed map replaces the review's result as a whole rather than being merged into it.
        recordingReviewResult.setResult(customFields);
        return customFieldSet;
    }

    /**
     * Gathers the cycle start, goal target and name, group username and completed count for the
     * submitted-review audit record.
     */
    private void auditSavedResult(CyclePooledReview reviewResult) {
        ReviewGroupCycle userReviewCycle = reviewResult.getReviewGroupCycle();
        Date cycleStartDate = userReviewCycle.getReviewCycle().getScheduledStart();
        ReviewGoal reviewGoal = userReviewCycle.getReviewGoal();
        ReviewGroup reviewGroup = userReviewCycle.getReviewGroup();
        ReviewGroupCycleDao.ReviewGroupCycleWithCounts reviewGroupCycleWithCounts = getReviewGroupCycleWithCounts(userReviewCycle);
        // If no counts come back, the audit reports zero completed reviews rather than failing.
        int completed = reviewGroupCycleWithCounts == null ? 0 : reviewGroupCycleWithCounts.complete();
        recordingReviewAuditService.logReviewSubmitted(
                reviewResult.getRecordingId().toString(),
                completed,
                reviewGoal.getTarget(),
                reviewGroup.getUser().getUsername(),
                reviewGoal.getName(),
                cycleStartDate
        );
    }

    /**
     * Entity overload; it only takes the cycle's id and queries the counts in a fresh read-only
     * repository.
     */
    private ReviewGroupCycleDao.ReviewGroupCycleWithCounts getReviewGroupCycleWithCounts(ReviewGroupCycle reviewGroupCycle) {
        try (ReviewGroupCycleRepository reviewGroupCycleRepository = this.entityRepositoryFactory.createReadOnly(ReviewGroupCycleRepository.class)) {
            return reviewGroupCycleRepository.getCounts(reviewGroupCycle.getId());
        }
    }

    /**
     * Id overload used by getNextReviewAdto; a null result there yields no review.
     */
    private ReviewGroupCycleDao.ReviewGroupCycleWithCounts getReviewGroupCycleWithCounts(long id) {
        try (ReviewGroupCycleRepository reviewGroupCycleRepository = this.entityRepositoryFactory.createReadOnly(ReviewGroupCycleRepository.class)) {
            return reviewGroupCycleRepository.getCounts(id);
        }
    }
}
