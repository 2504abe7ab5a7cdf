/*
 * Serves the per-group cycle report. A GET returns a page of group cycles and a /count GET returns
 * how many match. Both filter by cycle, goal, review group, group cycle, goal and group names,
 * time bounds, status and whether the target was met. Before calling the service, each method
 * rejects conflicting inputs and then builds an OwnedItemVisibility from the authenticated user.
 * The level in that object depends on whether the caller holds COMPLIANCE_ADMIN_ANY. Service
 * failures, thrown as RecordingReviewReportsException, reach the client as bad-request errors with
 * the service's message.
 */
package com.albenex.pss.manager.webserver.api.compliance;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsCycleOrder;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsException;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsService;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.webserver.api.PssResourceContext;
import com.albenex.pss.manager.webserver.api.PssSubResource;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReviewReportGroupCycleAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Date;
import java.util.List;

@PssPermissionRequired({PssPermission.COMPLIANCE_ADMIN_ANY, PssPermission.COMPLIANCE_ADMIN_SUPERVISED})
public class ComplianceRecordingGroupCyclesReportsResource extends PssSubResource {

    // A missing limit becomes 5000. An explicit limit must lie between 1 and 10000.
    private static final int DEFAULT_LIMIT = 5000;
    private static final int MAXIMUM_LIMIT = 10000;

    private final RecordingReviewReportsService recordingReviewReportsService;

    public ComplianceRecordingGroupCyclesReportsResource(PssResourceContext resourceContext,
            RecordingReviewReportsService recordingReviewReportsService) {
        super(resourceContext);
        this.recordingReviewReportsService = recordingReviewReportsService;
    }

    // The order of checks decides which error the client sees: limit, then offset sign, then
    // offset with from, then the id/name conflicts. A group or goal may be chosen by id or by
    // name, not both. For example, reviewGroupId=7 with reviewGroupName=A is rejected, while
    // reviewGroupId=7 passes when StringUtil.isEmpty reports the name as empty.
    @GET()
    public List<RecordingReviewReportGroupCycleAdto> getGroupCycles(
            @QueryParam("cycleId") Long cycleId,
            @QueryParam("goalId") Long goalId,
            @QueryParam("reviewGroupId") Long reviewGroupId,
            @QueryParam("groupCycleId") Long groupCycleId,
            @QueryParam("reviewGoalName") String reviewGoalName,
            @QueryParam("reviewGroupName") String reviewGroupName,
            @QueryParam("startedBefore") Long startedBeforeMs,
            @QueryParam("startedAfter") Long startedAfterMs,
            @QueryParam("endedBefore") Long endedBeforeMs,
            @QueryParam("endedAfter") Long endedAfterMs,
            @QueryParam("status") CycleStatus status,
            @QueryParam("targetMet") Boolean targetMet,
            @QueryParam("offset") Integer offset,
            @QueryParam("limit") Integer limit,
            @QueryParam("from") Long from,
            @QueryParam("order") RecordingReviewReportsCycleOrder order,
            @QueryParam("orderDescending") boolean orderDescending) {

        if (limit == null) {
            limit = DEFAULT_LIMIT;
        }
        else if (limit > MAXIMUM_LIMIT) {
            throw badRequest("maximum limit is 10000");
        }
        else if (limit <= 0) {
            throw badRequest("limit must be greater than zero");
        }

        if (offset != null && offset < 0) {
            throw badRequest("offset cannot be negative");
        }
        if (offset != null && from != null) {
            throw badRequest("cannot use offset and from for pagination");
        }

        if (reviewGroupId != null && !StringUtil.isEmpty(reviewGroupName)) {
            throw badRequest("cannot use review group id and review group name");
        }
        if (goalId != null && !StringUtil.isEmpty(reviewGoalName)) {
            throw badRequest("cannot use review goal id and review goal name");
        }

        // The level argument is 31 for callers holding COMPLIANCE_ADMIN_ANY and 8 for everyone
        // else. The last two arguments are always 0 and false.
        OwnedItemVisibility visibility = new OwnedItemVisibility(getAuthenticatedUser(),
                hasPermission(PssPermission.COMPLIANCE_ADMIN_ANY) ? 31 : 8,
                0, false);

        // The argument order differs from the query parameter order: goalId and reviewGroupId come
        // before cycleId. Any change to the service signature must keep these positions lined up,
        // because the three Long ids would still compile if swapped.
        try {
            return recordingReviewReportsService.getGroupCycles(visibility,
                    goalId, reviewGroupId, cycleId, groupCycleId,
                    reviewGoalName, reviewGroupName,
                    startedBeforeMs == null ? null : new Date(startedBeforeMs),
                    startedAfterMs == null ? null : new Date(startedAfterMs),
                    endedBeforeMs == null ? null : new Date(endedBeforeMs),
                    endedAfterMs == null ? null : new Date(endedAfterMs),
                    status, targetMet, offset, limit, from, order, orderDescending);
        }
        catch (RecordingReviewReportsException e) {
            throw badRequest(e.getMessage());
        }
    }

    // Counts using the same filters and visibility as the list call. It repeats the id/name
    // conflict checks but has no paging parameters to check.
    @GET
    @Path("/count")
    public long getGroupCycleCount(
            @QueryParam("cycleId") Long cycleId,
            @QueryParam("goalId") Long goalId,
            @QueryParam("reviewGroupId") Long reviewGroupId,
            @QueryParam("groupCycleId") Long groupCycleId,
            @QueryParam("reviewGoalName") String reviewGoalName,
            @QueryParam("reviewGroupName") String reviewGroupName,
            @QueryParam("startedBefore") Long startedBeforeMs,
            @QueryParam("startedAfter") Long startedAfterMs,
            @QueryParam("endedBefore") Long endedBeforeMs,
            @QueryParam("endedAfter") Long endedAfterMs,
            @QueryParam("status") CycleStatus status,
            @QueryParam("targetMet") Boolean targetMet) {


        if (reviewGroupId != null && !StringUtil.isEmpty(reviewGroupName)) {
            throw badRequest("cannot use review group id and review group name");
        }
        if (goalId != null && !StringUtil.isEmpty(reviewGoalName)) {
            throw badRequest("cannot use review goal id and review goal name");
        }

        // Must be built the same way as in getGroupCycles, otherwise the count could cover
        // different rows from the pages it is meant to total.
        OwnedItemVisibility visibility = new OwnedItemVisibility(getAuthenticatedUser(),
                hasPermission(PssPermission.COMPLIANCE_ADMIN_ANY) ? 31 : 8,
                0, false);

        try {
            return recordingReviewReportsService.countGroupCycles(visibility,
                   goalId, reviewGroupId, cycleId, groupCycleId,
                   reviewGoalName, reviewGroupName,
                   startedBeforeMs == null ? null : new Date(startedBeforeMs),
                   startedAfterMs == null ? null : new Date(startedAfterMs),
                   endedBeforeMs == null ? null : new Date(endedBeforeMs),
                   endedAfterMs == null ? null : new Date(endedAfterMs),
                   status, targetMet);
        }
        catch (RecordingReviewReportsException e) {
            throw badRequest(e.getMessage());
        }
    }
}
