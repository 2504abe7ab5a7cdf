/*
 * Serves one scheduled report by id over REST: reading its status, deleting it, updating it and
 * downloading the CSV of its latest run. Each endpoint first loads the report in a read-only
 * database context and answers 404 if it does not exist. The real work is handed to the injected
 * updater, a deleter or reader from the dependency resolver, or the report-job resource built by
 * the factory. The single GET also checks the file store, so it can report whether a CSV exists
 * and where auto-copies land. Updates check that any auto-copy path stays inside the auto-copy
 * file space before the updater runs.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.report.ReportHelper;
import com.albenex.pss.manager.logic.report.ReportResourceFactory;
import com.albenex.pss.manager.logic.report.ScheduledReportAllowedActions;
import com.albenex.pss.manager.logic.report.action.ScheduledReportDeleter;
import com.albenex.pss.manager.logic.report.action.ScheduledReportReader;
import com.albenex.pss.manager.logic.report.action.ScheduledReportUpdater;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.nio.file.Paths;

public class ScheduledReportResource extends PssSubResource {

    private final ReportHelper reportHelper;
    /**
     * Id taken from the request path; every endpoint looks the report up again by this id rather
     * than holding the entity.
     */
    private final long scheduledReportId;
    private final ReportResourceFactory reportResourceFactory;
    private final ScheduledReportUpdater scheduledReportUpdater;

    public ScheduledReportResource(
            PssResourceContext context,
            ReportHelper reportHelper,
            long scheduledReportId,
            ReportResourceFactory reportResourceFactory,
            ScheduledReportUpdater scheduledReportUpdater) {
        super(context);
        this.reportHelper = reportHelper;
        this.scheduledReportId = scheduledReportId;
        this.reportResourceFactory = reportResourceFactory;
        this.scheduledReportUpdater = scheduledReportUpdater;
    }

    @GET
    @PssPermissionRequired({
        PssPermission.SCHEDULED_REPORTS_VIEW,
        PssPermission.SCHEDULED_REPORTS_MANAGE})
    public ScheduledReportAdto getScheduledReport() {
        // The read-only context stays open for the whole method, so the lookup, latest-job query
        // and DTO building all use the same context.
        try (PssHibernateThreadContext context = getLogic().getReadOnlyContext()) {
            ScheduledReport scheduledReport = context.db.scheduledReports.getById(scheduledReportId);
            if (scheduledReport == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            // Allowed actions depend on both the report and the current visit, so different users
            // can get different action strings for the same report.
            ScheduledReportAllowedActions allowedActions = new ScheduledReportAllowedActions(scheduledReport, getVisit());
            ScheduledReportReader scheduledReportReader = getLogic().dependencyResolver().getInstanceOf(ScheduledReportReader.class);
            ReportJob latestReport = scheduledReportReader.getLatestReportForScheduledReport(scheduledReport);
            // The download link is shown only when a latest job exists and its
            // "<fileBaseName>.csv" file is actually present in the file store.
            boolean showDownloadUrl = false;
            try {
                if (latestReport != null) {
                    // The locked file handle is closed right after the existence check, because
                    // only the boolean result is needed.
                    try (LockedFileStoreFile csvFile = reportHelper.getFileFromReportJob(latestReport, latestReport.getFileBaseName() + ".csv", null)) {
                        showDownloadUrl = csvFile.exists();
                    }
                }
            } catch (FileStoreUnavailableException | FileStoreLockException e) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            String fullAutoCopyPath = createAutoCopyPath(getLogic().fileStorageLogic().getReportAutoCopyFileSpace(), scheduledReport);
            return ScheduledReport.makeAdto(scheduledReport, latestReport, getLogic().getSettings().getScheduledReportTime(), allowedActions.asString(), showDownloadUrl, fullAutoCopyPath);
        }
    }

    /**
     * Returns null when the report has no auto-copy path, and returns a readable message instead
     * of a path when no auto-copy file space is configured. Otherwise it joins the file space and
     * the report's subdirectory.
     */
    private String createAutoCopyPath(FileSpace fileSpace, ScheduledReport report) {
        if (report.getAutoCopyFilePath() == null) {
            return null;
        }
        if (fileSpace == null) {
            return "No report auto copy storage path";
        }
        return FileStorageLogic.fsPathWithSubDir(fileSpace, report.getAutoCopyFilePath(), getLogic());
    }

    @DELETE
    @PssPermissionRequired(PssPermission.SCHEDULED_REPORTS_MANAGE)
    public void removeScheduledReport() {
        // The entity is read inside a short read-only context that is closed before the deleter
        // runs, so deletion works outside that context.
        ScheduledReport scheduledReport;
        try (PssHibernateThreadContext context = getLogic().getReadOnlyContext()) {
            scheduledReport = context.db.scheduledReports.getById(scheduledReportId);
            if (scheduledReport == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
        }
        ScheduledReportDeleter reportDeleter = getLogic().dependencyResolver().getInstanceOf(ScheduledReportDeleter.class);
        // The audit session is passed so that the deletion is recorded against the current user.
        reportDeleter.deleteScheduledReport(scheduledReport, getAuditSession());
    }

    @PUT
    @PssPermissionRequired(PssPermission.SCHEDULED_REPORTS_MANAGE)
    public void updateScheduledReport(ScheduledReportAdto adto) {
        ScheduledReport scheduledReport;
        try (PssHibernateThreadContext context = getLogic().getReadOnlyContext()) {
            // Ensure the passed ID is valid
            scheduledReport = context.db.scheduledReports.getById(scheduledReportId);
            if (scheduledReport == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            // Validate the passed data
            if (!adto.validate(false)) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
        }
        // The path check runs after the database context has closed, and only when the client sent
        // an auto-copy path.
        if (adto.autoCopyFilePath != null) {
            validateAutoCopyPath(adto.autoCopyFilePath);
        }
        scheduledReportUpdater.updateScheduledReport(scheduledReport, adto, getAuditSession());
    }

    /**
     * The requested subdirectory must resolve inside the auto-copy file space root. Trailing
     * slashes are stripped from the root, and both paths are normalized before comparing. For
     * example, root "/data/copy//" becomes "/data/copy", and "sub/../../etc" normalizes to
     * "/data/etc", which fails. Path.startsWith compares whole name elements, so "/data/copyX"
     * also fails.
     */
    private void validateAutoCopyPath(String autoCopyFilePath) {
        try {
            // Holding the exclusive directory handle while checking keeps the file space id and
            // its directory consistent with each other during the comparison.
            try (ExclusiveFileStoreDir fsDir = getLogic().fileStorageLogic().getLockedReportAutoCopyFileStoreDir()) {
                FileSpace fs = getLogic().fileStorageLogic().getReportAutoCopyFileSpace();
                String rootPath = getLogic().fileStorageLogic().getFileSpaceDirFromFsId(fsDir.getFileSpaceId()).toString().replaceAll("/+$", "");
                java.nio.file.Path rootPathFixed = Paths.get(rootPath).normalize();
                java.nio.file.Path targetPath = Paths.get(FileStorageLogic.fsPathWithSubDir(fs, autoCopyFilePath, getLogic())).normalize();
                if (!targetPath.startsWith(rootPathFixed)) {
                    throw new PssWebApplicationException("errorPathOutsideOfFilespace");
                }
            }
        } catch (PssWebApplicationException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as no auto-copy space, a lock failure or a malformed path,
            // is reported as a bad request.
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    @GET
    @Path("/csv")
    @PssPermissionRequired(PssPermission.SCHEDULED_REPORTS_MANAGE)
    public Response downloadCsv() {
        // Only the latest job is kept from the read-only context. The CSV is served after the
        // context closes.
        ReportJob report;
        try (PssHibernateThreadContext context = getLogic().getReadOnlyContext()) {
            ScheduledReport scheduledReport = context.db.scheduledReports.getById(scheduledReportId);
            if (scheduledReport == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            ScheduledReportReader scheduledReportReader = getLogic().dependencyResolver().getInstanceOf(ScheduledReportReader.class);
            report = scheduledReportReader.getLatestReportForScheduledReport(scheduledReport);
        }
        if (report == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        PssResourceContext context = getResourceContext();
        // Delegates to the per-job report resource with this request's context, so the download
        // follows the same rules as downloading that job directly.
        ReportResource reportsResource = reportResourceFactory.createReportResource(report.getId(), context);
        return reportsResource.downloadCsv();
    }
}
