/*
 * Exposes review goals as JSON over JAX-RS for listing, fetching, creating, updating and deleting,
 * each by delegating to ReviewGoalsService and turning its nulls and exceptions into HTTP errors.
 * Viewing needs the class-level view permission, while writes also need the edit permission, and
 * readers without edit rights get DTOs marked readonly. Requests under a goal's users path go to a
 * ReviewGoalGroupsResource built for that goal id, which shares this resource's goal service and
 * context. The OpenAPI and WADL annotations only describe the endpoints, their security schemes
 * and their response codes.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.recordingreview.goals.ReviewGoalDeleteException;
import com.albenex.pss.manager.logic.recordingreview.goals.ReviewGoalGroupsService;
import com.albenex.pss.manager.logic.recordingreview.goals.ReviewGoalUpdateException;
import com.albenex.pss.manager.logic.recordingreview.goals.ReviewGoalsService;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.ReviewGoalAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import java.util.List;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/**
 * The class-level permission is the floor for every method, including the users locator; methods
 * add stricter permissions on top of it.
 */
@Controller
@Consumes("application/json")
@Produces("application/json")
@Tag(name = "Recording Review Goals")
@IncludeInOpenApi
@Description(title = "Recording Review Goals",
             value = "The recording reviews goals resource provides endpoints for administrators to configure recording review goals")
@PssPermissionRequired(PssPermission.RECORDING_REVIEW_GOALS_VIEW)
@SecurityRequirements({
        @SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest")}
)
public class ReviewGoalsResource extends PssSubResource {

    private static final Log LOG = Log.makeLog();

    private final ReviewGoalsService reviewGoalsService;

    protected ReviewGoalsResource(PssResourceContext resourceContext, ReviewGoalsService reviewGoalsService) {
        super(resourceContext);

        this.reviewGoalsService = reviewGoalsService;
    }

    @GET
    @Description("Get the review goals")
    @Operation(summary = "Get the review goals",
               responses = {
                       @ApiResponse(responseCode = "200", description = "Successfully fetched the review goals"),
                       @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired"),
                       @ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve review goals")
               })
    public List<ReviewGoalAdto> get() {
        // Only callers without edit rights have readonly forced to true on each DTO; for editors,
        // the value the service put there is returned as it is.
        List<ReviewGoalAdto> goals = reviewGoalsService.getGoals();

        if(!hasPermission(PssPermission.RECORDING_REVIEW_GOALS_EDIT)) {
            goals.forEach(goal -> goal.readonly = true);
        }

        return goals;
    }

    @GET
    @Path("/{goalId:\\d+}")
    @Description("Get a specific review goal")
    @Operation(summary = "Get a specific review goal",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfully fetched the review goal"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve review goal"),
                    @ApiResponse(responseCode = "404", description = "Review goal not found by ID")
            })
    public ReviewGoalAdto get(@PathParam("goalId") long goalId) {
        // Null from the service means there is no goal with this id, and it becomes 404.
        ReviewGoalAdto goal = reviewGoalsService.getGoal(goalId);
        if (goal == null) {
            throw notFound();
        }

        // Unlike the list, this always sets readonly explicitly: true when the caller lacks the
        // edit permission and false otherwise.
        goal.readonly = !hasPermission(PssPermission.RECORDING_REVIEW_GOALS_EDIT);

        return goal;
    }

    @POST
    @PssPermissionRequired(PssPermission.RECORDING_REVIEW_GOALS_EDIT)
    @Description("Create a new review goal")
    @Operation(summary = "Create a new review goal",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfully created new review goal"),
                    @ApiResponse(responseCode = "400", description = "Request data is invalid, see body"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve review goal")
            })
    public ReviewGoalAdto create(ReviewGoalAdto createAdto) {
        try {
            // A ReviewGoalUpdateException from the service marks invalid input; it is logged, and
            // its message becomes the body of a 400 response.
            return reviewGoalsService.createGoal(createAdto);
        } catch (ReviewGoalUpdateException e) {
            LOG.error(e, "Failed to create new review goal");
            throw badRequest(e.getMessage());
        }
    }

    @PUT
    @Path("/{goalId:\\d+}")
    @PssPermissionRequired(PssPermission.RECORDING_REVIEW_GOALS_EDIT)
    @Description("Update a review goal")
    @Operation(summary = "Update a new review goal",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfully updated review goal"),
                    @ApiResponse(responseCode = "400", description = "Request data is invalid, see body"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve review goal")
            })
    public ReviewGoalAdto update(@PathParam("goalId") long goalId, ReviewGoalAdto updateAdto) {
        try {
            // A null result means the goal id does not exist and gives 404; invalid data is
            // reported through the exception below as 400.
            ReviewGoalAdto goal = reviewGoalsService.updateGoal(goalId, updateAdto);
            if (goal == null) {
                throw notFound();
            }

            return goal;
        } catch (ReviewGoalUpdateException e) {
            LOG.error(e, "Failed to update review goal");
            throw badRequest(e.getMessage());
        }
    }

    @DELETE
    @Path("/{goalId:\\d+}")
    @PssPermissionRequired(PssPermission.RECORDING_REVIEW_GOALS_EDIT)
    @Description("Delete a review goal")
    @Operation(summary = "Delete a new review goal",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfully deleted review goal"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve review goal"),
                    @ApiResponse(responseCode = "404", description = "No goal with this ID")
            })
    public void delete(@PathParam("goalId") long goalId) {
        try {
            // A ReviewGoalDeleteException is logged and answered with 404, matching the documented
            // response for an unknown id.
            reviewGoalsService.deleteGoal(goalId);
        } catch (ReviewGoalDeleteException e) {
            LOG.error(e, "Failed to delete goal");
            throw notFound();
        }
    }

    // Sub-resource locator: because it has no HTTP method annotation, JAX-RS matches the rest of
    // the path against the returned object. A new ReviewGoalGroupsResource is made per request,
    // reusing this goal service and taking the groups service from the dependency resolver. The
    // goal id is checked only when a handler there runs, so an unknown id still ends in 404.
    @Path("/{goalId:\\d+}/users")
    public ReviewGoalGroupsResource users(@PathParam("goalId") long goalId) {
        return new ReviewGoalGroupsResource(getResourceContext(), reviewGoalsService, dependencyResolver().getInstanceOf(ReviewGoalGroupsService.class), goalId);
    }
}
