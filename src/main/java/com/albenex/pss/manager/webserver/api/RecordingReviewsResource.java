/*
 * JAX-RS endpoints under /recording-reviews let a user holding the random-review permission read
 * the active review cycle, fetch their outstanding reviews as a list or one at a time, submit a
 * finished review, read per-state counts, and query report rows. Each user-specific endpoint first
 * resolves the logged-in user through inherited helpers and rejects a missing or non-positive ID
 * with 401, then calls RecordingReviewService. Report queries go to RecordingReviewReportService
 * instead. Most service exceptions are replaced by server errors with fixed messages. Empty
 * results become 204 or 404 depending on the endpoint.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.recordingreview.reporting.RecordingReviewReportService;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewService;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleCountAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewReportAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewResultAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.persistence.EntityNotFoundException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Date;
import java.util.List;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

@Controller
@Path("/recording-reviews")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Tag(name = "Recording Reviews")
@IncludeInOpenApi
@Description(title = "Recording Reviews", value = "The recording reviews resource provides endpoints for supervisors to randomly review recordings of their supervisees")
@PssPermissionRequired(PssPermission.RANDOM_REVIEW)
@SecurityRequirements({ @SecurityRequirement(name = "Api-Key-Basic"), @SecurityRequirement(name = "Api-Key-Digest") })
public class RecordingReviewsResource extends PssRootResource {
	private final RecordingReviewService recordingReviewService;
	private final RecordingReviewReportService recordingReviewReportService;

	// Both services are supplied through this constructor, and neither is checked for null here.
	public RecordingReviewsResource(final RecordingReviewService recordingReviewService, final RecordingReviewReportService recordingReviewReportService) {
		this.recordingReviewService = recordingReviewService;
		this.recordingReviewReportService = recordingReviewReportService;
	}

	@GET
	@Description("Get the currently active recording review cycle")
	@Path("/latestReviewCycle")
	@Operation(
		summary = "Get active recording review cycle",
		description = "Get the currently active recording review cycle",
		responses = {
			@ApiResponse(responseCode = "200", description = "Successfully fetched the active recording review cycle"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired"),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve review cycle"),
			@ApiResponse(responseCode = "404", description = "Latest recording review cycle could not be found")
		}
	)
	public Response getLatestReviewCycle() {
		// The variable is declared outside the try so that the null check below runs outside the
		// catch-all. Any exception from the service becomes a generic server error, and its own
		// message is dropped.
		final RecordingReviewCycleAdto latestReviewCycle;
		try {
			latestReviewCycle = recordingReviewService.getLatestReviewCycleAdto();
		}
		catch (final Exception e) {
			throw serverError("Failed to get recording review cycle");
		}

		// A null cycle is answered with 404 rather than an empty 200 body.
		if (latestReviewCycle == null) {
			throw notFound("No active recording review cycle found");
		}
		return Response.status(Status.OK).entity(latestReviewCycle).build();
	}

	@GET
	@Description("Get the outstanding (i.e. incomplete) recording reviews for the logged-in user")
	@Path("/outstandingReviews")
	@Operation(
		summary = "Get outstanding reviews for the logged-in user",
		description = "Get the user's outstanding reviews in the active recording review cycle",
		responses = {
			@ApiResponse(responseCode = "200", description = "Successfully fetched the list of outstanding reviews"),
			@ApiResponse(responseCode = "204", description = "No more outstanding reviews to return"),
			@ApiResponse(responseCode = "400", description = "Invalid request"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired"),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve reviews"),
			@ApiResponse(responseCode = "404", description = "Reviews not found")
		}
	)
	public Response getOutstandingReviews() {
		// The user is validated outside the try because the catch-all below would otherwise turn
		// the 401 thrown here into a server error.
		final PssUserOrGroup loggedInUser = getLoggedInPssUser();
		validateLoggedInUser(loggedInUser);

		try {
			final List<RecordingReviewAdto> outstandingReviews = recordingReviewService.getOutstandingReviewAdtos(loggedInUser.getId());

			// A null or empty list returns 204 with no body, before any access is granted.
			if (CollectionUtil.isEmpty(outstandingReviews)) {
				return Response.status(Status.NO_CONTENT).build();
			}

			// Each returned review's recording is passed to the access call with the current visit
			// and audit session. If one call throws, the whole request fails as a server error,
			// even if earlier calls in the loop already ran.
			for (final RecordingReviewAdto outstandingReview : outstandingReviews) {
				recordingReviewService.grantAccessForPlaybackReasonIfRequired(outstandingReview.recordingIdentifier, getVisit(), getAuditSession());
			}

			return Response.status(Status.OK).entity(outstandingReviews).build();
		}
		catch (final Exception e) {
			throw serverError("Failed to get outstanding reviews");
		}
	}

	@GET
	@Description("Get the next outstanding (i.e. incomplete) recording review for the logged-in user")
	@Path("/next-outstanding/")
	@Operation(
		summary = "Get outstanding reviews for the logged-in user",
		description = "Get the user's next outstanding review in the active recording review cycle",
		responses = {
			@ApiResponse(responseCode = "200", description = "Successfully fetched the next outstanding review"),
			@ApiResponse(responseCode = "204", description = "No more outstanding reviews to return"),
			@ApiResponse(responseCode = "400", description = "Invalid request"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired"),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve reviews"),
			@ApiResponse(responseCode = "404", description = "Reviews not found")
		}
	)
	public Response getNextOutstanding() {
		final PssUserOrGroup loggedInUser = getLoggedInPssUser();
		validateLoggedInUser(loggedInUser);

		try {
			// Only a single review is fetched here; null means the user has none left and yields
			// 204.
			final RecordingReviewAdto nextOutstandingReview = recordingReviewService.getNextOutstandingReviewAdto(loggedInUser.getId());

			if (nextOutstandingReview == null) {
				return Response.status(Status.NO_CONTENT).build();
			}

			recordingReviewService.grantAccessForPlaybackReasonIfRequired(nextOutstandingReview.recordingIdentifier, getVisit(), getAuditSession());
			return Response.status(Status.OK).entity(nextOutstandingReview).build();
		}
		catch (final Exception e) {
			throw serverError("Failed to get outstanding reviews");
		}
	}

	// This locator has no HTTP method annotation, so requests under /customFields are handed to a
	// new CustomFieldsResource. That resource is built per request and scoped to the
	// RECORDING_REVIEW family.
	@Path("/customFields")
	public CustomFieldsResource getCustomFields() {
		return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.RECORDING_REVIEW);
	}

	@POST
	@Description("Submit the result of a completed recording review")
	@Path("/recordingReviewResult")
	@Operation(
		summary = "Create a recording review result",
		description = "Save the logged-in user's completed recording review",
		responses = {
			@ApiResponse(responseCode = "201", description = "Successfully created the review results"),
			@ApiResponse(responseCode = "400", description = "Invalid request"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired"),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to save review")
		}
	)
	public Response createRecordingReviewResult(@Parameter(schema = @Schema(implementation = RecordingReviewResultAdto.class), description = "Recording review result to create") final RecordingReviewResultAdto recordingReviewResult) {
		// The body is checked before the user is looked up, so a missing body or a non-positive
		// review ID returns 400 even when the user would also fail.
		validateRecordingReviewResult(recordingReviewResult);

		final PssUserOrGroup loggedInUser = getLoggedInPssUser();
		validateLoggedInUser(loggedInUser);

		// The owner is resolved from the submitted result, not taken from the client. A missing
		// owner gives 400, and an owner other than the caller gives 403. Unlike the GET endpoints,
		// this method has no catch-all, so exceptions from the service propagate as thrown.
		final PssUserOrGroup reviewOwner = recordingReviewService.getReviewOwner(recordingReviewResult);
		validateReviewOwnerAgainstLoggedInUser(reviewOwner, loggedInUser);

		final RecordingReviewResultAdto result = recordingReviewService.createRecordingReviewResult(recordingReviewResult, getVisit(), getLocale());

		// A null result from the service is treated as a failure (500). Otherwise the saved result
		// is returned with 201.
		if (result == null) {
			throw serverError("Failed to create recording review result");
		}

		return Response.status(Status.CREATED).entity(result).build();
	}

	@GET
	@Description("Get a map of review states to the number of recording reviews in that state for the logged-in user")
	@Path("/progressCount")
	@Operation(
		summary = "Get counts of reviews in different states",
		description = "Get counts of reviews and their states for the logged-in user",
		responses = {
			@ApiResponse(responseCode = "200", description = "Successfully fetched the review counts"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired"),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to view counts")
		}
	)
	public RecordingReviewCycleCountAdto getRecordingReviewCounts() {
		final PssUserOrGroup loggedInUser = getLoggedInPssUser();
		validateLoggedInUser(loggedInUser);

		try {
			// The DTO is returned directly rather than wrapped in a Response, so JAX-RS sends it
			// as a 200 body.
			return recordingReviewService.getRecordingReviewCounts(loggedInUser.getId());
		}
		catch (final Exception e) {
			throw serverError("Failed to get review counts");
		}
	}

	@GET
	@Description("Get a List of type RecordingReviewAdto, filtered by query parameters")
	@Path("/reports")
	@Operation(
		summary = "Get a List of type RecordingReviewAdto",
		description = "Get a List of type RecordingReviewAdto, filtered by query parameters",
		responses = {
			@ApiResponse(responseCode = "200", description = "Successfully fetched recording reviews"),
			@ApiResponse(responseCode = "400", description = "Invalid request"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired"),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve recording reviews"),
			@ApiResponse(responseCode = "404", description = "No matching recording reviews found")
		}
	)
	public Response getReviewsForReports(
		@QueryParam("supervisorId") @Parameter(description = "ID of supervising user who performed recording reviews") final Long supervisorId,
		@QueryParam("operatorId") @Parameter(description = "ID of camera operator whose footage was reviewed") final Long operatorId,
		@QueryParam("cycleStartDate") @Parameter(description = "Include reviews from cycles which began on or after this. Accepts number of milliseconds since Epoch") final Long startDate,
		@QueryParam("cycleEndDate") @Parameter(description = "Include reviews from cycles which ended on or before the date. Accepts number of milliseconds since Epoch") final Long endDate,
		@QueryParam("returnIncompleteReviews") @DefaultValue("false") @Parameter(description = "Include reviews with a status other than 'COMPLETE'") final boolean returnIncompleteReviews
	) {
		// Every filter is optional, and null values are passed to the report service unchanged.
		// IDs of zero or below give 400. The range check applies only when both dates are present:
		// for example, start 2000 and end 1000 is rejected, while equal values pass.
		validateIdIfPresentIsPositive(supervisorId, "supervisorId");
		validateIdIfPresentIsPositive(operatorId, "operatorId");
		validateStartDateIsBeforeOrEqualToEndDate(startDate, endDate);

		// Query values are milliseconds since the epoch and are wrapped as Date; an absent bound
		// stays null.
		final Date startDateParsed = startDate != null ? new Date(startDate) : null;
		final Date endDateParsed = endDate != null ? new Date(endDate) : null;

		final List<RecordingReviewReportAdto> maybeReviews;
		try {
			maybeReviews = recordingReviewReportService.getReviewsForReports(supervisorId, operatorId, startDateParsed, endDateParsed, returnIncompleteReviews);
		}
		catch (final EntityNotFoundException e) {
			throw badRequest(e.getMessage());
		}
		catch (final Exception e) {
			throw serverError("Failed to get recording reviews");
		}

		// Unlike the outstanding-review endpoints, which answer 204, an empty report answers 404.
		if (CollectionUtil.isEmpty(maybeReviews)) {
			throw notFound("No recording reviews found");
		}
		return Response.status(Status.OK).entity(maybeReviews).build();
	}

	// Shared by every user-specific endpoint; a null user or a null, zero or negative ID is
	// answered with 401.
	private void validateLoggedInUser(final PssUserOrGroup loggedInUser) {
		if (isUserIdInvalid(loggedInUser)) {
			throw webException(Status.UNAUTHORIZED, "Could not get logged in user");
		}
	}

	// This assumes loggedInUser has already passed validateLoggedInUser, so its ID is non-null and
	// positive.
	private void validateReviewOwnerAgainstLoggedInUser(final PssUserOrGroup reviewOwner, final PssUserOrGroup loggedInUser) {
		if (isUserIdInvalid(reviewOwner)) {
			throw badRequest("Could not get review owner");
		}

		// The boxed IDs are compared with equals rather than ==, because two separate Long objects
		// holding 1000 are not identical references.
		if (!reviewOwner.getId().equals(loggedInUser.getId())) {
			throw forbidden("Invalid ID on review result - user does not own the review");
		}
	}

	private boolean isUserIdInvalid(final PssUserOrGroup user) {
		// The checks run left to right, so getId is never called on a null user. For example, IDs
		// 0 and -5 count as invalid, while 7 is valid.
		return user == null || user.getId() == null || user.getId() <= 0;
	}

	// A null ID means the filter was omitted and passes; only present values of zero or below give
	// 400.
	private void validateIdIfPresentIsPositive(final Long id, final String paramName) {
		if (id != null && id <= 0) {
			throw badRequest(String.format("Invalid %s parameter", paramName));
		}
	}

	private void validateStartDateIsBeforeOrEqualToEndDate(final Long startDate, final Long endDate) {
		if (startDate != null && endDate != null && startDate > endDate) {
			throw badRequest("Invalid date range: cycleStartDate must be less than or equal to cycleEndDate");
		}
	}

	// A null body or a review ID of zero or below is rejected with 400 before any lookup.
	private void validateRecordingReviewResult(final RecordingReviewResultAdto recordingReviewResult) {
		if (recordingReviewResult == null || recordingReviewResult.recordingReviewId <= 0) {
			throw badRequest("Review result is invalid");
		}
	}
}
