/*
 * Serves the scheduled-report collection over REST: listing all reports, creating one, routing
 * numeric ids to the single-report resource, and opening a live feed subscription. Listing fetches
 * all scheduled reports except incident-retention ones, plus a map of latest jobs, in two reader
 * calls. It then builds one DTO per report with that visit's allowed actions. Creation validates
 * the DTO and any auto-copy path, resolves an optional custom schedule, and hands the new entity
 * to the creator with the audit session. Subscriptions register a ScheduledReportsSubscription
 * with the feed controller named in the request.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.report.ReportResourceFactory;
import com.albenex.pss.manager.logic.report.ScheduledReportAllowedActions;
import com.albenex.pss.manager.logic.report.action.ScheduledReportCreator;
import com.albenex.pss.manager.logic.report.action.ScheduledReportReader;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScheduledReportsResource extends PssSubResource {

    private final ReportResourceFactory reportResourceFactory;

    public ScheduledReportsResource(
            PssResourceContext context,
            ReportResourceFactory reportResourceFactory) {
        super(context);
        this.reportResourceFactory = reportResourceFactory;
    }

    /**
     * The regex only lets non-negative digit strings reach this locator. An id of 0 gets null back
     * instead of a sub-resource.
     */
    @Path("/{id:\\d+}")
    public ScheduledReportResource getScheduledReportResource(@PathParam("id") long scheduledReportId) {
        if (scheduledReportId != 0) {
            PssResourceContext context = getResourceContext();
            return reportResourceFactory.createScheduledReportResource(scheduledReportId, context);
        }
        return null;
    }

    @GET
    @PssPermissionRequired({
        PssPermission.SCHEDULED_REPORTS_VIEW,
        PssPermission.SCHEDULED_REPORTS_MANAGE})
    public List<ScheduledReportAdto> getScheduledReports() {
        List<ScheduledReportAdto> scheduledReportAdtos = new ArrayList<>();
        // Two bulk calls (reports, then latest jobs keyed by scheduled-report id) avoid one
        // latest-job query per report.
        ScheduledReportReader scheduledReportReader = getLogic().dependencyResolver().getInstanceOf(ScheduledReportReader.class);
        List<ScheduledReport> scheduledReports = scheduledReportReader.getScheduledReportsExcludingIncidentRetention();
        Map<Long, ReportJob> latestReports = scheduledReportReader.getLatestReports();
        for (ScheduledReport scheduledReport : scheduledReports) {
            ScheduledReportAllowedActions allowedActions = new ScheduledReportAllowedActions(scheduledReport, getVisit());
            // Reports that have never run have no map entry, so latestReport is null for them.
            ReportJob latestReport = latestReports.get(scheduledReport.getId());
            // The list view always passes false for the download flag and null for the auto-copy
            // path. Only the single-report GET checks the file store for these.
            scheduledReportAdtos.add(ScheduledReport.makeAdto(scheduledReport, latestReport, getLogic().getSettings().getScheduledReportTime(), allowedActions.asString(), false, null));
        }
        return scheduledReportAdtos;
    }

    @POST
    @PssPermissionRequired(PssPermission.SCHEDULED_REPORTS_MANAGE)
    public void addScheduledReport(ScheduledReportAdto adto) {
        // Validation with true here, while update uses false.
        if (!adto.validate(true)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (adto.autoCopyFilePath != null) {
            validateAutoCopyPath(adto.autoCopyFilePath);
        }
        // Stays null when the request has no custom schedule. Otherwise it is loaded by the id
        // from the DTO, in its own short read-only context.
        CustomReportSchedule schedule = null;
        if (adto.customSchedule != null) {
            try (PssHibernateThreadContext context = getLogic().getReadOnlyContext()) {
                schedule = context.db.customReportSchedules.get(adto.customSchedule.id);
            }
        }
        ScheduledReport scheduledReport = ScheduledReport.create(adto, schedule);
        ScheduledReportCreator scheduledReportCreator = getLogic().dependencyResolver().getInstanceOf(ScheduledReportCreator.class);
        scheduledReportCreator.addScheduledReportJob(scheduledReport, getAuditSession());
    }

    /**
     * Rejects an auto-copy subdirectory whose normalized joined path does not start with the
     * normalized auto-copy root. The root has its trailing slashes removed first, and
     * Path.startsWith compares whole name elements. Any error other than the path-outside error
     * becomes a 400.
     */
    private void validateAutoCopyPath(String autoCopyFilePath) {
        try {
            try (ExclusiveFileStoreDir fsDir = getLogic().fileStorageLogic().getLockedReportAutoCopyFileStoreDir()) {
                FileSpace fs = getLogic().fileStorageLogic().getReportAutoCopyFileSpace();
                String rootPath = getLogic().fileStorageLogic().getFileSpaceDirFromFsId(fsDir.getFileSpaceId()).toString().replaceAll("/+$", "");
                java.nio.file.Path rootPathFixed = Paths.get(rootPath).normalize();
                if (!Paths.get(FileStorageLogic.fsPathWithSubDir(fs, autoCopyFilePath, getLogic())).normalize().startsWith(rootPathFixed)) {
                    throw new PssWebApplicationException("errorPathOutsideOfFilespace");
                }
            }
        } catch (PssWebApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    @POST
    @Path("subscribe")
    @PssPermissionRequired({PssPermission.SCHEDULED_REPORTS_VIEW, PssPermission.SCHEDULED_REPORTS_MANAGE})
    public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
        // A missing body is rejected before looking up the feed.
        if (data == null) {
            throw noData();
        }
        FeedController controller = getFeedController(data.feedId);
        // The subscription is built through FeedLogicSubscription.create, which supplies the
        // creation token to the factory lambda. The lambda captures this request's logic and visit
        // for all later events.
        ScheduledReportsSubscription subscription = FeedLogicSubscription.create(
                token -> new ScheduledReportsSubscription(token, controller, getLogic(), getVisit()));
        // Registering the subscription with the controller is what connects it to that feed. The
        // returned id lets the client refer to it.
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

}
