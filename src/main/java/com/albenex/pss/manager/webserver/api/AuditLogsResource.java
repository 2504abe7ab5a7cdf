/*
 * Serves the REST endpoints for audit log entries. It handles paged reads rendered as JSON, CSV or
 * PDF, a streamed JSON trail that continues through read tokens, lists of event types and download
 * locations, posting of middleware events, and feed subscriptions. Both read endpoints go through
 * getAuditResponse. That method checks view-all or scoped video, incident and export permissions
 * against the loaded object, builds an AuditEntryFilter inside a read-only context and records the
 * search or download as an audit entry. It then either fetches one page for createResponse or
 * streams through writeAuditEntryData. subscribe repeats the permission and filter logic and
 * registers a subscription with a feed controller.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.logic.ExportAllowedActions;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.pdf.auditlog.AuditLogInputData;
import com.albenex.pss.manager.logic.pdf.auditlog.AuditLogPdfFilterDto;
import com.albenex.pss.manager.logic.pdf.auditlog.PdfGeneratorLogic;
import com.albenex.pss.manager.logic.pdf.auditlog.PdfGeneratorLogicImpl;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentReference;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.search.ReadToken;
import com.albenex.pss.manager.util.EventTypeUtil;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.AuditLogAdto;
import com.albenex.pss.manager.webserver.api.dto.AuditLogTrailAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DownloadLocationAdto;
import com.albenex.pss.manager.webserver.api.feed.AuditLogSubscriptionDataProvider;
import com.albenex.pss.manager.webserver.api.feed.AuditLogsSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/**
 * The class-level list names the view-all permission and every scoped audit-view permission that
 * getAuditResponse and subscribe test one by one; those methods still decide per request which
 * permission actually grants access.
 */
@Controller
@IncludeInOpenApi
@Path("/auditlogs")
@Tag(name = "AuditLogs")
@PssPermissionRequired({
	PssPermission.AUDIT_VIEW_ALL,
	PssPermission.VIDEO_VIEW_AUDIT_LOG_ALL,
	PssPermission.VIDEO_VIEW_AUDIT_LOG_OWNED,
	PssPermission.VIDEO_VIEW_AUDIT_LOG_SHARED,
	PssPermission.VIDEO_VIEW_AUDIT_LOG_SUPERVISED,
	PssPermission.INCIDENT_VIEW_AUDIT_LOG_ALL,
	PssPermission.INCIDENT_VIEW_AUDIT_LOG_OWNED,
	PssPermission.INCIDENT_VIEW_AUDIT_LOG_SHARED,
	PssPermission.INCIDENT_VIEW_AUDIT_LOG_SUPERVISED,
	PssPermission.EXPORT_VIEW_AUDIT_LOG_ALL,
	PssPermission.EXPORT_VIEW_AUDIT_LOG_OWNED,
	PssPermission.EXPORT_VIEW_AUDIT_LOG_SUPERVISED,
})
@SecurityRequirements({
	@SecurityRequirement(name = "Api-Key-Basic"),
	@SecurityRequirement(name = "Api-Key-Digest")
})
public class AuditLogsResource extends PssRootResource {
	// Used only by addEvents, to log a one-line summary of the saved batch.
	private static final Log LOG = Log.makeLog();

	// Used only by logAuditLogDownload; search logging goes through getLogic().auditLogic()
	// instead.
	private final AuditLogger auditLogger;
	// A single generator kept per resource instance and used only when createResponse renders the
	// PDF format.
	private final PdfGeneratorLogic auditLogPdfGeneratorLogicImpl = new PdfGeneratorLogicImpl();

	// Spring builds the controller with this constructor, which supplies the logger used for
	// download audit entries.
	public AuditLogsResource(AuditLogger auditLogger) {
		this.auditLogger = auditLogger;
	}

	/**
	 * Returns the audit log entries that could be both streaming in JSON format as well as in paginated JSON/PDF/CSV format.
	 * If isStreamAudit is true then the audit log entries are streamed in JSON format using the readToken as the version number.
	 * If isStreamAudit is false then the audit log entries are returned in JSON/PDF/CSV format, paged by the offset and limit.
	 */
	private Response getAuditResponse(
		boolean isStreamAudit,
		Long start,
		Long end,
		Long startDate,
		Long endDate,
		Integer historyDays,
		String[] deviceNames,
		String deviceDid,
		String eventTypeStr,
		String[] usernames,
		String signatureOrUserText,
		String messageLikeText,
		String clientLikeText,
		String serverLikeText,
		Long incidentId,
		String videoFileUrn,
		Long exportJobId,
		Integer offset,
		Integer limit,
		String format,
		String location,
		String videoDigest,
		String readToken,
		String languageCode
	) {
		// Streaming (the trail endpoint) requires AUDIT_VIEW_ALL outright; the scoped video,
		// incident and export permissions below only ever grant access to paged reads.
		boolean haveViewAllPermission = hasPermission(PssPermission.AUDIT_VIEW_ALL);
		if (isStreamAudit && !haveViewAllPermission) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		// These flags only say that the caller holds a scoped permission and named the matching
		// object; whether that object's log may be seen is decided later, after the object is
		// loaded.
		boolean mayHaveViewVideoPermission = false;
		boolean mayHaveViewIncidentPermission = false;
		boolean mayHaveViewExportPermission = false;

		// An unknown format or a conflicting start/startDate or end/endDate pair fails with 400
		// here, before any database access.
		AuditLogsPresentationType auditLogsPresentationType = validateExportedAuditLogsFileType(format);
		validateDates(start, end, startDate, endDate);

		// startDate and endDate form the date range that feeds both the filter and the PDF header;
		// start and end are turned into a separate instant range further down.
		Instant startLocalDate = startDate != null ? Instant.ofEpochMilli(startDate) : null;
		Instant endLocalDate = endDate != null ? Instant.ofEpochMilli(endDate) : null;

		// historyDays counts only when no startDate was given. For example, with historyDays=7 and
		// no endDate, the end becomes now and the start becomes seven days before now. Both values
		// then go into the filter and the file name.
		if (startLocalDate == null && historyDays != null) {
			if (endLocalDate == null) {
				endLocalDate = Instant.now();
			}
			startLocalDate = endLocalDate.minus(historyDays, ChronoUnit.DAYS);
		}

		String localeCode = normalizeLanguageCode(languageCode);
		// A signature is generated only for PDF output. It flows into the PDF input data, the file
		// name and the download audit entry, so CSV downloads are logged with the plain template.
		String reportSignature = auditLogsPresentationType.equals(AuditLogsPresentationType.PDF) ? StringUtil.generateSignature(5) : null;
		// Built before the permission checks because the early empty-result returns below also
		// need it. It carries the raw request values plus the derived date range for the PDF
		// header and the file name.
		AuditLogPdfFilterDto auditLogPdfFilterInput = AuditLogPdfFilterDto.builder()
			.startDate(startDate)
			.endDate(endDate)
			.historyDays(historyDays)
			.deviceNames(CollectionUtil.list(deviceNames))
			.eventTypeStr(eventTypeStr)
			.usernames(CollectionUtil.list(usernames))
			.signatureOrUserText(signatureOrUserText)
			.messageLikeText(messageLikeText)
			.clientLikeText(clientLikeText)
			.serverLikeText(serverLikeText)
			.videoFileUrn(videoFileUrn)
			.location(location)
			.videoDigest(videoDigest)
			.startDateTime(startLocalDate)
			.endDateTime(endLocalDate)
			.build();

		// With view-all the scoped flags stay false and are never consulted, because
		// havePermission starts out true.
		if (!haveViewAllPermission) {
			mayHaveViewVideoPermission =
				videoFileUrn != null &&
					(hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_ALL)
						|| hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_OWNED)
						|| hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_SHARED)
						|| hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_SUPERVISED));
			mayHaveViewIncidentPermission =
				incidentId != null &&
					(hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_ALL)
						|| hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_OWNED)
						|| hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_SHARED)
						|| hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_SUPERVISED));
			mayHaveViewExportPermission =
				exportJobId != null &&
					(hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_ALL)
						|| hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_OWNED)
						|| hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_SUPERVISED));
		}
		// Rejects early when no permission path could possibly succeed, so no object is loaded for
		// such callers.
		if (!haveViewAllPermission && !mayHaveViewVideoPermission && !mayHaveViewIncidentPermission && !mayHaveViewExportPermission) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		// Downloading the logs as PDF requires its own permission
		boolean havePermissionToDownloadPdfLogs = hasPermission(PssPermission.DOWNLOAD_PDF_LOG);
		// The PDF check is separate from the view rights: even a holder of AUDIT_VIEW_ALL needs
		// DOWNLOAD_PDF_LOG to get the pdf format, while CSV has no extra check.
		boolean downloadingLogsAsPdf = auditLogsPresentationType == AuditLogsPresentationType.PDF;
		if (downloadingLogsAsPdf && !havePermissionToDownloadPdfLogs) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		// Starts as view-all and can be raised to true by any one of the three object checks
		// below; the checks are combined with OR, not AND.
		boolean havePermission = haveViewAllPermission;
		IncidentReference incidentRef = null;
		String exportSignature = null;
		AuditEntryFilter.Builder builder;
		AuditEntryFilter filter;
		// Object lookups and filter setup share this read-only context, which closes before the
		// query; the query later opens its own context.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			if (incidentId != null) {
				Incident incident = ctxt.db.incidents.get(incidentId);
				// An unknown incident id returns an empty result in the requested format rather
				// than an error.
				if (incident == null) {
					return createResponse(
						Collections.emptyList(),
						auditLogsPresentationType,
						auditLogPdfFilterInput,
						reportSignature,
						limit,
						localeCode
					);
				}
				// The incident reference is stored whatever granted access, so it narrows the
				// filter for view-all callers and in stream mode as well.
				incidentRef = new IncidentReference(incident);
				// The allowed-actions check runs only for paged reads by callers not yet
				// permitted; stream mode already required view-all, so havePermission is true
				// there.
				if (!isStreamAudit && !havePermission && mayHaveViewIncidentPermission) {
					if (
						new IncidentAllowedActions(incident, getVisit(), IncidentAllowedActions.ClipEditMode.EXISTING, null).canViewAuditLog()
					) {
						havePermission = true;
					}
				}
			}
			// The video file is looked up only when it could grant permission; for callers already
			// permitted, the URN goes into the filter as given without a lookup.
			if (videoFileUrn != null && !isStreamAudit && !havePermission && mayHaveViewVideoPermission) {
				VideoFile vf = ctxt.db.videoFiles.getByUrn(videoFileUrn);
				if (vf == null) {
					return createResponse(
						Collections.emptyList(),
						auditLogsPresentationType,
						auditLogPdfFilterInput,
						reportSignature,
						limit,
						localeCode
					);
				}

				if (new VideoFileAllowedActions(vf, getVisit()).canViewAuditLog()) {
					havePermission = true;
				}
			}
			// The export job is always loaded when an id is given, because the filter matches on
			// the job's signature, not on its id.
			if (exportJobId != null) {
				ExportJob ej = ctxt.db.exportJobs.findWithJoins(exportJobId);
				if (ej == null) {
					return createResponse(
						Collections.emptyList(),
						auditLogsPresentationType,
						auditLogPdfFilterInput,
						reportSignature,
						limit,
						localeCode
					);
				}
				exportSignature = ej.getSignature();
				if (!isStreamAudit && !havePermission && mayHaveViewExportPermission) {
					if (new ExportAllowedActions(ej, getVisit()).canViewAuditLog()) {
						havePermission = true;
					}
				}
			}

			// Reached when the caller has only scoped permissions and none of the allowed-actions
			// checks passed for the named objects.
			if (!havePermission) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}

			// The instant bounds are kept apart from the date bounds; validateDates has ensured
			// that each pair has at most one value set.
			Instant startInstance = null;
			if (start != null) {
				startInstance = Instant.ofEpochMilli(start);
			}
			Instant endInstance = null;
			if (end != null) {
				endInstance = Instant.ofEpochMilli(end);
			}
			List<Device> devices = null;
			// A did takes precedence over device names, and device names are ignored when both are
			// given; the two paths pass different flags to sanitizeDevices.
			if (deviceDid != null) {
				devices = sanitizeDevices(Collections.singletonList(deviceDid), false);
			} else if (deviceNames != null) {
				devices = sanitizeDevices(Arrays.stream(deviceNames).toList(), true);
			}

			// A null eventType means no event filter. An empty string, or a list whose names all
			// fail to resolve (e.g. "X,Y" with neither known), gives an empty array. That
			// short-circuits to an empty result without querying.
			AuditEntry.EventType[] includeEventTypes = eventTypeStr == null ? null : parseEventTypeString(eventTypeStr, localeCode);
			if (includeEventTypes != null && includeEventTypes.length == 0) {
				return createResponse(new ArrayList<>(), auditLogsPresentationType, auditLogPdfFilterInput, reportSignature, limit, localeCode);
			}

			List<AuditFilterUser> auditFilterUser = null;
			// Each username is resolved separately and in request order; see findAuditFilterUsers.
			if (usernames != null) {
				auditFilterUser = findAuditFilterUsers(usernames);
			}
			Digest digest = sanitizeDigest(videoDigest);
			// The end instant is moved one second later before it reaches the filter. For example,
			// end=5000 ms becomes a bound of 6000 ms, so entries in the second after the given end
			// are included. The basestation is set to null explicitly.
			builder = new AuditEntryFilter.Builder(getLogic().getServerBundle())
				.setStartDate(startLocalDate)
				.setEndDate(endLocalDate)
				.setStart(startInstance)
				.setEnd(endInstance == null ? null : endInstance.plus(1, ChronoUnit.SECONDS))
				.setBasestation(null)
				.setDevices(devices)
				.setIncludeEventTypes(includeEventTypes)
				.setVideoFileUrn(videoFileUrn)
				.setImportExportJobSignature(exportSignature)
				.setIncidentReference(incidentRef)
				.setUsers(auditFilterUser)
				.setDigest(digest)
				.setSignature(signatureOrUserText)
				.setLikeText(messageLikeText)
				.setClientLikeText(clientLikeText)
				.setServerLikeText(serverLikeText)
				.setLocation(location)
				.setLocaleCode(localeCode);
		}

		// Built after the lookup context has closed; the builder is kept because its
		// createAuditString supplies the logged search criteria.
		filter = builder.build();
		// Log the audit search or download
		switch (auditLogsPresentationType) {
			case UI_PRESENTATION:
				logAuditLogSearch(builder.createAuditString());
				break;
			case CSV:
			case PDF:
				logAuditLogDownload(auditLogsPresentationType, reportSignature);
				break;
		}

		InitSettings initSettings = getLogic().getInitSettings();
		// When this init setting is on, the request thread waits 22000 ms before querying. An
		// interrupt ends the wait early and the request carries on.
		if (initSettings.isAuditLogForceTimeout()) {
			try {
				Thread.sleep(22000);
			} catch (InterruptedException e) {}
		}

		// Paged path: offset defaults to 0 and limit to 100. A fresh read-only context is opened
		// for the query.
		if (!isStreamAudit) {
			if (offset == null) {
				offset = 0;
			}
			if (limit == null) {
				limit = 100;
			}
			// Create paged response in JSON/PDF/CSV format
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				PagedSearchSpec pageSpec = new PagedSearchSpec(offset, limit);
				// Returns one page of matching entries, newest first, starting at offset and
				// holding at most limit entries.
				List<AuditEntry> auditEntries = ctxt.db.auditEntries.find(filter, AuditEntryDao.AuditOrder.TIME_DESC, pageSpec).getResults();

				return createResponse(auditEntries, auditLogsPresentationType, auditLogPdfFilterInput, reportSignature, limit, localeCode);
			}
		}

		// Streaming audit log entries in JSON format
		long versionNumber = 0;
		// Without a token the window runs from version 0 up to this bound, so the first trail call
		// covers everything committed so far, and the returned token continues from the bound.
		long nextVersionNumber = getLogic().getReplicationVersionNumberLessThanAllFutureVersionNumbers();
		Long startEntityId = null;
		// A one-part token carries only a start version and continues after a completed read. A
		// three-part token carries start version, upper bound and last entry id and resumes in the
		// middle of a window. Any other part count gives 400.
		if (readToken != null) {
			String[] parsedNextPage = ReadToken.parse(readToken);
			if (parsedNextPage.length == 1) {
				versionNumber = Long.parseLong(parsedNextPage[0]);
			} else if (parsedNextPage.length == 3) {
				versionNumber = Long.parseLong(parsedNextPage[0]);
				nextVersionNumber = Long.parseLong(parsedNextPage[1]);
				startEntityId = Long.valueOf(parsedNextPage[2]);
			} else {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
		}
		// The version window is set on the built filter directly, after build(), and applies only
		// to the streaming query.
		filter.startVersionNumber = versionNumber;
		filter.nextVersionNumber = nextVersionNumber;

		PagedSearchSpec pageSpec = null;
		// Paging is applied only when a limit or a resume point exists. A missing limit with a
		// resume point becomes -1, and offset is the 0 passed by the trail endpoint. With neither,
		// pageSpec stays null and the whole window is streamed.
		if (limit != null || startEntityId != null) {
			limit = limit == null ? -1 : limit;
			pageSpec = new PagedSearchSpec(offset, limit);
			pageSpec.setStartEntityId(startEntityId);
		}

		return createResponse(filter, pageSpec, nextVersionNumber, localeCode);
	}

	// A null format means the JSON UI presentation; any other value must be recognised by
	// AuditLogsPresentationType.forValue or the request fails with 400.
	private AuditLogsPresentationType validateExportedAuditLogsFileType(String format) {
		if (format == null) {
			return AuditLogsPresentationType.UI_PRESENTATION;
		}

		Optional<AuditLogsPresentationType> foundFormat = AuditLogsPresentationType.forValue(format);
		if (foundFormat.isEmpty()) {
			throw badRequest("format can contain only 'csv' or 'pdf' values");
		}

		return foundFormat.get();
	}

	// Only mutual exclusion is enforced here; the order of start against end, or of startDate
	// against endDate, is not checked.
	private void validateDates(Long start, Long end, Long startDate, Long endDate) {
		if (startDate != null && start != null) {
			throw badRequest("Both start and startDate specified, specify only one");
		}
		if (endDate != null && end != null) {
			throw badRequest("Both end and endDate specified, specify only one");
		}
	}

	// Paged read endpoint: it delegates with streaming off and no read token, so offset, limit and
	// format govern the result.
	@GET
	@Operation(
		summary = "Returns a list of audit log entries. The entries are sorted by creation timestamp in descending order.",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "Returns a list of audit log entries",
				content = @Content(mediaType = "application/json", schema = @Schema(implementation = AuditLogAdto.class))
			),
			@ApiResponse(responseCode = "400", description = "Incomplete request"),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid session token"),
		}
	)
	public Response getAuditLogs(
		@QueryParam("start") @Parameter(description = "Limit to audit logs generated on or after this time. Accepts number of milliseconds since Epoch") Long start,
		@QueryParam("end") @Parameter(description = "Limit to audit logs generated on or before this time. Accepts number of milliseconds since Epoch") Long end,
		@QueryParam("startDate") @Parameter(description = "Limit to audit logs generated on or after this date. Accepts number of milliseconds since Epoch") Long startDate,
		@QueryParam("endDate") @Parameter(description = "Limit to audit logs generated on or before this date. Accepts number of milliseconds since Epoch") Long endDate,
		@QueryParam("historyDays") @Parameter(description = "Limit to audit logs generated on or before this number of days") Integer historyDays,
		@QueryParam("device") @Parameter(description = "Limit to audit logs generated from a list of devices. Eg device=device1 & device=device1") String[] deviceNames,
		@QueryParam("did") @Parameter(description = "Limit to audit logs generated from this device DID") String deviceDid,
		@QueryParam("eventType") @Parameter(description = "Limit to audit logs generated from these events. Accepts the name of the event from AuditEntry.EventType enum") String eventTypeStr,
		@QueryParam("username") @Parameter(description = "Limit to audit logs generated from the list of usernames provided. Eg username=username1 & username=username2") String[] usernames,
		@QueryParam("signatureOrUserText") @Parameter(description = "Filter against user name, affected user name, old affected user name, video file urn, import/export job signature, incident signature, and report job signature") String signatureOrUserText,
		@QueryParam("messageLikeText") @Parameter(description = "Filter by messages like this value") String messageLikeText,
		@QueryParam("clientLikeText") @Parameter(description = "Filter by clients like this value") String clientLikeText,
		@QueryParam("serverLikeText") @Parameter(description = "Filter by servers like this value") String serverLikeText,
		@QueryParam("incidentId") @Parameter(description = "Limit to audit logs generated from this incident ID") Long incidentId,
		@QueryParam("videoFileUrn") @Parameter(description = "Limit to audit logs generated from this video URN") String videoFileUrn,
		@QueryParam("exportJobId") @Parameter(description = "Limit to audit logs generated from this export job ID") Long exportJobId,
		@QueryParam("offset") @Parameter(description = "Fetches the next page of audit log entries") Integer offset,
		@QueryParam("limit") @Parameter(description = "Maximum number of results to return") Integer limit,
		@QueryParam("format") @Parameter(description = "Export the audit logs entries into a CSV or PDF files. Accepts 'csv', 'pdf' as a value") String format,
		@QueryParam("location") @Parameter(description = "Limit to audit logs generated from this location. This indicates the server, dock controller or Wifi network where a device was located when an event occurred.") String location,
		@QueryParam("videoDigest") @Parameter(description = "Limit to audit logs generated from this video digest value") String videoDigest,
		@QueryParam("languageCode") @Parameter(description = "Language locale code for the audit log entries") String languageCode
	) {
		return getAuditResponse(
			false,
			start,
			end,
			startDate,
			endDate,
			historyDays,
			deviceNames,
			deviceDid,
			eventTypeStr,
			usernames,
			signatureOrUserText,
			messageLikeText,
			clientLikeText,
			serverLikeText,
			incidentId,
			videoFileUrn,
			exportJobId,
			offset,
			limit,
			format,
			location,
			videoDigest,
			null,
			languageCode
		);
	}

	// Renders an already fetched list. CSV is written lazily while the body streams, PDF is fully
	// built in memory first, and the default case returns a JSON list of AuditLogAdto. limit
	// reaches only the PDF input data.
	private Response createResponse(
		Collection<AuditEntry> entries,
		AuditLogsPresentationType auditLogsPresentationType,
		AuditLogPdfFilterDto auditLogPdfFilterDto,
		String reportSignature,
		Integer limit,
		String localeCode
	) {
		Response.ResponseBuilder builder;
		switch (auditLogsPresentationType) {
			case CSV:
				builder = Response
					.ok()
					.type(new MediaType("text", "csv"))
					.header(
						"Content-Disposition",
						generateContentDispositionForAuditLogs(auditLogsPresentationType, auditLogPdfFilterDto, reportSignature)
					)
					.entity(
						getLogic()
							.downloadLogic()
							.createHashingStream(getResourceContext().getHttpResponse(), (output) -> {
								// Each entry becomes one UTF-8 line ending in a newline, written
								// in the order given, which is newest first for paged queries.
								for (AuditEntry entry : entries) {
									String line = entry.toCsv(localeCode) + "\n";
									output.write(line.getBytes(StringUtil.UTF8));
								}
							})
					);
				break;
			case PDF:
				// The PDF generator receives a supplier so it can open read-only contexts itself
				// while building the document.
				Supplier<PssHibernateThreadContext> contextSupplier = () -> getLogic().getReadOnlyContext();
				String auditLogOrganizationName = getLogic().getSettings().get().getPdfAuditLogOrganizationName();
				AuditLogInputData auditLogInputData = new AuditLogInputData(auditLogOrganizationName, reportSignature, limit, localeCode);

				UiBundle.Accessor uiBundleForPdfLayout = getUiBundleForPdfLayout(localeCode);
				// The whole PDF is generated before the response is built, so generation errors
				// surface before any headers or bytes go out.
				ByteArrayOutputStream generatedPdf = auditLogPdfGeneratorLogicImpl.generatePdfForAuditLog(
					getVisit().getLoggedInUser(),
					entries,
					auditLogPdfFilterDto,
					uiBundleForPdfLayout,
					contextSupplier,
					auditLogInputData,
					getLogic().fileStorageLogic()
				);
				builder = Response
					.ok()
					.type("application/pdf")
					.header(
						"Content-Disposition",
						generateContentDispositionForAuditLogs(auditLogsPresentationType, auditLogPdfFilterDto, reportSignature)
					)
					.entity(
						getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), (output) -> {
							output.write(generatedPdf.toByteArray());
						})
					);

				break;
			default:
				// Covers UI_PRESENTATION, the only remaining presentation type.
				List<AuditLogAdto> auditLogAdtos = new ArrayList<>(entries.size());
				for (AuditEntry auditEntry : entries) {
					auditLogAdtos.add(new AuditLogAdto(auditEntry, localeCode));
				}
				builder = Response.ok().entity(auditLogAdtos);
				break;
		}
		return builder.build();
	}

	// Builds "attachment; filename=AuditLog" followed by optional dash-separated parts: the public
	// host, the start and end date-times, and the report signature. The date-times use day, month,
	// four-digit year, underscore, hours and minutes in the server's default zone. The extension
	// follows the format, and UI_PRESENTATION gives an empty string.
	private String generateContentDispositionForAuditLogs(
		AuditLogsPresentationType auditLogsPresentationType,
		AuditLogPdfFilterDto auditLogPdfFilterDto,
		String reportSignature
	) {
		StringBuilder sb = new StringBuilder();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ddMMyyyy_HHmm");

		String publicAddress = getPublicAddress();
		sb.append("attachment; filename=AuditLog");
		if (publicAddress != null) {
			sb.append("-").append(publicAddress);
		}

		if (auditLogPdfFilterDto.startDateTime() != null) {
			sb.append("-").append(auditLogPdfFilterDto.startDateTime().atZone(ZoneId.systemDefault()).format(formatter));
		}
		if (auditLogPdfFilterDto.endDateTime() != null) {
			sb.append("-").append(auditLogPdfFilterDto.endDateTime().atZone(ZoneId.systemDefault()).format(formatter));
		}
		if (reportSignature != null) {
			sb.append("-").append(reportSignature);
		}

		switch (auditLogsPresentationType) {
			case CSV:
				sb.append(".csv");
				return sb.toString();
			case PDF:
				sb.append(".pdf");
				return sb.toString();
			case UI_PRESENTATION:
			default:
				return "";
		}
	}

	private String getPublicAddress() {
		PublicAddressConfig webPublicAddress = getLogic().getSettings().get().getWebServerConfig().getWebPublicAddress();
		if (webPublicAddress != null && webPublicAddress.getUrl() != null) {
			String url = webPublicAddress.getUrl();
			url = url.replace("https://", "").replace("http://", "");

			int portIndex = url.indexOf(":");
			if (portIndex != -1) {
				url = url.substring(0, portIndex);
			}

			return url;
		}

		return null;
	}

	// Falls back to the server bundle when no audit locale names are available; otherwise it uses
	// the bundle for the requested locale.
	private UiBundle.Accessor getUiBundleForPdfLayout(String localeCode) {
		if (CollectionUtil.isEmpty(AuditUiBundle.getAuditLocaleNames())) {
			return getLogic().getServerBundle();
		}
		return UiBundle.getAccessor(localeCode);
	}

	// Streaming trail endpoint. It calls replicationWillHappenSoon with a context supplier before
	// getAuditResponse computes the version window, fixes offset at 0 and passes no format, so the
	// output is always JSON.
	@GET
	@Path("trail")
	@Operation(
		summary = "Returns an object with the audit logs entries and a token to fetch more results. The entries are sorted by creation timestamp in descending order.",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "Object with the audit logs entries and a token to fetch more results",
				content = @Content(mediaType = "application/json", schema = @Schema(implementation = AuditLogTrailAdto.class))
			),
			@ApiResponse(responseCode = "400", description = "Incomplete request"),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid session token"),
		}
	)
	public Response getAuditLogTrail(
		@QueryParam("start") @Parameter(description = "Limit to audit logs generated on or after this time. Accepts number of milliseconds since Epoch") Long start,
		@QueryParam("end") @Parameter(description = "Limit to audit logs generated on or before this time. Accepts number of milliseconds since Epoch") Long end,
		@QueryParam("startDate") @Parameter(description = "Limit to audit logs generated on or after this date. Accepts number of milliseconds since Epoch") Long startTime,
		@QueryParam("endDate") @Parameter(description = "Limit to audit logs generated on or before this date. Accepts number of milliseconds since Epoch") Long endTime,
		@QueryParam("device") @Parameter(description = "Limit to audit logs generated from a list of devices. Eg device=device1 & device=device1") String[] deviceNames,
		@QueryParam("did") @Parameter(description = "Limit to audit logs generated from this device DID") String deviceDid,
		@QueryParam("eventType") @Parameter(description = "Limit to audit logs generated from this event. Accepts the name of the event from AuditEntry.EventType enum") String eventTypeStr,
		@QueryParam("username") @Parameter(description = "Limit to audit logs generated from the list of usernames provided. Eg username=username1 & username=username2") String[] usernames,
		@QueryParam("signatureOrUserText") @Parameter(description = "Filter against user name, affected user name, old affected user name, video file urn, import/export job signature, incident signature, and report job signature") String signatureOrUserText,
		@QueryParam("messageLikeText") @Parameter(description = "Filter by messages like this value") String messageLikeText,
		@QueryParam("clientLikeText") @Parameter(description = "Filter by clients like this value") String clientLikeText,
		@QueryParam("serverLikeText") @Parameter(description = "Filter by servers like this value") String serverLikeText,
		@QueryParam("incidentId") @Parameter(description = "Limit to audit logs generated from this incident ID") Long incidentId,
		@QueryParam("videoFileUrn") @Parameter(description = "Limit to audit logs generated from this video URN") String videoFileUrn,
		@QueryParam("exportJobId") @Parameter(description = "Limit to audit logs generated from this export job ID") Long exportJobId,
		@QueryParam("limit") @Parameter(description = "Maximum number of results to return") Integer limit,
		@QueryParam("location") @Parameter(description = "Limit to audit logs generated from this location. This indicates the server, dock controller or Wifi network where a device was located when an event occurred") String location,
		@QueryParam("videoDigest") @Parameter(description = "Limit to audit logs generated from this video digest value") String videoDigest,
		@QueryParam("readToken") @Parameter(description = "Token to fetch the next results from the audit logs") String readToken,
		@QueryParam("languageCode") @Parameter(description = "Language locale code for the audit log entries") String languageCode
	) {
		ReplicatableVersionNumber.replicationWillHappenSoon(() -> getLogic().getContext());

		return getAuditResponse(
			true,
			start,
			end,
			startTime,
			endTime,
			null,
			deviceNames,
			deviceDid,
			eventTypeStr,
			usernames,
			signatureOrUserText,
			messageLikeText,
			clientLikeText,
			serverLikeText,
			incidentId,
			videoFileUrn,
			exportJobId,
			0,
			limit,
			null,
			location,
			videoDigest,
			readToken,
			languageCode
		);
	}

	// Streaming response. The JSON is produced only when the body is written, with one-space
	// indentation and null fields omitted. Closing the writer closes the wrapped output stream.
	private Response createResponse(AuditEntryFilter filter, PagedSearchSpec pageSpec, long nextVersionNumber, String localeCode) {
		Logic logic = getLogic();
		Response.ResponseBuilder builder = Response
			.ok()
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(
				logic
					.downloadLogic()
					.createHashingStream(getResourceContext().getHttpResponse(), (output) -> {
						try (JsonWriter writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8)))) {
							writer.setIndent(" ");
							writer.setSerializeNulls(false);

							writeAuditEntryData(logic, writer, filter, pageSpec, nextVersionNumber, localeCode);

							writer.flush();
						}
					})
			);
		return builder.build();
	}

	// Writes {"entries":[...],"readToken":"..."}, with each entry serialised as it arrives from
	// the DAO callback. The callback also tracks the last entry id and the running count, which
	// decide the kind of token written.
	private void writeAuditEntryData(
		Logic logic,
		JsonWriter writer,
		AuditEntryFilter filter,
		PagedSearchSpec pageSpec,
		long nextVersionNumber,
		String localeCode
	) throws IOException {
		MutableLong lastEntryId = new MutableLong();
		MutableInt recordCount = new MutableInt();
		writer.beginObject();
		writer.name("entries");
		writer.beginArray();
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			// The JSON for each entry is written straight into the shared writer, so entries never
			// pile up in memory.
			Gson gson = MetadataGsonBuilder.createRefGson();
			ctxt.db.auditEntries.process(
				filter,
				AuditEntryDao.AuditOrder.TIME_DESC,
				pageSpec,
				true,
				(auditEntry -> {
					gson.toJson(new AuditLogAdto(auditEntry, localeCode), AuditLogAdto.class, writer);
					lastEntryId.setValue(auditEntry.getId());
					recordCount.increment();
				})
			);
		}
		writer.endArray();
		writer.name("readToken");
		String readToken;
		// A full page means more entries may follow, so the three-part token keeps the same window
		// and resumes after the last id. For example, limit 50 with 50 written gives three parts,
		// and 20 written gives a one-part token that starts the next window at nextVersionNumber.
		// A null pageSpec or a page size of -1 always gives one part.
		if (pageSpec != null && pageSpec.getPageSize() == recordCount.intValue()) {
			// Add next token in case there are more records.
			readToken = ReadToken.build("" + filter.startVersionNumber, "" + nextVersionNumber, lastEntryId.get() + "");
		} else {
			readToken = ReadToken.build("" + nextVersionNumber);
		}
		writer.value(readToken);
		writer.endObject();
	}

	// For "en" the result is the enum constant names in declaration order; for any other locale it
	// is whatever translation list AuditUiBundle returns for that code.
	@GET
	@PssPermissionRequired
	@Path("/eventtypes")
	@Operation(
		summary = "Returns the list of all the available audit event types in default language selected in settings or provided in parameter.",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "List of all the available audit event types in default language selected in settings or provided in parameter.",
				content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = String.class)))
			),
			@ApiResponse(responseCode = "400", description = "Incomplete request"),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid session token"),
		}
	)
	public List<String> getEventTypes(
		@QueryParam("languageCode") @Parameter(description = "The language code to use for the event types. Accepts the language code from the ISO 639-1 standard") String languageCode
	) {
		List<String> eventTypes = new ArrayList<>();
		String localeCode = normalizeLanguageCode(languageCode);
		if (!localeCode.equals("en")) {
			eventTypes.addAll(AuditUiBundle.getEventTypeTranslations(localeCode));
		} else {
			for (AuditEntry.EventType eventType : AuditEntry.EventType.values()) {
				eventTypes.add(eventType.name());
			}
		}
		return eventTypes;
	}

	// Each stored location can add up to two names, its dock controller name and its basestation
	// display name. The combined list is sorted by name before it is returned.
	@GET
	@PssPermissionRequired
	@Path("/download-locations")
	@Operation(
		summary = "Returns the list of all the locations where the audit logs were generated.",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "List of all the locations where the audit logs were generated",
				content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = DownloadLocationAdto.class)))
			),
			@ApiResponse(responseCode = "400", description = "Incomplete request"),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid session token"),
		}
	)
	public List<DownloadLocationAdto> getDownloadLocations() {
		List<DownloadLocationAdto> downloadLocations = new ArrayList<>();
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			for (AuditLocation auditLocation : ctxt.db.auditLocation.findAll()) {
				if (auditLocation.getDockControllerName() != null) {
					downloadLocations.add(new DownloadLocationAdto(auditLocation.getDockControllerName()));
				}
				if (auditLocation.getBasestation() != null && auditLocation.getBasestation().getDisplayName() != null) {
					downloadLocations.add(new DownloadLocationAdto(auditLocation.getBasestation().getDisplayName()));
				}
			}
			downloadLocations.sort(Comparator.comparing(a -> a.name));

			return downloadLocations;
		}
	}

	// The whole batch is validated before anything is saved, so one bad entry rejects the batch
	// with a 400 or 403. An empty or null body returns at once without opening a context.
	@POST
	@PssPermissionRequired(PssPermission.AUDIT_ADD_MIDDLEWARE_EVENT)
	@Description(value = "Create one or more audit log entries, ignoring duplicates", target = "method")
	@Operation(
		summary = "Create one or more audit log entries, ignoring duplicates",
		responses = {
			@ApiResponse(responseCode = "200", description = "Audit log created"),
			@ApiResponse(responseCode = "400", description = "Incomplete request"),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions")
		}
	)
	public void addEvents(List<AuditLogAdto> eventAdtos) {
		if (eventAdtos == null || eventAdtos.isEmpty()) {
			return;
		}
		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
			List<AuditEntry> events = new ArrayList<>();
			for (AuditLogAdto adto : eventAdtos) {
				if (adto.eventType == null) {
					throw badRequest("event type missing");
				}
				if (adto.message == null) {
					throw badRequest("message missing");
				}

				// Only MIDDLEWARE_EVENT may be posted; any other name, even a valid enum constant,
				// is refused with 403 before conversion.
				if (!StringUtil.areEqual(adto.eventType, AuditEntry.EventType.MIDDLEWARE_EVENT.name())) {
					throw forbidden("you don't have permission to add this event type");
				}

				AuditEntry.EventType eventType = convertToEventType(adto.eventType);

				// Since the string already equals the MIDDLEWARE_EVENT name, conversion succeeds
				// here; this guard covers the general case of convertToEventType.
				if (eventType == null) {
					throw badRequest("not supported event type");
				}

				// Each entry is attributed to the caller's audit session and stamped with the
				// local basestation.
				AuditEntry entry = AuditLog.event(getAuditSession(), eventType, adto.message);
				entry.setBasestation(Basestation.LOCAL);
				events.add(entry);
			}

			// The returned count excludes duplicates that were skipped. The log line shows the
			// first event of the batch and how many more were saved.
			int auditedCount = ctxt.db.auditEntries.saveMultiIgnoringDuplicates(events, false);
			if (auditedCount > 0) {
				LOG.info(
					"Audit: %s:%s%s%s",
					events.get(0).getEventType(),
					events.get(0).getText(),
					events.get(0).getUser(),
					auditedCount > 1 ? (" (and " + (auditedCount - 1) + " more)") : ""
				);
			}

			// Commit runs only after a successful save; any exception earlier in the block skips
			// it.
			ctxt.commit();
		}
	}

	// Returns null for an unknown name instead of letting valueOf's IllegalArgumentException
	// escape.
	private AuditEntry.EventType convertToEventType(String eventType) {
		try {
			return AuditEntry.EventType.valueOf(eventType);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// An empty criteria string uses the no-filters template; otherwise the criteria text is passed
	// as the template argument. Both read paths and subscribe call this.
	public void logAuditLogSearch(String searchCriteria) {
		if (StringUtil.isEmpty(searchCriteria)) {
			getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.AUDIT_SEARCH_NO_FILTERS);
		} else {
			getLogic()
				.auditLogic()
				.logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.AUDIT_SEARCH_FILTERS, searchCriteria);
		}
	}

	// Subscription request body whose filter fields mirror the query parameters of the paged read
	// endpoint; feedId comes from CreateSubscriptionRequestAdto.
	@Schema(description = "Request body for creating an audit logs subscription.")
	public static class AuditLogsSubscriptionAdto extends CreateSubscriptionRequestAdto {
		@Schema(description = "Limit to audit logs generated on or after this time. Accepts number of milliseconds since Epoch.")
		public Long start;
		@Schema(description = "Limit to audit logs generated on or before this time. Accepts number of milliseconds since Epoch.")
		public Long end;
		@Schema(description = "Limit to audit logs generated on or after this date. Accepts number of milliseconds since Epoch.")
		public Long startDate;
		@Schema(description = "Limit to audit logs generated on or before this date. Accepts number of milliseconds since Epoch.")
		public Long endDate;
		@Schema(description = "Limit to audit logs generated within this number of days from endDate.")
		public Integer historyDays;
		@Schema(description = "Limit to audit logs generated from these device names.")
		public String[] deviceName;
		@Schema(description = "Limit to audit logs generated from this device DID.")
		public String deviceDid;
		@Schema(description = "Limit to audit logs of these event types. Comma-separated list of event type names.")
		public String eventTypeStr;
		@Schema(description = "Limit to audit logs generated by these usernames.")
		public String[] username;
		@Schema(
			description = "Filter against user name, affected user name, old affected user name, video file urn, import/export job signature, incident signature, and report job signature."
		)
		public String signatureOrUserText;
		@Schema(description = "Filter by messages containing this text.")
		public String messageLikeText;
		@Schema(description = "Filter by clients containing this text.")
		public String clientLikeText;
		@Schema(description = "Filter by servers containing this text.")
		public String serverLikeText;
		@Schema(description = "Limit to audit logs related to this incident ID.")
		public Long incidentId;
		@Schema(description = "Limit to audit logs related to this video URN.")
		public String videoFileUrn;
		@Schema(description = "Limit to audit logs related to this export job ID.")
		public Long exportJobId;
		@Schema(description = "Offset for pagination.")
		public Integer offset;
		@Schema(description = "Maximum number of results to return.")
		public Integer limit;
		@Schema(description = "Export format (csv or pdf).")
		public String format;
		@Schema(description = "Limit to audit logs from this location (server, dock controller, or WiFi network).")
		public String location;
		@Schema(description = "Limit to audit logs related to this video digest value.")
		public String videoDigest;
		@Schema(description = "Language locale code for the audit log entries.")
		public String languageCode;
	}

	// Applies the same permission model as paged reads. An unknown incident, video file or export
	// job gives 404 here instead of an empty result, and streaming never demands view-all. Dates
	// are validated only after access is granted.
	@POST
	@Path("subscribe")
	@Produces("application/json")
	@Operation(
		summary = "Subscribe to audit log events via feed.",
		description = "Creates a subscription to receive real-time audit log events. The subscription is associated with a feed connection.",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "Subscription created successfully.",
				content = @Content(mediaType = "application/json", schema = @Schema(implementation = CreateSubscriptionResponseAdto.class))
			),
			@ApiResponse(responseCode = "400", description = "Incomplete request or invalid parameters."),
			@ApiResponse(responseCode = "401", description = "Missing authentication header."),
			@ApiResponse(responseCode = "403", description = "Expired or invalid session token or insufficient permissions."),
			@ApiResponse(responseCode = "404", description = "Related incident, video file, or export job does not exist.")
		}
	)
	public CreateSubscriptionResponseAdto subscribe(AuditLogsSubscriptionAdto data) {
		if (data == null) {
			throw noData();
		}

		// The feed controller is resolved before any permission or filter work.
		FeedController controller = getFeedController(data.feedId);

		// Check permissions
		boolean haveViewAllPermission = hasPermission(PssPermission.AUDIT_VIEW_ALL);
		boolean mayHaveViewVideoPermission =
			data.videoFileUrn != null &&
				(hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_ALL)
					|| hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_OWNED)
					|| hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_SHARED)
					|| hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_SUPERVISED));
		boolean mayHaveViewIncidentPermission =
			data.incidentId != null &&
				(hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_ALL)
					|| hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_OWNED)
					|| hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_SHARED)
					|| hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_SUPERVISED));
		boolean mayHaveViewExportPermission =
			data.exportJobId != null &&
				(hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_ALL)
					|| hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_OWNED)
					|| hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_SUPERVISED));

		if (!haveViewAllPermission && !mayHaveViewVideoPermission && !mayHaveViewIncidentPermission && !mayHaveViewExportPermission) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		// Sanitize and validate parameters
		IncidentReference incidentRef = null;
		String exportSignature = null;
		boolean havePermission = haveViewAllPermission;

		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			if (data.incidentId != null) {
				Incident incident = ctxt.db.incidents.get(data.incidentId);
				if (incident == null) {
					throw notFound("Incident does not exist");
				}
				incidentRef = new IncidentReference(incident);
				// Here each allowed-actions check runs whenever its scoped flag holds, even if an
				// earlier object has already granted permission.
				if (
					mayHaveViewIncidentPermission &&
						new IncidentAllowedActions(incident, getVisit(), IncidentAllowedActions.ClipEditMode.EXISTING, null)
							.canViewAuditLog()
				) {
					havePermission = true;
				}
			}
			// Only scoped video callers trigger the lookup; for view-all callers the URN goes into
			// the filter without a check.
			if (data.videoFileUrn != null && mayHaveViewVideoPermission) {
				VideoFile vf = ctxt.db.videoFiles.getByUrn(data.videoFileUrn);
				if (vf == null) {
					throw notFound("Video files does not exist");
				}
				if (new VideoFileAllowedActions(vf, getVisit()).canViewAuditLog()) {
					havePermission = true;
				}
			}
			if (data.exportJobId != null) {
				ExportJob ej = ctxt.db.exportJobs.findWithJoins(data.exportJobId);
				if (ej == null) {
					throw notFound("Export job does not exist");
				}
				exportSignature = ej.getSignature();
				if (mayHaveViewExportPermission && new ExportAllowedActions(ej, getVisit()).canViewAuditLog()) {
					havePermission = true;
				}
			}
		}

		if (!havePermission) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		// Validate dates
		if (data.startDate != null && data.start != null) {
			throw badRequest("Both start and startDate specified, specify only one");
		}
		if (data.endDate != null && data.end != null) {
			throw badRequest("Both end and endDate specified, specify only one");
		}

		Instant startDateTime = data.startDate != null ? Instant.ofEpochMilli(data.startDate) : null;
		Instant endDateTime = data.endDate != null ? Instant.ofEpochMilli(data.endDate) : null;

		// Same historyDays rule as the read path: it counts only without a startDate and ends at
		// now when endDate is absent.
		if (startDateTime == null && data.historyDays != null) {
			if (endDateTime == null) {
				endDateTime = Instant.now();
			}
			startDateTime = endDateTime.minus(data.historyDays, ChronoUnit.DAYS);
		}

		Instant startInstance = data.start != null ? Instant.ofEpochMilli(data.start) : null;
		Instant endInstance = data.end != null ? Instant.ofEpochMilli(data.end) : null;

		// Sanitize devices
		List<Device> devices = null;
		if (data.deviceDid != null) {
			devices = sanitizeDevices(Collections.singletonList(data.deviceDid), false);
		} else if (data.deviceName != null) {
			devices = sanitizeDevices(Arrays.stream(data.deviceName).toList(), true);
		}

		// Sanitize users
		List<AuditFilterUser> auditFilterUsers = data.username != null ? findAuditFilterUsers(data.username) : null;

		// Sanitize digest
		Digest digest = sanitizeDigest(data.videoDigest);

		String localeCode = normalizeLanguageCode(data.languageCode);

		// Parse event types
		AuditEntry.EventType[] includeEventTypes = data.eventTypeStr == null ? null : parseEventTypeString(data.eventTypeStr, localeCode);

		// Build filter
		AuditEntryFilter.Builder builder = new AuditEntryFilter.Builder(getLogic().getServerBundle())
			.setStartDate(startDateTime)
			.setEndDate(endDateTime)
			.setStart(startInstance)
			.setEnd(endInstance == null ? null : endInstance.plus(1, ChronoUnit.SECONDS))
			.setBasestation(null)
			.setDevices(devices)
			.setIncludeEventTypes(includeEventTypes)
			.setVideoFileUrn(data.videoFileUrn)
			.setImportExportJobSignature(exportSignature)
			.setIncidentReference(incidentRef)
			.setUsers(auditFilterUsers)
			.setDigest(digest)
			.setSignature(data.signatureOrUserText)
			.setLikeText(data.messageLikeText)
			.setClientLikeText(data.clientLikeText)
			.setServerLikeText(data.serverLikeText)
			.setLocation(data.location)
			.setLocaleCode(localeCode);

		AuditEntryFilter filter = builder.build();
		int offset = data.offset != null ? data.offset : 0;
		// The limit defaults to 0 here, not to the 100 used by paged reads; both offset and limit
		// go to the data provider unchanged.
		int limit = data.limit != null ? data.limit : 0;

		// Log audit search
		logAuditLogSearch(builder.createAuditString());

		// Create subscription data provider
		AuditLogSubscriptionDataProvider subscriptionDataProvider = new AuditLogSubscriptionDataProvider(
			getLogic(),
			filter,
			offset,
			limit,
			getAuditSession(),
			controller::triggerEvent
		);

		// Create subscription
		AuditLogsSubscription subscription = new AuditLogsSubscription(subscriptionDataProvider);
		// The subscription is registered only after the filter is built and the search has been
		// logged; its id is what the client receives.
		controller.addSubscription(subscription);

		return new CreateSubscriptionResponseAdto(subscription.getId());
	}

	// One lookup per name, in request order; each result is added as returned by
	// findAuditFilterUserByUsername.
	private List<AuditFilterUser> findAuditFilterUsers(String[] userNames) {
		List<AuditFilterUser> auditFilterUsers = new ArrayList<>();
		for (String username : userNames) {
			auditFilterUsers.add(getLogic().findAuditFilterUserByUsername(username));
		}
		return auditFilterUsers;
	}

	// Splits on commas without trimming, maps each part to an event type for the locale and drops
	// parts that do not resolve. For example, "X, Y" looks up "X" and " Y", and keeps only those
	// that resolve.
	private AuditEntry.EventType[] parseEventTypeString(String eventTypeStr, String localeCode) {
		if (StringUtil.isEmpty(eventTypeStr)) {
			return new AuditEntry.EventType[0];
		}
		return Arrays
			.stream(eventTypeStr.split(","))
			.map(element -> EventTypeUtil.getEventTypeForTranslatedEventTypeName(localeCode, element))
			.filter(Objects::nonNull)
			.toArray(AuditEntry.EventType[]::new);
	}

	// An empty or null string gives no digest. The text is always read as SHA-256, and an Error
	// raised during conversion leaves the digest null, which leaves the filter without a digest
	// constraint.
	private static Digest sanitizeDigest(String digestStr) {
		Digest digest = null;
		if (!StringUtil.isEmpty(digestStr)) {
			try {
				digest = new Digest(Digest.DigestType.SHA_256, DigestController.toByteArray(digestStr));
			} catch (Error e) {}
		}
		return digest;
	}

	// The template arguments are the lowercase format name ("csv" or "pdf") plus the signature
	// when one exists. The template type follows whether a signature is present.
	private void logAuditLogDownload(AuditLogsPresentationType auditLogsPresentationType, String signature) {
		ArrayList<Object> args = new ArrayList<Object>();
		args.add(auditLogsPresentationType.name().toLowerCase());
		if (signature != null) {
			args.add(signature);
		}

		auditLogger.log(
			new AuditEntryBuilder().withAuditSession(getAuditSession()),
			signature != null ? AuditTemplateType.EXPORT_AUDIT_LOG_WITH_SIGNATURE : AuditTemplateType.EXPORT_AUDIT_LOG,
			args.toArray()
		);
	}
}
