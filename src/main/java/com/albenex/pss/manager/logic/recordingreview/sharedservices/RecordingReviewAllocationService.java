/*
 * Defines how reviewers receive recordings within a review group cycle: one call allocates or
 * returns a review, the other reports whether one is still available.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.manager.model.recordingreview.CyclePooledReview;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

/**
 * Both methods look first for the user's open incomplete review, so a user with unfinished work
 * gets that review again rather than a new one.
 */
public interface RecordingReviewAllocationService {

    /**
     * Allocates a video for the specified group user. The method checks if there is any
     * existing incomplete pooled review already assigned to the user, and returns it if available.
     *
     * Otherwise, the method picks one at random from videos matching the group filters
     * that haven't been reviewed yet.
     */
    CyclePooledReview getAllocatedVideo(ReviewGroupCycle reviewCycle, PssUserOrGroup user);

    /**
     * Checks if the user has an open incomplete review assigned, or that there are additional videos
     * to be assigned for review.
     */
    boolean checkCycleHasMoreReviews(ReviewGroupCycle reviewGroupCycle, PssUserOrGroup user);
}
