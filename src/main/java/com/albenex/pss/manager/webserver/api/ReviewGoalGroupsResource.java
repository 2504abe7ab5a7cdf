/*
 * Serves the review groups attached to one review goal, whose id is fixed when the goal resource's
 * locator builds the instance. Every handler first loads that goal through ReviewGoalsService and
 * answers 404 when it is missing. It then passes the goal entity to ReviewGoalGroupsService to
 * list, read, create, update or delete a group. Reading needs the view permission set on the
 * class, and the three write handlers also need the edit permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.recordingreview.goals.ReviewGoalGroupsService;
import com.albenex.pss.manager.logic.recordingreview.goals.ReviewGoalsService;
import com.albenex.pss.manager.logic.recordingreview.goals.ReviewGroupDeleteException;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.ReviewGroupAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

@PssPermissionRequired(PssPermission.RECORDING_REVIEW_GOALS_VIEW)
public class ReviewGoalGroupsResource extends PssSubResource {

    private static final Log LOG = Log.makeLog();

    private final ReviewGoalsService reviewGoalsService;
    private final ReviewGoalGroupsService reviewGoalGroupsService;
    /**
     * Id of the goal from the request path; it is not checked when the instance is built, only on
     * each call through getGoalOrThrowNotFound.
     */
    private final long goalId;

    protected ReviewGoalGroupsResource(PssResourceContext resourceContext,
                                       ReviewGoalsService reviewGoalsService,
                                       ReviewGoalGroupsService reviewGoalGroupsService,
                                       long goalId) {
        super(resourceContext);
        this.reviewGoalsService = reviewGoalsService;
        this.reviewGoalGroupsService = reviewGoalGroupsService;
        this.goalId = goalId;
    }

    @GET
    public List<ReviewGroupAdto> getUsers() {
        ReviewGoal goal = getGoalOrThrowNotFound();
        return reviewGoalGroupsService.getGroups(goal);
    }

    @GET
    @Path("/{groupId:\\d+}")
    public ReviewGroupAdto getUser(@PathParam("groupId") long groupId) {
        ReviewGoal goal = getGoalOrThrowNotFound();

        // The service returns null for a group id it does not find under this goal, and that
        // becomes a 404 rather than an empty body.
        ReviewGroupAdto group = reviewGoalGroupsService.getGroup(goal, groupId);
        if (group == null) {
            throw notFound();
        }

        return group;
    }

    @POST
    @PssPermissionRequired(PssPermission.RECORDING_REVIEW_GOALS_EDIT)
    public ReviewGroupAdto createGroup(ReviewGroupAdto createAdto) {
        ReviewGoal goal = getGoalOrThrowNotFound();

        // A body without reviewUserOrGroup is rejected with 400 before the service is called, so
        // the service never receives a null user or group from this handler.
        if (createAdto.reviewUserOrGroup == null) {
            throw badRequest("missing reviewUserOrGroup");
        }
        PssUserOrGroup user = sanitizeUserOrGroupFromDto(createAdto.reviewUserOrGroup, false);

        return reviewGoalGroupsService.createGroup(goal, user);
    }

    @PUT
    @Path("/{groupId:\\d+}")
    @PssPermissionRequired(PssPermission.RECORDING_REVIEW_GOALS_EDIT)
    public ReviewGroupAdto updateGroup(@PathParam("groupId") long groupId, ReviewGroupAdto createAdto) {
        ReviewGoal goal = getGoalOrThrowNotFound();

        if (createAdto.reviewUserOrGroup == null) {
            throw badRequest("missing reviewUserOrGroup");
        }
        PssUserOrGroup user = sanitizeUserOrGroupFromDto(createAdto.reviewUserOrGroup, false);

        // A null result means there is no group with this id under the goal, and it is reported as
        // 404 in the same way as a missing goal.
        ReviewGroupAdto updatedGroup = reviewGoalGroupsService.updateGroup(goal, groupId, user);
        if (updatedGroup == null) {
            throw notFound();
        }

        return updatedGroup;
    }

    @DELETE
    @Path("/{groupId:\\d+}")
    @PssPermissionRequired(PssPermission.RECORDING_REVIEW_GOALS_EDIT)
    public void deleteGroup(@PathParam("groupId") long groupId) {
        ReviewGoal goal = getGoalOrThrowNotFound();
        try {
            reviewGoalGroupsService.deleteGroup(goal, groupId);
        } catch (ReviewGroupDeleteException e) {
            LOG.error(e, "Failed to delete review goal group");
            throw notFound();
        }
    }

    /**
     * Shared first step of every handler: looks up the goal entity by goalId and throws the
     * not-found exception when the service returns null, so later steps can assume the goal
     * exists.
     */
    private ReviewGoal getGoalOrThrowNotFound() {
        ReviewGoal reviewGoal = reviewGoalsService.getGoalEntity(goalId);
        if (reviewGoal == null) {
            throw notFound();
        }

        return reviewGoal;
    }
}
