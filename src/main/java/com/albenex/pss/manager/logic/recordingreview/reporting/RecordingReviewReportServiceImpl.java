/*
 * Answers report queries by resolving the supervisor and operator IDs to user-or-group entities,
 * handing them with the time range and incomplete flag to the review repository, and mapping each
 * returned review to a report DTO. Both repositories are created from one factory with a shared
 * read-only context. A null ID is passed on as null, while an ID with no entity stops the query
 * with EntityNotFoundException.
 */
package com.albenex.pss.manager.logic.recordingreview.reporting;

import com.albenex.pss.manager.model.recordingreview.RecordingReview;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserAndGroupRepository;
import com.albenex.pss.manager.repositories.RecordingReviewRepository;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewReportAdto;
import com.albenex.pss.util.CollectionUtil;

import jakarta.persistence.EntityNotFoundException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class RecordingReviewReportServiceImpl implements RecordingReviewReportService {
    private final EntityRepositoryFactory entityRepositoryFactory;

    public RecordingReviewReportServiceImpl(EntityRepositoryFactory entityRepositoryFactory) {
        this.entityRepositoryFactory = entityRepositoryFactory;
    }

    @Override
    public List<RecordingReviewReportAdto> getReviewsForReports(Long supervisorId, Long operatorId, Date startTimestamp, Date endTimestamp, boolean returnIncompleteReviews) {
        // Try-with-resources closes these in reverse order: both repositories first, then the
        // shared-context factory that created them.
        try (
            var sharedContextFactory = entityRepositoryFactory.toFactoryWithSharedReadOnlyContext();
            var userOrGroupRepo = sharedContextFactory.create(PssUserAndGroupRepository.class);
            var recordingReviewRepo = sharedContextFactory.create(RecordingReviewRepository.class);
        ) {
            // These role labels are used only in the not-found message.
            String supervisor = "Supervisor";
            String operator = "Operator";
            PssUserOrGroup supervisorEntity = getSupervisorOrOperator(supervisorId, userOrGroupRepo, supervisor);
            PssUserOrGroup operatorEntity = getSupervisorOrOperator(operatorId, userOrGroupRepo, operator);
            List<RecordingReview> recordingReviewEntities = recordingReviewRepo.getReviewsForReports(supervisorEntity, operatorEntity, startTimestamp, endTimestamp, returnIncompleteReviews);
            return getRecordingReviewReportAdtos(recordingReviewEntities);
        }
    }

    /**
     * A null ID returns null, so the repository query gets no entity for that role. Otherwise the
     * entity is loaded, and a missing one throws with the role label, e.g. ID 7 for the operator
     * gives "Operator with ID 7 not found".
     */
    private PssUserOrGroup getSupervisorOrOperator(Long userId, PssUserAndGroupRepository userOrGroupRepo, String role) {
        if (userId == null) {
            return null;
        }

        PssUserOrGroup userEntity = userOrGroupRepo.getById(userId, true);
        if (userEntity == null) {
            throw new EntityNotFoundException(role + " with ID " + userId + " not found");
        }

        return userEntity;
    }

    private List<RecordingReviewReportAdto> getRecordingReviewReportAdtos(List<RecordingReview> recordingReviewEntities) {
        // An empty result returns an immutable empty list; otherwise each review maps through
        // fromEntity in repository order, and Stream.toList also yields an unmodifiable list.
        if (CollectionUtil.isEmpty(recordingReviewEntities)) {
            return Collections.emptyList();
        }
        return recordingReviewEntities.stream()
                .map(RecordingReviewReportAdto::fromEntity)
                .toList();
    }
}
