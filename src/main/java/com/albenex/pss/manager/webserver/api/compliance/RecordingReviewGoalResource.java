/*
 * Serves a single review goal, identified by the goalId that RecordingReviewGoalsResource captures
 * from the path. It returns the logged-in user's review group cycle for that goal and the next
 * outstanding review. Both endpoints require a logged-in PSS user, answering 403 otherwise, and
 * pass that user with the goal ID to RecordingReviewService.
 */
package com.albenex.pss.manager.webserver.api.compliance;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewService;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.PssResourceContext;
import com.albenex.pss.manager.webserver.api.PssSubResource;
import com.albenex.pss.manager.webserver.api.dto.CyclePooledReviewAdto;
import com.albenex.pss.manager.webserver.api.dto.ReviewGroupCycleAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;

/** Recording review goal resource */
@PssPermissionRequired(PssPermission.RANDOM_REVIEW)
public class RecordingReviewGoalResource extends PssSubResource {

  private final RecordingReviewService recordingReviewService;
  /**
   * Fixed for the life of the instance, so every call on this resource reads the same goal.
   */
  private final long goalId;
  
  /** Instantiate from context */
  protected RecordingReviewGoalResource(
      PssResourceContext resourceContext, 
      RecordingReviewService recordingReviewService,
      long goalId) {

    super(resourceContext);
    this.recordingReviewService = recordingReviewService;
    this.goalId = goalId;
  }
  
  /** Get Review Group Cycle */
  @GET
  public ReviewGroupCycleAdto getReviewGroupCycle() {
    
    var loggedInUser = getLoggedInPssUserOrForbidden();
    var cycle = recordingReviewService.getReviewGroupCycleAdto(loggedInUser, goalId);
    // A null cycle from the service is reported as 404.
    if (cycle == null) {
      throw notFound();
    }
    return cycle;
  }
  
  /** Get the next outstanding review for a goal */
  @GET
	@Path("/nextOutstanding")
  public CyclePooledReviewAdto getNextReview() {
    
    var loggedInUser = getLoggedInPssUserOrForbidden();
    var nextReview = recordingReviewService.getNextReviewAdto(
        loggedInUser, goalId);
    if (nextReview == null) {
      // Running out of reviews is signalled by throwing with status 204, so the client receives a
      // no-content response rather than a review.
      throw new WebApplicationException("No more reviews", 204);
    }
    // Grant playback access to the review's recording if required
    recordingReviewService.grantAccessForPlaybackReasonIfRequired(
        nextReview.recordingIdentifier, getVisit(), getAuditSession());
    // Access is granted before the review is returned, so the recording is playable by the time
    // the client receives it.
    return nextReview;
  }
  
  /** Throw a forbidden exception if the user is not logged in */
  private PssUserOrGroup getLoggedInPssUserOrForbidden() {
    
    // getLoggedInPssUser may yield null, and this turns that into a 403 so the service never
    // receives a null user.
    var loggedInUser = getLoggedInPssUser();
    if (loggedInUser == null) {
      throw forbidden();
    }
    return loggedInUser;
  }
}
