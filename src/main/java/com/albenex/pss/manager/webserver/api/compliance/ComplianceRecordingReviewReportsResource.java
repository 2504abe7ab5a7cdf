/*
 * Serves compliance reports on recording reviews as a paged JSON list, a streamed file download
 * and a count, all filtered by goal, group, cycle, group cycle, operator names, reviewer names and
 * review status. Every endpoint first checks the name lists. The list and download endpoints then
 * default and check the paging parameters. All three build an OwnedItemVisibility whose mask
 * depends on whether the caller holds COMPLIANCE_ADMIN_ANY, and hand the query to
 * RecordingReviewReportsService, whose RecordingReviewReportsException becomes a 400 response.
 */
package com.albenex.pss.manager.webserver.api.compliance;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsException;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsReviewOrder;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsService;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.recordingreview.ReviewStatus;
import com.albenex.pss.manager.webserver.api.PssResourceContext;
import com.albenex.pss.manager.webserver.api.PssSubResource;
import com.albenex.pss.manager.webserver.api.dto.compliance.RecordingReportReviewAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.List;

/** Compliance reports for recording reviews */
@PssPermissionRequired({
    // Holding COMPLIANCE_ADMIN_ANY is tested again inside each endpoint to choose the wider
    // visibility mask.
    PssPermission.COMPLIANCE_ADMIN_ANY, 
    PssPermission.COMPLIANCE_ADMIN_SUPERVISED})
public class ComplianceRecordingReviewReportsResource extends PssSubResource {

  // Applied when the caller omits limit, and then validated like any supplied value.
  private static final int DEFAULT_LIMIT = 5000;
  // Upper bound enforced in validatePaginationParameters, so a request with limit=10001 gets a
  // 400.
  private static final int MAXIMUM_LIMIT = 10000;
     
  private final RecordingReviewReportsService recordingReviewReportsService;

  /** Instantiate from context */
  public ComplianceRecordingReviewReportsResource(
      PssResourceContext resourceContext,
      RecordingReviewReportsService recordingReviewReportsService) {
    
    super(resourceContext);
    this.recordingReviewReportsService = recordingReviewReportsService;
  }
  
  /** Get recording reviews */
  @GET
  public List<RecordingReportReviewAdto> getReviews(
      @QueryParam("reviewGoalId") Long reviewGoalId,
      @QueryParam("reviewGroupId") Long reviewGroupId,
      @QueryParam("reviewCycleId") Long reviewCycleId,
      @QueryParam("reviewGroupCycleId") Long reviewGroupCycleId,
      @QueryParam("operator") List<String> operatorNames,
      @QueryParam("reviewer") List<String> reviewerNames,
      @QueryParam("reviewStatus") ReviewStatus reviewStatus,
      @QueryParam("offset") Integer offset,
      @QueryParam("limit") Integer limit,
      @QueryParam("from") Long fromId,
      @QueryParam("order") RecordingReviewReportsReviewOrder order,
      @QueryParam("orderDescending") boolean orderDescending) {
    
    // Name lists are checked before anything else, so a request with more than 100 operator or
    // reviewer names fails without reaching the service.
    validateNames(operatorNames, reviewerNames);
    // The default must be applied before validation, because validatePaginationParameters unboxes
    // limit and would throw a NullPointerException on null.
    if (limit == null) {
      limit = DEFAULT_LIMIT;
    }
    // offset is left null when absent and passed on unchanged with fromId; validation has already
    // ensured that at most one of the two paging styles is set.
    validatePaginationParameters(limit, offset, fromId, order);
    var visibility = new OwnedItemVisibility(
        getAuthenticatedUser(),
        /* Full visibility mask for admins of any review, a restricted mask otherwise */
        hasPermission(PssPermission.COMPLIANCE_ADMIN_ANY) ? 0b11111 : 0b01000,
        0, 
        false);    
      
    try {
      return recordingReviewReportsService.getReviews(
          visibility,
          getClientBundle(), 
          getLocale(),
          reviewGoalId, 
          reviewGroupId, 
          reviewCycleId, 
          reviewGroupCycleId, 
          operatorNames, 
          reviewerNames, 
          reviewStatus, 
          offset, 
          limit, 
          fromId, 
          order, 
          orderDescending);
    } catch (RecordingReviewReportsException e) {
      // Any RecordingReviewReportsException from the service becomes a 400 carrying that
      // exception's message.
      throw badRequest(e.getMessage());
    }    
  }
    
  /** Download recording reviews */
  @GET
  @Path("/download")
  public Response downloadReviews(
      @QueryParam("reviewGoalId") Long reviewGoalId,
      @QueryParam("reviewGroupId") Long reviewGroupId,
      @QueryParam("reviewCycleId") Long reviewCycleId,
      @QueryParam("reviewGroupCycleId") Long reviewGroupCycleId,
      @QueryParam("operator") List<String> operatorNames,
      @QueryParam("reviewer") List<String> reviewerNames,
      @QueryParam("reviewStatus") ReviewStatus reviewStatus,
      @QueryParam("offset") Integer offset,
      @QueryParam("limit") Integer limit,
      @QueryParam("from") Long fromId,
      @QueryParam("order") RecordingReviewReportsReviewOrder order,
      @QueryParam("orderDescending") boolean orderDescending) {
       
    // Same name checks, limit default and paging checks as the list endpoint, so a download
    // accepts exactly the parameters the list accepts.
    validateNames(operatorNames, reviewerNames);
    if (limit == null) {
      limit = DEFAULT_LIMIT;
    }
    validatePaginationParameters(limit, offset, fromId, order);
    var visibility = new OwnedItemVisibility(
        getAuthenticatedUser(),
        /* Full visibility mask for admins of any review, a restricted mask otherwise */
        hasPermission(PssPermission.COMPLIANCE_ADMIN_ANY) ? 0b11111 : 0b01000,
        0, 
        false);
    // an Integer to represent the parameter as a effectively-final variable
    final var finalLimit = limit;

    // The body is the stream from createHashingStream over the raw HTTP response, and the lambda
    // hands that stream to the service to write the reviews into instead of returning a list. The
    // Content-Disposition filename is the UI bundle key formatted with the current time, wrapped
    // in quotes.
    return Response
        .ok(getLogic().downloadLogic().createHashingStream(
            getResourceContext().getHttpResponse(),
            os -> {
              try {
                recordingReviewReportsService.streamReviews(
                    visibility,
                    os, 
                    getClientBundle(),
                    getLocale(),
                    reviewGoalId, 
                    reviewGroupId, 
                    reviewCycleId, 
                    reviewGroupCycleId, 
                    operatorNames, 
                    reviewerNames, 
                    reviewStatus, 
                    offset, 
                    finalLimit, 
                    fromId, 
                    order, 
                    orderDescending);
              } catch (RecordingReviewReportsException e) {
                // A service failure inside the stream callback is rethrown as a 400 with the
                // service's message.
                throw badRequest(e.getMessage());
              }
            }))
        .header(HttpHeaders.CONTENT_DISPOSITION,
            "attachment; filename=\"" + getClientBundle().formatString(
                UiBundle.Key.ComplianceReportsRecordingReviewDownloadFileName, 
                DateUtil.getNow()) + 
            "\"")        
        .build();            
  }
  
  /** Count recording reviews */
  @GET
  @Path("/count")
  public long getReviews(
      @QueryParam("reviewGoalId") Long reviewGoalId,
      @QueryParam("reviewGroupId") Long reviewGroupId,
      @QueryParam("reviewCycleId") Long reviewCycleId,
      @QueryParam("reviewGroupCycleId") Long reviewGroupCycleId,
      @QueryParam("operator") List<String> operatorNames,
      @QueryParam("reviewer") List<String> reviewerNames,
      @QueryParam("reviewStatus") ReviewStatus reviewStatus) {
    
    // Counting takes the same filters and visibility rule but no paging parameters, so neither the
    // limit default nor the paging checks apply. This overload shares the name getReviews but is
    // reached at /count and returns a number.
    validateNames(operatorNames, reviewerNames);
    var visibility = new OwnedItemVisibility(
        getAuthenticatedUser(),
        /* Full visibility mask for admins of any review, a restricted mask otherwise */
        hasPermission(PssPermission.COMPLIANCE_ADMIN_ANY) ? 0b11111 : 0b01000,
        0, 
        false);    
      
    try {
      return recordingReviewReportsService.countReviews(
          visibility, 
          reviewGoalId, 
          reviewGroupId, 
          reviewCycleId, 
          reviewGroupCycleId, 
          operatorNames, 
          reviewerNames, 
          reviewStatus);
    } catch (RecordingReviewReportsException e) {
      throw badRequest(e.getMessage());
    }
  }

  /** Perform basic validation on a list of names to report on */
  private static void validateNames(List<String> operatorNames, List<String> reviewerNames) {
    // A null list means the parameter was absent and passes. A list of 100 names is allowed and
    // 101 is rejected.
    if (operatorNames != null && operatorNames.size() > 100) {
      throw badRequest("too many operator names");
    }
    if (reviewerNames != null && reviewerNames.size() > 100) {
      throw badRequest("too many reviewer names");
    }
  }
  
  /** Validate pagination parameters */
  private static void validatePaginationParameters(
      Integer limit,
      Integer offset,
      Long fromId,
      RecordingReviewReportsReviewOrder order) {
    
    // limit is unboxed here and must be non-null; the accepted range is 1 to 10000, with the upper
    // bound checked first.
    if (limit > MAXIMUM_LIMIT) {
      throw badRequest("maximum limit is " + MAXIMUM_LIMIT);
    }
    if (limit <= 0) {
      throw badRequest("limit must be greater than zero");
    }
    // A null offset passes, while -1 is rejected.
    if (offset != null && offset < 0) {
      throw badRequest("offset cannot be negative");
    }
    // Offset paging and ID paging are mutually exclusive, so offset=0&from=5 fails.
    if (offset != null && fromId != null) {
      throw badRequest("cannot use offset and from for pagination");
    }
    // An omitted order is null and also fails this test, so from=500 alone is rejected while
    // from=500&order=ID passes.
    if (fromId != null && order != RecordingReviewReportsReviewOrder.ID) {
      throw badRequest("cannot page by ID without sorting by ID");
    }
  }
}
