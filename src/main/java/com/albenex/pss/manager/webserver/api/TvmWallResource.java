/*
 * Exposes one TVM wall, picked by the identifier it was built with, as REST operations to read it,
 * subscribe to its changes, add or switch live views, reset the wall or single panels, and change
 * its panel count. Every operation first resolves the wall through findWall against the caller's
 * HTTP session and then builds a TvmWallAllowedActions for the current visit. That object gates
 * the request before any change is made. Changes are delegated to the TVM logic. Most operations
 * answer with a fresh TvmWallAdto built by the shared static createAdto.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.tvm.TvmPanelAllowedActions;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.logic.tvm.TvmWallAllowedActions;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.TvmLiveViewAdto;
import com.albenex.pss.manager.webserver.api.dto.TvmWallAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

public class TvmWallResource extends PssSubResource {
	
	/**
	 * Wall identifier taken from the request path; findWall resolves it on every call, so no wall
	 * object is held between requests.
	 */
	private final String identifier;
	
	public TvmWallResource(PssResourceContext ctxt, String id) {
		super(ctxt);
		identifier = id;
	}
	
	@GET
	@PssPermissionRequired(PssPermission.TVM_WALL_VIEW)
	@Operation(summary = "Creates a wall based on the current user session.",
		responses = { 
			@ApiResponse(
					responseCode = "200",
					description = "Created the user session wall.",
					content = @Content(
						mediaType = "application/json",
						array = @ArraySchema(schema = @Schema(implementation = TvmWallAdto.class)))
					),
			@ApiResponse(
					responseCode = "400",
					description = "Invalid request."
					),
			@ApiResponse(
					responseCode = "401",
					description = "Missing authentication header."
					),
			@ApiResponse(
					responseCode = "403",
					description = "Expired or invalid token."
					)
		})
	public TvmWallAdto get() {
		// findWall never returns null; an unknown identifier already ends the request with the
		// "errorWallIsUnavailable" error.
		TvmWall wall = findWall();
		TvmWallAllowedActions allowedActions = getAllowedActions(wall);
		
		// A wall the visit may not see answers 404 rather than a permission error, so it looks the
		// same to the caller as a wall that does not exist.
		if (!allowedActions.isVisible()) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return createAdto(wall, allowedActions, getVisit());
	}

	@POST
	@Path("subscribe")
	@PssPermissionRequired(PssPermission.TVM_WALL_VIEW)
	@Operation(summary = "Creates a subscription request to monitor changes to a TVM wall.",
		responses = { 
			@ApiResponse(
					responseCode = "200",
					description = "Created a subscription to the TVM wall.",
					content = @Content(
						mediaType = "application/json",
						array = @ArraySchema(schema = @Schema(implementation = CreateSubscriptionResponseAdto.class)))
					),
			@ApiResponse(
					responseCode = "400",
					description = "Invalid request."
					),
			@ApiResponse(
					responseCode = "401",
					description = "Missing authentication header."
					),
			@ApiResponse(
					responseCode = "403",
					description = "Expired or invalid token."
					)
		})
	public CreateSubscriptionResponseAdto subscribe(TvmWallsResource.TvmWallSubscriptionAdto data) {
		// A missing request body is rejected before the wall lookup or feed resolution.
		if (data == null) {
			throw noData();
		}
		TvmWall wall = findWall();
		// The feed is resolved from the client-supplied feedId before the subscription is built,
		// so the subscription is tied to that feed's controller.
		FeedController controller = getFeedController(data.feedId);
		// FeedLogicSubscription.create supplies the token to this factory. The subscription keeps
		// only the wall identifier, the visit and the current session (getSession(false)), not the
		// wall object.
		TvmWallSubscription sub = FeedLogicSubscription.create(token -> new TvmWallSubscription(
				token, controller, tvmLogic(), getVisit(), getResourceContext().getHttpRequest().getSession(false),
				wall.getIdentifier()));
		// The subscription is registered with the controller before its id is returned, so the
		// client can use the id as soon as it receives it.
		controller.addSubscription(sub);
		return new CreateSubscriptionResponseAdto(sub.getId());
	}
	
	@POST
	@Path("addLiveView")
	@PssPermissionRequired(PssPermission.TVM_WALL_UPDATE)
	@Operation(summary = "Adds a live streaming view to the TVM wall. This will be added to the first empty panel "
			+ "or will replace the oldest panel.",
		responses = { 
			@ApiResponse(
					responseCode = "200",
					description = "Live stream view added to the panel or replaced the oldest panel",
					content = @Content(
						mediaType = "application/json",
						array = @ArraySchema(schema = @Schema(implementation = TvmWallAdto.class)))
					),
			@ApiResponse(
					responseCode = "400",
					description = "Invalid request."
					),
			@ApiResponse(
					responseCode = "401",
					description = "Missing authentication header."
					),
			@ApiResponse(
					responseCode = "403",
					description = "Expired or invalid token."
					)
		})
	public TvmWallAdto addLiveView(@QueryParam("d") String deviceId) {
		TvmWall wall = findWall();
		TvmWallAllowedActions allowedActions = getAllowedActions(wall);
		
		// This check uses canAddLiveView, a separate flag from the canUpdate used by the per-panel
		// operations.
		if (!allowedActions.canAddLiveView()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		// The device is resolved from the "d" query parameter after the permission check, so a
		// forbidden caller gets 403 whatever device id it sends.
		DeviceController device = DeviceResource.getDeviceController(this, deviceId);
		// No panel index is passed here; the second argument is null.
		getLogic().tvmLogic().addLiveView(wall, null, device, getVisit());
		// The response reuses the allowed-actions object computed before the change rather than
		// recomputing it.
		return createAdto(wall, allowedActions, getVisit());
	}
	
	@POST
	@Path("reset")
	@PssPermissionRequired(PssPermission.TVM_WALL_UPDATE)
	@Operation(summary = "Resets all the panels in a wall back to an empty view.",
		responses = { 
			@ApiResponse(
					responseCode = "200",
					description = "All panels have been reset back to an empty view",
					content = @Content(
						mediaType = "application/json",
						array = @ArraySchema(schema = @Schema(implementation = TvmWallAdto.class)))
					),
			@ApiResponse(
					responseCode = "400",
					description = "Invalid request."
					),
			@ApiResponse(
					responseCode = "401",
					description = "Missing authentication header."
					),
			@ApiResponse(
					responseCode = "403",
					description = "Expired or invalid token."
					)
		})
	public TvmWallAdto reset() {
		TvmWall wall = findWall();
		TvmWallAllowedActions allowedActions = getAllowedActions(wall);
		
		// Resetting the whole wall needs canReset, while resetting a single panel needs canUpdate.
		if (!allowedActions.canReset()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		getLogic().tvmLogic().resetWall(wall, getVisit());
		return createAdto(wall, allowedActions, getVisit());
	}

	@POST
	@Path("panels/{panelIndex}/reset")
	@PssPermissionRequired(PssPermission.TVM_WALL_UPDATE)
	@Operation(summary = "Resets the panel at a particular index back to an empty view.",
		responses = { 
			@ApiResponse(
					responseCode = "200",
					description = "Panel has been reset back to an empty view",
					content = @Content(
						mediaType = "application/json",
						array = @ArraySchema(schema = @Schema(implementation = TvmWallAdto.class)))
					),
			@ApiResponse(
					responseCode = "400",
					description = "Invalid request."
					),
			@ApiResponse(
					responseCode = "401",
					description = "Missing authentication header."
					),
			@ApiResponse(
					responseCode = "403",
					description = "Expired or invalid token."
					)
		})
	public TvmWallAdto resetPanel(@PathParam("panelIndex") int panelIndex) {
		TvmWall wall = findWall();
		TvmWallAllowedActions allowedActions = getAllowedActions(wall);

		// The permission check runs before index validation, so a forbidden caller gets 403 even
		// for a negative index.
		if (!allowedActions.canUpdate()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		// Only the lower bound is checked here; an index past the wall's panel count is passed on
		// to resetWallPanel unchecked.
		if (panelIndex < 0) {
			throw badRequest("PanelIndex out of range");
		}
		getLogic().tvmLogic().resetWallPanel(wall, panelIndex, getVisit());
		return createAdto(wall, allowedActions, getVisit());
	}
	
	@PUT
	@Path("panels/{panelIndex}/liveView")
	@PssPermissionRequired(PssPermission.TVM_WALL_UPDATE)
	@Operation(summary = "Switches the panel at a particular index to a new live view channel.",
		responses = { 
			@ApiResponse(
					responseCode = "200",
					description = "Panel has been switched to another live view",
					content = @Content(
						mediaType = "application/json",
						array = @ArraySchema(schema = @Schema(implementation = TvmWallAdto.class)))
					),
			@ApiResponse(
					responseCode = "400",
					description = "Invalid request."
					),
			@ApiResponse(
					responseCode = "401",
					description = "Missing authentication header."
					),
			@ApiResponse(
					responseCode = "403",
					description = "Expired or invalid token."
					)
		})
	public void switchStreamControls(@PathParam("panelIndex") int panelIndex, TvmLiveViewAdto liveView) {
		// Same checks as resetPanel: find the wall, require canUpdate, then reject negative
		// indexes.
		TvmWall wall = findWall();
		TvmWallAllowedActions allowedActions = getAllowedActions(wall);

		if (!allowedActions.canUpdate()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		if (panelIndex < 0) {
			throw badRequest("PanelIndex out of range");
		}
		// Unlike the other update operations, nothing is returned, so the client must fetch the
		// wall again or rely on its subscription to see the change.
		getLogic().tvmLogic().updateLiveView(wall, panelIndex, liveView, getVisit());
	}
	
	@POST
	@Path("updatePanelCount")
	@PssPermissionRequired(PssPermission.TVM_WALL_UPDATE)
	@Operation(summary = "Updates the number of panels that can be displayed on the wall. ",
		responses = { 
			@ApiResponse(
					responseCode = "200",
					description = "Number of panels on the wall have been updated.",
					content = @Content(
						mediaType = "application/json",
						array = @ArraySchema(schema = @Schema(implementation = TvmWallAdto.class)))
					),
			@ApiResponse(
					responseCode = "400",
					description = "Invalid request."
					),
			@ApiResponse(
					responseCode = "401",
					description = "Missing authentication header."
					),
			@ApiResponse(
					responseCode = "403",
					description = "Expired or invalid token."
					)
		})
	public TvmWallAdto updatePanelCount(@QueryParam("count")int count) {
		TvmWall wall = findWall();
		TvmWallAllowedActions allowedActions = getAllowedActions(wall);

		if (!allowedActions.canUpdate()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		// Accepts counts from 1 to 25 inclusive; for example count=0 or count=26 gives a bad
		// request, while count=25 passes.
		if (count < 1 || count > 25) {
			throw badRequest("PanelCount out of range");
		}
		
		// No visit is passed here, unlike the other update calls.
		getLogic().tvmLogic().updateWallPanelCount(wall, count);
		return createAdto(wall, allowedActions, getVisit());
	}
	
	/**
	 * Static so other resources can build the same DTO. Each panel gets its own
	 * TvmPanelAllowedActions, created lazily by the lambda from that panel and the same visit that
	 * produced the wall-level actions.
	 */
	public static TvmWallAdto createAdto(TvmWall wall, TvmWallAllowedActions allowedActions,
			UserPermissionProvider visit) {
		return new TvmWallAdto(wall, allowedActions, panel -> new TvmPanelAllowedActions(panel, visit));
	}
	
	private TvmWall findWall() {
		// Looks the wall up by identifier within the caller's HTTP session. A missing wall becomes
		// a PssWebApplicationException instead of a null result.
		TvmWall wall = getLogic().tvmLogic().findWall(
				identifier, getResourceContext().getHttpRequest().getSession());
		if (wall == null) {
			throw new PssWebApplicationException("errorWallIsUnavailable");
		}
		return wall;
	}
	
	/**
	 * Shorthand used by subscribe so the factory lambda can reach the TVM logic.
	 */
	private TvmLogic tvmLogic() {
		return getLogic().tvmLogic();
	}

	/**
	 * Built fresh on every request, so permission changes for the visit take effect on the next
	 * call.
	 */
	private TvmWallAllowedActions getAllowedActions(TvmWall wall) {
		return new TvmWallAllowedActions(wall, getVisit());
	}
}
