/*
 * Root JAX-RS resource for /compliance/recording that dispatches to sub-resources: /review goes to
 * RecordingReviewGoalsResource with a RecordingReviewService taken from the dependency resolver,
 * and /report goes to ComplianceRecordingReportsResource, built from the context alone.
 */
package com.albenex.pss.manager.webserver.api.compliance;

import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewService;
import com.albenex.pss.manager.webserver.api.PssRootResource;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
* <p>
* Compliance resources for recording reviews and recording reports.
* </p>
* 
*/
@Controller
@Path("/compliance/recording")
public class ComplianceResource extends PssRootResource {
  
  /** Get Recording Review Goals */
  @Path("/review")
  public RecordingReviewGoalsResource recordingReviewGoalsResource() {
    // A new sub-resource instance is built for each matched request.
    return new RecordingReviewGoalsResource(
      getResourceContext(), 
      dependencyResolver().getInstanceOf(RecordingReviewService.class));
  }

  /** Get Recording Reports */
  @Path("/report")
  public ComplianceRecordingReportsResource recordingReviewReportsResource() {
    return new ComplianceRecordingReportsResource(getResourceContext());
  }

}
