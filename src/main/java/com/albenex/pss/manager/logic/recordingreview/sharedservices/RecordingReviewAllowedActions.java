/*
 * Decides custom field visibility for one recording review once, at construction. It loads the
 * review, resolves the reviewer username to a user or group, and stores whether the logged-in user
 * belongs to it. Both interface checks return that stored flag for every field.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.recordingreview.CyclePooledReview;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.CyclePooledReviewRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserAndGroupRepository;
import com.albenex.pss.manager.webserver.api.CustomFieldHolderAllowedActions;

/**
 * Recording review Custom Fields authorisation. Custom Fields of a recording review are visible
 * only when the logged-in user is in the review's reviewer user or group.
 */
public class RecordingReviewAllowedActions implements CustomFieldHolderAllowedActions {

    /**
     * Fixed for the object's lifetime; later changes to the review or to group membership are not
     * seen.
     */
    private final boolean isVisible;

    public RecordingReviewAllowedActions(EntityRepositoryFactory entityRepositoryFactory, PssLoggedInUser loggedInUser,
                                         Long recordingReviewId) {
        // Both repositories read through one shared read-only context, which is closed with them
        // once the check is made.
        try (final EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext readOnlyContext =
                        entityRepositoryFactory.toFactoryWithSharedReadOnlyContext();
                final CyclePooledReviewRepository cyclePooledReviewRepository =
                        readOnlyContext.create(CyclePooledReviewRepository.class);
                final PssUserAndGroupRepository userRepository =
                        readOnlyContext.create(PssUserAndGroupRepository.class)) {
            CyclePooledReview recordingReview = cyclePooledReviewRepository.get(recordingReviewId);
            // The review holds the reviewer only as a username, so it is resolved back to an
            // entity for the isInGroup check.
            PssUserOrGroup reviewGroup = userRepository.findByName(recordingReview.getReviewerUsername(), false);
            isVisible = loggedInUser.isInGroup(reviewGroup);
        }
    }

    @Override
    public boolean isVisibleCustomField(CustomField customField) {
        return isVisible;
    }

    @Override
    public boolean canViewEmptyCustomFields() {
        return isVisible;
    }
}
