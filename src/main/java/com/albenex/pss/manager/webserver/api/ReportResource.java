/*
 * Handles one report job, identified by the id given at construction. Each endpoint loads the job
 * in a read-only context, where a missing job becomes 404. It then checks the ReportAllowedActions
 * computed for the current visit before acting. Allowed requests serve the HTML report, its CSV
 * file or a zip of its directory, delete or retry the job, or return options for creating a
 * similar report. File work, deletion and retry happen after the context has closed, and the CSV
 * and zip downloads are audited.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.httpresource.DirectoryStreamingZipOutput;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.report.ReportAllowedActions;
import com.albenex.pss.manager.logic.report.ReportHelper;
import com.albenex.pss.manager.logic.report.action.ReportDeleter;
import com.albenex.pss.manager.logic.report.action.ReportRetrier;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.webserver.api.dto.CreateReportOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportJobAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportTypeAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;

@PssPermissionRequired(
	{
		PssPermission.REPORTS_VIEW,
		PssPermission.REPORTS_MANAGE,
		PssPermission.SCHEDULED_REPORTS_MANAGE,
		PssPermission.SCHEDULED_REPORTS_VIEW
})
public class ReportResource extends PssSubResource {
	private static final Log LOG = Log.makeLog();

	// Collaborators passed in by the creator of this sub-resource; reportId never changes for the
	// instance.
	private final ReportHelper reportHelper;
	private final long reportId;
	private final AuditLogger auditLogger;
	private final ReportRetrier reportRetrier;
	private final ReportDeleter reportDeleter;

	public ReportResource(PssResourceContext context, ReportHelper reportHelper, final AuditLogger auditLogger, long reportId, ReportRetrier reportRetrier, ReportDeleter reportDeleter) {
		super(context);
		this.reportHelper = reportHelper;
		this.reportId = reportId;
		this.auditLogger = auditLogger;
		this.reportRetrier = reportRetrier;
		this.reportDeleter = reportDeleter;
	}

	@GET
	public ReportJobAdto getReport() {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			final ReportJob report = ctxt.db.reportJobs.get(reportId);
			// Visibility is checked before the job is turned into a DTO, and the DTO carries the
			// allowed actions as a string for the client.
			final ReportAllowedActions allowedActions = getAllowedActionsForVisibleReport(report);
			if (!allowedActions.isVisible()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
			return new ReportJobAdto(report, allowedActions.asString());
		}
	}

	// The pattern allows only letters, digits, underscore, dot, slash and hyphen, and it also
	// matches an empty path, which serves report.html.
	@GET
	@Path("view/{path:[0-9a-z_A-Z./-]*}")
	public Response view(@PathParam("path") String path) {
		final ReportJob report;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			report = ctxt.db.reportJobs.get(reportId);
			if (!getAllowedActionsForVisibleReport(report).canViewContent()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
		}
		if (StringUtil.isEmpty(path)) {
			path = "report.html";
		}
		try {
			final LockedFileStoreFile file = reportHelper.getFileFromReportJob(report, path, "html");
			// A missing file is closed before the 404 so its lock is released. An existing file is
			// handed to the response still open.
			if (!file.exists()) {
				file.close();
				throw new WebApplicationException(404);
			}
			return Response.ok().type(MediaType.TEXT_HTML_TYPE).entity(file).build();
		} catch (FileStoreUnavailableException | FileStoreLockException e) {
			LOG.error(e, "Could not load report job.");
			throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
		}
	}

	// Redirects to the absolute request path with "/" appended, for example .../view to .../view/.
	@GET
	@Path("view")
	public Response viewRoot(@PathParam("path") String path, @Context UriInfo uriInfo) {
		// Redirect to view/, where an empty path serves report.html
		return Response.temporaryRedirect(uriInfo.getAbsolutePathBuilder().path("/").build()).build();
	}

	@GET
	@Path("csv")
	public Response downloadCsv() {
		LockedFileStoreFile file;
		final ReportJob report;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			report = ctxt.db.reportJobs.get(reportId);
			if (!getAllowedActionsForVisibleReport(report).canViewContent()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
		}
		// The same name serves for lookup and download; a base name of "q1" gives "q1.csv".
		final String path = report.getFileBaseName() + ".csv";
		try {
			file = reportHelper.getFileFromReportJob(report, path, null);
			if (!file.exists()) {
				file.close();
				throw new WebApplicationException(404);
			}
		} catch (FileStoreUnavailableException | FileStoreLockException e) {
			LOG.error(e, "Could not write CSV report for download.");
			throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
		}
		// The download is audited only after the file is known to exist.
		getLogic().auditLogic().logAudit(
				AuditEntryBuilder.create(getAuditSession()).withAffectedReportJob(report), AuditTemplateType.REPORT_DOWNLOAD, report.getName());
		LockedFileStoreFile tmpFile = file;
		return Response.ok().type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
				.header("Content-Disposition", "attachment; filename=" + report.getFileBaseName() + ".csv")
				.entity(tmpFile).build();
	}

	// Uses the canDownload right rather than canViewContent, and a failed directory lock gives 404
	// rather than 503.
	@GET
	@Path("download")
	public Response downloadZipped() {
		final ReportJob report;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			report = ctxt.db.reportJobs.get(reportId);
			if (!getAllowedActionsForVisibleReport(report).canDownload()) {
				throw forbidden();
			}
		}

		StreamingOutput file;
		try {
			LockedFileStoreDir dir = getLogic().getLockedFileStoreDir(report);
			if (dir == null) {
				LOG.warn("No directory for report.");
				throw notFound();
			}
			// The zip is built while the response is written, not here.
			file = new DirectoryStreamingZipOutput(dir, null, true);
		} catch (FileStoreLockException e) {
			LOG.warn("Cannot lock export job for download");
			throw notFound();
		}
		// Unlike downloadCsv, this audit goes through the injected AuditLogger.
		this.auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()).withAffectedReportJob(report), AuditTemplateType.REPORT_DOWNLOAD, report.getName());
		// The zip stream is wrapped by the download logic's hashing stream, which is given the
		// HTTP response.
		return Response.ok().type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
				.header("Content-Disposition", "attachment; filename=" + report.getFileBaseName() + ".zip")
				.entity(getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), file))
				.build();
	}

	@POST
	@Path("delete")
	public void deleteReport() {
		final ReportJob report;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			report = ctxt.db.reportJobs.get(reportId);
			if (!getAllowedActionsForVisibleReport(report).canDelete()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
			// Queued or generating jobs cannot be deleted; only the permission and state checks
			// run inside the read-only context.
			if (report.isQueued()) {
				throw new PssWebApplicationException("errorCannotDeleteQueuedReport");
			}
			if (report.isGenerating()) {
				throw new PssWebApplicationException("errorCannotDeleteGeneratingReport");
			}
		}
		// The single job goes to the bulk deleter as a one-element list.
		reportDeleter.deleteReportJobs(CollectionUtil.list(report), getAuditSession());
	}

	@POST
	@Path("retry")
	public void retryReport() {
		final ReportJob report;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			report = ctxt.db.reportJobs.get(reportId);
			if (!getAllowedActionsForVisibleReport(report).canRetry()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
			// Only failed jobs can be retried. prepareForRetry runs on the loaded job, and the
			// same object is then passed to the retrier.
			if (!report.isFailed()) {
				throw new PssWebApplicationException("errorCannotRetryReportWhichHasntFailed");
			}
			report.prepareForRetry();
		}
		reportRetrier.retryReportJob(report, getAuditSession());
	}

	@Path("create")
	@GET
	public CreateReportOptionsAdto getCreateReportOptionsFromReport() {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			final CreateReportOptionsAdto options = new CreateReportOptionsAdto();
			final ReportJob report = ctxt.db.reportJobs.get(reportId);
			if (!getAllowedActionsForVisibleReport(report).isVisible()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
			options.reportType = report.getType();
			options.config = report.getConfig();
			options.startDate = report.getStartDate();
			options.endDate = report.getEndDate();
			options.showAutoCopyFileEnabled = getLogic().fileStorageLogic().doesActiveReportAutoCopyFileSpaceExist();
			options.reportTypes = new ArrayList<>();
			for (ReportType type : ReportType.values()) {
				if (type.isImplemented()) {
					final ReportTypeAdto reportTypeAdto = new ReportTypeAdto(type, getLogic().getInitSettings());
					options.reportTypes.add(reportTypeAdto);
				}
			}
			options.defaultReportTime = report.getReportTime();
			options.args = reportHelper.getArgs(report.getArgs());
			return options;
		}
	}

	// A null job becomes 404 here, so every endpoint reports a missing report as not found before
	// any permission check.
	private ReportAllowedActions getAllowedActionsForVisibleReport(ReportJob report) {
		if (report == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return new ReportAllowedActions(report, getVisit());
	}
}
