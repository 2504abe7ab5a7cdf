/*
 * Serves one login-protected REST endpoint that pages through system events and another that lists
 * the event type names. getEvents turns each raw query string into a typed value through its own
 * parse helper, and each helper rejects malformed input with a bad-request error. The parsed
 * values are bundled into a SystemEventQuery for the event logic, and the returned events are
 * mapped to API objects. Both endpoints also need the SYSTEM_EVENTS_VIEW permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.event.SystemEventLogic;
import com.albenex.pss.manager.model.event.SystemEvent;
import com.albenex.pss.manager.model.event.SystemEventName;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.SystemEventAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Controller;

@Controller
@IncludeInOpenApi
@Path("/system-events")
@PssPermissionRequired(type = ApiAuthType.LOGIN)
public class SystemEventsResource extends PssRootResource {

	/**
	 * Upper bound applied by parseLimit; matches the 500 named in the limit parameter description.
	 */
	private static final int MAX_LIMIT = 500;

	// Returns system events after a "from" ID or an "after" timestamp, filtered by name, up to a limit.
	// The last entry ID can be passed as the "from" parameter to get subsequent entries.
	@GET
	@PssPermissionRequired(PssPermission.SYSTEM_EVENTS_VIEW)
	@Operation(summary = "Gets the list of system events", responses = {
			@ApiResponse(responseCode = "200", description = "Checksum retrieved", content = @Content(mediaType = "application/json", schema = @Schema(implementation = SystemEventAdto.class))),
			@ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have permission to access this resource")
	})
	public List<SystemEventAdto> getEvents(
			@Parameter(description = "The ID of the event to start from (exclusive). Optional if 'after' is provided.") @QueryParam("from") String from,
			@Parameter(description = "The timestamp to get events after (exclusive). Optional if 'from' is provided.") @QueryParam("after") String after,
			@Parameter(description = "The name of the event type to filter by.") @QueryParam("name") String name,
			@Parameter(description = "The maximum number of events to return. Default is 100, maximum is 500.") @QueryParam("limit") String limit
	) {
		// All four parameters are parsed before the from/after check, so a request lacking both a
		// name and a cursor fails on the missing name first.
		Long startFrom = parseFrom(from);
		Instant createdAfter = parseAfter(after);
		SystemEventName eventName = parseEventName(name);
		int limitVal = parseLimit(limit);

		// Either cursor is enough, and both may be given; they are passed on as they are.
		if (startFrom == null && createdAfter == null) {
			throw badRequest("Either 'from' or 'after' parameter must be provided");
		}

		List<SystemEvent> events = getLogic().systemEventLogic().getEvents(
			new SystemEventLogic.SystemEventQuery(
				startFrom,
				createdAfter,
				eventName,
				limitVal
			)
		);

		// Order is kept as returned, and each event is converted to its API form.
		return events.stream().map(SystemEventAdto::from).toList();
	}

	/**
	 * Null means the parameter was absent; text that is not a valid long, such as '12a' or a
	 * number beyond long range, becomes a bad request.
	 */
	Long parseFrom(String from) {
		if (from == null) {
			return null;
		}
		try {
			return Long.parseLong(from);
		} catch (NumberFormatException e) {
			throw badRequest("Invalid 'from' parameter");
		}
	}

	/**
	 * Expects the ISO-8601 instant text Instant.parse accepts, such as a date-time ending in Z; a
	 * bare date without a time fails.
	 */
	Instant parseAfter(String after) {
		if (after == null) {
			return null;
		}
		try {
			return Instant.parse(after);
		} catch (DateTimeParseException e) {
			throw badRequest("Invalid 'after' parameter");
		}
	}

	/**
	 * Unlike the other parameters, name has no default, so a missing name is rejected.
	 */
	SystemEventName parseEventName(String name) {
		if (name == null) {
			throw badRequest("'name' parameter is required");
		}
		try {
			// Upper-casing makes the match case-insensitive against the constant names; an unknown
			// name makes valueOf throw IllegalArgumentException.
			return SystemEventName.valueOf(name.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw badRequest("Invalid 'name' parameter");
		}
	}

	int parseLimit(String limit) {
		if (limit == null) {
			return 100;
		}
		try {
			int limitVal = Integer.parseInt(limit);
			// Out-of-range values are clamped, not rejected: '0' or '-5' gives 1 and '9999' gives
			// 500, but text beyond int range still fails parsing.
			return Math.clamp(limitVal, 1, MAX_LIMIT);
		} catch (NumberFormatException e) {
			throw badRequest("Invalid 'limit' parameter");
		}
	}

	@GET
	@Path("types")
	@PssPermissionRequired(PssPermission.SYSTEM_EVENTS_VIEW)
	@Operation(summary = "Gets a list of system event type names", responses = {
		@ApiResponse(responseCode = "200", description = "Checksum retrieved", content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
		@ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have permission to access this resource")
	})
	public List<String> getEventTypes() {
		// These constant names are the forms parseEventName accepts for 'name'.
		return Arrays.stream(SystemEventName.values()).map(SystemEventName::name).toList();
	}

}
