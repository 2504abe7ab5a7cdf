/*
 * Spring component holding the repository factory, so callers need only the logged-in user and
 * review ID to build a RecordingReviewAllowedActions. Each call creates a new instance, which runs
 * its repository lookups at once.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;

import org.springframework.stereotype.Component;

/**
 * Creates {@link RecordingReviewAllowedActions} for a logged-in user and a recording review.
 */
@Component
public class RecordingReviewAllowedActionsFactory {

    private final EntityRepositoryFactory entityRepositoryFactory;

    public RecordingReviewAllowedActionsFactory(EntityRepositoryFactory entityRepositoryFactory) {
        this.entityRepositoryFactory = entityRepositoryFactory;
    }

    public RecordingReviewAllowedActions create(PssLoggedInUser loggedInUser, Long recordingReviewId) {
        return new RecordingReviewAllowedActions(entityRepositoryFactory, loggedInUser, recordingReviewId);
    }
}
