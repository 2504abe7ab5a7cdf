/*
 * Groups the recording compliance reports under one parent path and passes each request to a
 * sub-resource for /reviews, /reviewGroups, /cycles or /groupCycles. Each locator builds a new
 * sub-resource per request, using this resource's context and a service fetched from the
 * dependency resolver.
 */
package com.albenex.pss.manager.webserver.api.compliance;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.ComplianceRecordingGroupsReportsService;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewReportsService;
import com.albenex.pss.manager.webserver.api.PssResourceContext;
import com.albenex.pss.manager.webserver.api.PssSubResource;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.Path;

@PssPermissionRequired({PssPermission.COMPLIANCE_ADMIN_ANY,PssPermission.COMPLIANCE_ADMIN_SUPERVISED})
public class ComplianceRecordingReportsResource extends PssSubResource {

    // Package-private, so code in the same package can read it.
    static final int MAXIMUM_USERS_FOR_QUERY = 100;

    protected ComplianceRecordingReportsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    // This method has no HTTP method annotation, so JAX-RS treats it as a sub-resource locator and
    // sends the rest of the path to the returned object. Three locators pass a
    // RecordingReviewReportsService. Only /reviewGroups uses
    // ComplianceRecordingGroupsReportsService.
    @Path("/reviews")
    public ComplianceRecordingReviewReportsResource reviewReportsResource() {
        return new ComplianceRecordingReviewReportsResource(getResourceContext(),
                dependencyResolver().getInstanceOf(RecordingReviewReportsService.class));
    }

    @Path("/reviewGroups")
    public ComplianceRecordingGroupsReportsResource reviewGroupsReportsResource() {
        return new ComplianceRecordingGroupsReportsResource(getResourceContext(),
                dependencyResolver().getInstanceOf(ComplianceRecordingGroupsReportsService.class));
    }

    @Path("/cycles")
    public ComplianceRecordingCycleReportsResource cycleReportsResource() {
        return new ComplianceRecordingCycleReportsResource(getResourceContext(),
                dependencyResolver().getInstanceOf(RecordingReviewReportsService.class));
    }

    @Path("/groupCycles")
    public ComplianceRecordingGroupCyclesReportsResource groupCycleReportsResource() {
        return new ComplianceRecordingGroupCyclesReportsResource(getResourceContext(),
                dependencyResolver().getInstanceOf(RecordingReviewReportsService.class));
    }
}
