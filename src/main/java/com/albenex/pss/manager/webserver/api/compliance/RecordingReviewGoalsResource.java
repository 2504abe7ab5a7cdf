/*
 * Exposes the recording review workflow to callers holding RANDOM_REVIEW. It lists the review
 * goals available to the logged-in user, locates one goal's sub-resource, serves custom fields of
 * the RECORDING_REVIEW family, and accepts completed reviews. Submission runs in a fixed order:
 * validate the body, check that the logged-in user has a positive ID, look up the review's owner,
 * test the visit's user against that owner, then create the result and answer 201. The annotations
 * also publish the class in the OpenAPI description under "Recording Reviews".
 */
package com.albenex.pss.manager.webserver.api.compliance;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewService;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.CustomFieldsResource;
import com.albenex.pss.manager.webserver.api.PssResourceContext;
import com.albenex.pss.manager.webserver.api.PssSubResource;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewResultAdto;
import com.albenex.pss.manager.webserver.api.dto.ReviewGroupCycleAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.List;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/** Resource for managing review goals */
@Controller
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Tag(name="Recording Reviews")
@IncludeInOpenApi
@Description(title="Recording Reviews", value="The recording reviews resource provides endpoints "+
	"for supervisors to randomly review recordings of their supervisees")
@SecurityRequirements({
	@SecurityRequirement(name="Api-Key-Basic"),
	@SecurityRequirement(name="Api-Key-Digest")
	})
@PssPermissionRequired(PssPermission.RANDOM_REVIEW)
public class RecordingReviewGoalsResource extends PssSubResource {

  private final RecordingReviewService recordingReviewService;

  // Receives its service from ComplianceResource, while the goal sub-resources fetch their own
  // from the dependency resolver.
  public RecordingReviewGoalsResource(
      PssResourceContext resourceContext, 
      RecordingReviewService recordingReviewService) {
      
    super(resourceContext);
    this.recordingReviewService = recordingReviewService;
  }
    
  /** Get list of available review goals */
  @GET
  @Path("/goals")
  public List<ReviewGroupCycleAdto> getReviewCycles() {
    var loggedInUser = getLoggedInPssUser();
    // A missing user, or one without a positive ID, gets a 401 before the service is called.
    validateLoggedInUser(loggedInUser);
    return recordingReviewService.getReviewGroupCycles(loggedInUser, true);
  }
  
  // Sub-resource locator with no HTTP method: every request under /goals/{goalId} builds a new
  // RecordingReviewGoalResource bound to that goalId.
  @Path("/goals/{goalId}")
  public RecordingReviewGoalResource goalResource(@PathParam("goalId") long goalId) {
    return new RecordingReviewGoalResource(
        getResourceContext(), 
        dependencyResolver().getInstanceOf(RecordingReviewService.class),
        goalId);
  }
  
  /** Get custom fields */
  @Path("/customFields")
  public CustomFieldsResource getCustomFields() {
    // Custom fields are served by the shared CustomFieldsResource, restricted here to the
    // RECORDING_REVIEW family.
    return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.RECORDING_REVIEW);
  }
  
  /** Create a review result */
  @POST
  @Description(value="Submit the result of a completed recording review")
  @Path("/recordingReviewResult")
  @Operation(
      summary = "Create a recording review result",
      description = "Save the logged-in user's completed recording review",
      responses = {
        @ApiResponse(
            responseCode = "201", 
            description = "Successfully created the review results"),
        @ApiResponse(
            responseCode = "400", 
            description = "Invalid request"),
        @ApiResponse(
            responseCode = "401", 
            description = "Unable to authenticate request. Session may have expired"),
        @ApiResponse(
            responseCode = "403", 
            description = "Insufficient permissions to save review")
      })
  public Response createRecordingReviewResult(
      @Parameter(schema=@Schema(implementation=RecordingReviewResultAdto.class),description="Recording review result to create")
      RecordingReviewResultAdto recordingReviewResult) {
    
    // The body is checked first, so a null or ID-less result is a 400 before the logged-in user is
    // examined.
    validateRecordingReviewResult(recordingReviewResult);
    PssUserOrGroup loggedInUser = getLoggedInPssUser();
    validateLoggedInUser(loggedInUser);
    PssUserOrGroup reviewOwner = recordingReviewService.getReviewOwner(recordingReviewResult);
    // If no owner is found for the review, the response is a 404.
    if (reviewOwner == null) {
      throw notFound();
    }
    // Nothing is written until this ownership check passes; a result for a review the user does
    // not own is rejected with a 403.
    validateReviewOwnerAgainstLoggedInUser(reviewOwner, loggedInUser);
    var result = recordingReviewService.createRecordingReviewResult(
        recordingReviewResult, getVisit(), getLocale());
    if (result == null) {
      // A null result from the service is treated as a failure and answered with a 500.
      throw serverError("Failed to create recording review result");
    }
    // Answers 201 Created, with the created result as the body.
    return Response.status(Status.CREATED).entity(result).build();
  }
  
  /** Validate that a user has a valid ID */
  private void validateLoggedInUser(PssUserOrGroup loggedInUser) {
    if (isUserIdInvalid(loggedInUser)) {
      throw webException(Status.UNAUTHORIZED, "Could not get logged in user");
    }
  }
  
  /** Validate the logged in user against the review owner */
  private void validateReviewOwnerAgainstLoggedInUser(
      PssUserOrGroup reviewOwner, 
      PssUserOrGroup loggedInUser) {
   
    if (isUserIdInvalid(reviewOwner)) {
      throw badRequest("Could not get review owner");
    }
    // Ownership is decided by asking the visit's logged-in user whether it isInGroup the owner,
    // and a false answer is a 403.
    if (!getVisit().getLoggedInUser().isInGroup(reviewOwner)) {
      throw forbidden("Invalid ID on review result - user does not own the review");
    }
  }
  
  /** Check whether a user has a valid ID */
  private boolean isUserIdInvalid(PssUserOrGroup user) {
    
    // A missing user, a null ID, or an ID of 0 or below all count as invalid; for example, a user
    // with ID 0 fails.
    return user == null || user.getId() == null || user.getId() <= 0L;
  }
  
  /** Validate the submitted review result */
  private void validateRecordingReviewResult(RecordingReviewResultAdto recordingReviewResult) {
    
    // A missing body or a recordingReviewId of 0 or below is a 400. Whether the ID refers to a
    // real review is checked later by the owner lookup.
    if (recordingReviewResult == null || recordingReviewResult.recordingReviewId <= 0) {
      throw badRequest("Review result is invalid");
    }
  }
}
