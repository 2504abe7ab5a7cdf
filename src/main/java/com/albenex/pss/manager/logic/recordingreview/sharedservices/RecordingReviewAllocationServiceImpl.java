/*
 * Allocates recordings to reviewers within a review group cycle. Both public methods first look up
 * the user's incomplete pooled review in a read-only repository. Only if there is none do they
 * build a VideoFileFilter from the current cycle config and the review group's supervisor user,
 * with excludeReviewedRecordings set. getAllocatedVideo then takes one random matching video and
 * saves a new ALLOCATED CyclePooledReview for it, while checkCycleHasMoreReviews only counts the
 * matches.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.logic.recordingreview.recordingallocations.services.ExpressionParserProvider;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.recordingreview.CyclePooledReview;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewStatus;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.CyclePooledReviewRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * {@link RecordingReviewAllocationService} implementation which uses the {@link RecordingReviewCycleConfig}
 * filter definition to find videos by the filter criteria.
 */
@Primary
@Service
public class RecordingReviewAllocationServiceImpl implements RecordingReviewAllocationService {

    private final Log log;
    private final SettingsController settingsController;
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final ExpressionParserProvider expressionParserProvider;

    public RecordingReviewAllocationServiceImpl(FactoriesConfiguration.LogFactory logFactory,
                                                SettingsController settingsController,
                                                EntityRepositoryFactory entityRepositoryFactory,
                                                ExpressionParserProvider expressionParserProvider) {
        // The logger is created per class through the injected factory and is used only to report
        // advanced filter parse failures.
        this.log = logFactory.create(RecordingReviewAllocationServiceImpl.class);
        this.settingsController = settingsController;
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.expressionParserProvider = expressionParserProvider;
    }

    @Override
    public CyclePooledReview getAllocatedVideo(ReviewGroupCycle reviewCycle, PssUserOrGroup user) {
        // This lookup uses its own read-only repository, closed before any write, so a user who
        // already has an open review is given it and nothing is saved.
        try (final CyclePooledReviewRepository recordingReviewRepository = entityRepositoryFactory.createReadOnly(
                CyclePooledReviewRepository.class))
        {
            final CyclePooledReview assignedReview = recordingReviewRepository.getIncompleteReviewForUser(user, reviewCycle);
            if ( assignedReview != null ) {
                return assignedReview;
            }
        }

        // Videos are filtered by the review group's supervisor user, not by the reviewer asking
        // for work.
        final PssUserOrGroup targetSupervisor = reviewCycle.getReviewGroup().getUser();
        final VideoFileFilter filter = getVideoFileFilter(targetSupervisor);

        // Both repositories come from one shared context, so the video read and the review save
        // happen in the same context.
        try (final EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext sharedContext =
                     entityRepositoryFactory.toFactoryWithSharedContext();
             final VideoFileRepository videoFileRepository = sharedContext.create(VideoFileRepository.class);
             final CyclePooledReviewRepository cyclePooledReviewRepository =
                     sharedContext.create(CyclePooledReviewRepository.class))
        {
            // RANDOM order with PagedSearchSpec(0, 1) asks for a single result. With 40 matching
            // videos, one of them is returned at random and the rest are not loaded.
            List<VideoFile> videos = videoFileRepository.find( filter, VideoFileSortOrder.RANDOM, new PagedSearchSpec(0,1) )
                    .getResults();
            // With no eligible video the shared context's changes are saved and null is returned,
            // which callers must treat as nothing left to allocate.
            if (videos.isEmpty()) {
                sharedContext.saveChanges();
                return null;
            }
            VideoFile video = videos.getFirst();

            // The new review records the video's operator and recording identifier, the requesting
            // user as reviewer, and the cycle it belongs to.
            CyclePooledReview cyclePooledReview = new CyclePooledReview();
            cyclePooledReview.setOperatorUsername(video.getOperator().getUsername());
            cyclePooledReview.setRecordingId(video.getRecordingIdentifier());
            cyclePooledReview.setReviewerUsername(user.getUsername());
            cyclePooledReview.setReviewStatus(ReviewStatus.ALLOCATED);
            cyclePooledReview.setReviewGroupCycle(reviewCycle);

            // save registers the review and saveChanges commits it before returning, so the caller
            // receives a stored entity.
            cyclePooledReviewRepository.save(cyclePooledReview);
            cyclePooledReviewRepository.saveChanges();
            return cyclePooledReview;
        }
    }

    @Override
    public boolean checkCycleHasMoreReviews(ReviewGroupCycle reviewGroupCycle, PssUserOrGroup user) {
        try (final CyclePooledReviewRepository recordingReviewRepository = entityRepositoryFactory.createReadOnly(
                CyclePooledReviewRepository.class))
        {
            // An open review alone means there is more to do, so no video query is needed.
            final CyclePooledReview assignedReview = recordingReviewRepository.getIncompleteReviewForUser(user, reviewGroupCycle);
            if ( assignedReview != null ) {
                return true;
            }
        }

        final PssUserOrGroup targetSupervisor = reviewGroupCycle.getReviewGroup().getUser();
        final VideoFileFilter filter = getVideoFileFilter(targetSupervisor);
        try (final VideoFileRepository videoFileRepository = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            // Counts with the same filter getAllocatedVideo uses, so true means an allocation call
            // should find a video.
            final int videoCount = videoFileRepository.findCount( filter );
            return videoCount > 0;
        }
    }

    /**
     * Reads the cycle config on every call, so config changes apply to the next allocation. It
     * sets the duration bounds, requires a recording ID, limits results to the given supervisor
     * and excludes reviewed recordings.
     */
    private VideoFileFilter getVideoFileFilter(PssUserOrGroup reviewGroupUser) {
        final RecordingReviewCycleConfig reviewCycleConfig = settingsController.getRecordingReviewCycleConfig();

        final VideoFileFilter filter = new VideoFileFilter();
        filter.minRecordingDuration = reviewCycleConfig.minRecordingDuration;
        filter.maxRecordingDuration = reviewCycleConfig.maxRecordingDuration;
        filter.requireRecordingId = true;
        filter.supervisors = List.of( reviewGroupUser );
        // An advanced filter that fails to parse is not applied.
        filter.expression = StringUtil.isEmpty( reviewCycleConfig.advancedFilter ) ? null
                : parseAdvancedFilter( reviewCycleConfig.advancedFilter );
        filter.excludeReviewedRecordings = true;
        return filter;
    }

    /**
     * Parses with every custom field accepted. Any exception is logged with the filter text and
     * swallowed, and the resulting null leaves the filter without an expression.
     */
    private Expression parseAdvancedFilter(String advancedFilter) {
        try {
            return expressionParserProvider.tryParseAdvancedFilter(advancedFilter,
                        // All custom fields are accepted.
                        field -> true);
        } catch (Exception e) {
            log.error( e, "Failure parsing filter expression %s, could not apply filter", advancedFilter );
            return null;
        }
    }
}
