/*
 * Serves the review-group report in three forms: a JSON page of groups, the same query streamed as
 * a downloadable attachment, and a count. All three cap the number of group names, build an
 * OwnedItemVisibility for the authenticated user and delegate to
 * ComplianceRecordingGroupsReportsService. The page and download methods also run the shared
 * paging checks. Unlike the cycle resources, no default or maximum limit is applied here, so a
 * missing limit reaches the service as null.
 */
package com.albenex.pss.manager.webserver.api.compliance;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.ComplianceRecordingGroupsReportsService;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsException;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsGroupOrder;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.webserver.api.PssResourceContext;
import com.albenex.pss.manager.webserver.api.PssSubResource;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReportGroupAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

@PssPermissionRequired({PssPermission.COMPLIANCE_ADMIN_ANY,PssPermission.COMPLIANCE_ADMIN_SUPERVISED})
public class ComplianceRecordingGroupsReportsResource extends PssSubResource  {

    private final ComplianceRecordingGroupsReportsService complianceRecordingGroupsReportsService;

    protected ComplianceRecordingGroupsReportsResource(PssResourceContext resourceContext,
            ComplianceRecordingGroupsReportsService complianceRecordingGroupsReportsService) {
        super(resourceContext);
        this.complianceRecordingGroupsReportsService = complianceRecordingGroupsReportsService;
    }

    // Repeated name parameters, such as ?name=A&name=B, are collected into groupNames. Names and
    // paging are checked before the visibility object is built, so an invalid request fails before
    // the service is called.
    @GET()
    public List<RecordingReportGroupAdto> getReviews(@QueryParam("reviewGoalId") Long reviewGoalId,
            @QueryParam("reviewGroupId")Long reviewGroupId,
            @QueryParam("name")List<String> groupNames,
            @QueryParam("offset") Integer offset,
            @QueryParam("limit") Integer limit,
            @QueryParam("from") Long from,
            @QueryParam("order") RecordingReviewReportsGroupOrder order,
            @QueryParam("orderDescending") boolean orderDescending) {

        validateGroupNamesParameter(groupNames);
        validatePagingParameters(limit, offset, from, order);

        // The level is 31 when the caller has COMPLIANCE_ADMIN_ANY and 8 otherwise, with 0 and
        // false as the other arguments. All three methods build it the same way.
        OwnedItemVisibility visibility = new OwnedItemVisibility(getAuthenticatedUser(),
                hasPermission(PssPermission.COMPLIANCE_ADMIN_ANY) ? 31 : 8,
                0, false);

        try {
            return complianceRecordingGroupsReportsService.getGroups(visibility,
                    reviewGoalId, reviewGroupId, groupNames, offset, limit, from, order, orderDescending);
        }
        catch (RecordingReviewReportsException e) {
            throw badRequest(e.getMessage());
        }
    }

    // Takes the same parameters and runs the same checks as the page method, but writes the result
    // into the response body instead of returning a list.
    @GET
    @Path("/download")
    public Response downloadReviews(@QueryParam("reviewGoalId") Long reviewGoalId,
            @QueryParam("reviewGroupId")Long reviewGroupId,
            @QueryParam("name")List<String> groupNames,
            @QueryParam("offset") Integer offset,
            @QueryParam("limit") Integer limit,
            @QueryParam("from") Long from,
            @QueryParam("order") RecordingReviewReportsGroupOrder order,
            @QueryParam("orderDescending") boolean orderDescending) {

        validateGroupNamesParameter(groupNames);
        validatePagingParameters(limit, offset, from, order);

        OwnedItemVisibility visibility = new OwnedItemVisibility(getAuthenticatedUser(),
                hasPermission(PssPermission.COMPLIANCE_ADMIN_ANY) ? 31 : 8,
                0, false);


        // The response entity is the stream returned by createHashingStream, which wraps the
        // current HTTP response. The callback receives an output that the service writes the
        // groups into, and a service exception inside it is turned into a bad request. The
        // Content-Disposition header asks the client to save the body as a file. The file name
        // comes from the UiBundle download key formatted with DateUtil.getNow().
        return Response.ok(getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), output -> {
            try {
                complianceRecordingGroupsReportsService.streamGroups(
                        visibility, output,
                        reviewGoalId, reviewGroupId, groupNames, offset, limit, from, order, orderDescending);
            }
            catch (RecordingReviewReportsException e) {
                throw badRequest(e.getMessage());
            }
        }))
        .header("Content-Disposition", "attachment; filename=\"" +
                getClientBundle().formatString(UiBundle.Key.ComplianceReportsRecordingReviewDownloadFileName, DateUtil.getNow()) + "\"")
        .build();
    }

    // This method shares the name getReviews with the page method but has a different path and
    // return type. JAX-RS selects it by the /count path. It takes only the filters, so only the
    // group-name cap is checked.
    @GET
    @Path("/count")
    public long getReviews(@QueryParam("reviewGoalId") Long reviewGoalId,
            @QueryParam("reviewGroupId")Long reviewGroupId,
            @QueryParam("name")List<String> groupNames) {

        validateGroupNamesParameter(groupNames);

        OwnedItemVisibility visibility = new OwnedItemVisibility(getAuthenticatedUser(),
                hasPermission(PssPermission.COMPLIANCE_ADMIN_ANY) ? 31 : 8,
                0, false);

        try {
            return complianceRecordingGroupsReportsService.countGroups(visibility,
                    reviewGoalId, reviewGroupId, groupNames);
        }
        catch (RecordingReviewReportsException e) {
            throw badRequest(e.getMessage());
        }

    }

    // Up to 100 names are allowed and 101 is rejected. A null list, which results from sending no
    // name parameter, passes.
    private static void validateGroupNamesParameter(List<String> groupNames) {
        if (groupNames != null && groupNames.size() > 100) {
            throw badRequest("too many group names");
        }
    }

    // A limit may be null here, and only a lower bound is checked. from pages by ID, so it is
    // accepted only with order=ID. For example, from=500 with any other order is rejected, and so
    // is from=500 with no order, because a null order also fails the != comparison.
    private static void validatePagingParameters(Integer limit, Integer offset, Long from,
            RecordingReviewReportsGroupOrder order) {
        if (limit != null && limit <= 0) {
            throw badRequest("limit must be greater than zero");
        }
        if (offset != null && offset < 0) {
            throw badRequest("offset cannot be negative");
        }
        if (offset != null && from != null) {
            throw badRequest("cannot use offset and from for pagination");
        }
        if (from != null && order != RecordingReviewReportsGroupOrder.ID) {
            throw badRequest("cannot page by ID without sorting by ID");
        }
    }
}
