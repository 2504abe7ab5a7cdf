/*
 * Serves the recording review cycle report as a JAX-RS sub-resource. A plain GET returns one page
 * of cycles matching optional filters, and /count returns how many cycles match the same filters,
 * without paging. Both methods turn the epoch-millisecond query values into Date objects and pass
 * everything to the shared RecordingReviewReportsService. Any RecordingReviewReportsException from
 * the service becomes a bad-request error carrying its message. Only the list method takes paging
 * input, so only it checks limit, offset and from before calling the service.
 */
package com.albenex.pss.manager.webserver.api.compliance;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsCycleOrder;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsException;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsService;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.webserver.api.PssResourceContext;
import com.albenex.pss.manager.webserver.api.PssSubResource;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReviewReportCycleAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Date;
import java.util.List;

/**
 * Callers need one of the two compliance admin permissions. Unlike the group resources, neither
 * method here builds a visibility object for the service.
 */
@PssPermissionRequired({PssPermission.COMPLIANCE_ADMIN_ANY, PssPermission.COMPLIANCE_ADMIN_SUPERVISED})
public class ComplianceRecordingCycleReportsResource extends PssSubResource {

    // Used when no limit is sent, so a page holds 5000 rows unless the caller asks for a value
    // from 1 to 10000.
    private static final int DEFAULT_LIMIT = 5000;
    private static final int MAXIMUM_LIMIT = 10000;

    private final RecordingReviewReportsService recordingReviewReportsService;

    public ComplianceRecordingCycleReportsResource(PssResourceContext resourceContext,
            RecordingReviewReportsService recordingReviewReportsService) {
        super(resourceContext);
        this.recordingReviewReportsService = recordingReviewReportsService;
    }

    // Checks run in a fixed order: limit, then the sign of offset, then the offset/from conflict.
    // A request with limit=20000 and offset=-1 therefore reports the limit error. For example, a
    // missing limit gives 5000, limit=10000 is accepted, and limit=10001 or limit=0 is rejected.
    // Offset and from are two ways to page and only one may be sent. orderDescending is a
    // primitive, so an absent parameter arrives as false.
    @GET
    public List<RecordingReviewReportCycleAdto> getCycles(
        @QueryParam("cycleId") Long cycleId,
        @QueryParam("startedBefore") Long startedBeforeMs,
        @QueryParam("startedAfter") Long startedAfterMs,
        @QueryParam("endedBefore") Long endedBeforeMs,
        @QueryParam("endedAfter") Long endedAfterMs,
        @QueryParam("status") CycleStatus status,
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

        // Each time bound is converted only when present, and a null stays null so the service
        // gets no value for that bound. For example, startedAfter=0 becomes a Date at the epoch
        // start.
        try {
            return recordingReviewReportsService.getCycles(cycleId,
                    startedBeforeMs == null ? null : new Date(startedBeforeMs),
                    startedAfterMs == null ? null : new Date(startedAfterMs),
                    endedBeforeMs == null ? null : new Date(endedBeforeMs),
                    endedAfterMs == null ? null : new Date(endedAfterMs),
                    status, offset, limit, from, order, orderDescending);
        }
        catch (RecordingReviewReportsException e) {
            throw badRequest(e.getMessage());
        }
    }

    // Applies the same cycle, time and status filters as the list call. It takes no paging
    // parameters, so nothing is validated before the service call.
    @GET
    @Path("/count")
    public Long getCycleCount(
        @QueryParam("cycleId") Long cycleId,
        @QueryParam("startedBefore") Long startedBeforeMs,
        @QueryParam("startedAfter") Long startedAfterMs,
        @QueryParam("endedBefore") Long endedBeforeMs,
        @QueryParam("endedAfter") Long endedAfterMs,
        @QueryParam("status") CycleStatus status) {

        try {
            return recordingReviewReportsService.countCycles(cycleId,
                    startedBeforeMs == null ? null : new Date(startedBeforeMs),
                    startedAfterMs == null ? null : new Date(startedAfterMs),
                    endedBeforeMs == null ? null : new Date(endedBeforeMs),
                    endedAfterMs == null ? null : new Date(endedAfterMs),
                    status);
        }
        catch (RecordingReviewReportsException e) {
            throw badRequest(e.getMessage());
        }
    }
}
