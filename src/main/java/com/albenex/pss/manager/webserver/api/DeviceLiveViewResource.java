/*
 * Controls live view for one device. It creates feed subscriptions to the device's live stream and
 * sets the camera and microphone chosen on the device's stream controller. Each handler first
 * validates the body, then checks permission through getAllowedActions, and only then acts.
 * Subscribing needs allowViewLiveNowOrEver, while changing the camera or microphone needs
 * allowViewLive. Both paths reach the stream controller through the live stream manager, keyed by
 * the device's did.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceStreamSelectionAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.eclipse.jetty.util.StringUtil;

/**
 * Provides access to the device's live view.
 */
@PssPermissionRequired(anon=true, value={
	PssPermission.RECORDER_VIEW_LIVE_ALL,
	PssPermission.RECORDER_VIEW_LIVE_OWNED,
	PssPermission.RECORDER_VIEW_LIVE_SUPERVISED
})
public class DeviceLiveViewResource extends BaseDeviceResource {

	/**
	 * Constructor for the device live view resource.
	 *
	 * @param context the resource context.
	 * @param did the device UID.
	 */
	protected DeviceLiveViewResource(PssResourceContext context, String did) {
		super(context, did);
	}

	/**
	 * Creates a new feed subscription for the device live views.
	 *
	 * @param data data necessary to create a feed subscription.
	 * @return a new feed subscription with the given ID.
	 */
	@POST
	@Path("streams/subscribe")
	@Description(value = "Subscribe to device live stream.")
	@Operation(summary = "Subscribe to device's live stream.", responses = {
		@ApiResponse(responseCode = "200", description = "Live stream subscription created successfully", content = @Content(mediaType = "application/json", schema = @Schema(implementation = CreateSubscriptionResponseAdto.class))),
		@ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message."),
		@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
		@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to subscribe to device live stream.")

	})
	public CreateSubscriptionResponseAdto subscribeStreams(
			@Parameter(schema = @Schema(implementation = DeviceResource.DeviceSubscriptionAdto.class))
			DeviceResource.DeviceSubscriptionAdto data) {
		// Create a subscription to get data from the feed
		checkNotNull(data);
		// The null check runs first, so a missing body is reported as no data rather than
		// FORBIDDEN.
		checkHasSubscribePermission();

		// The feed is chosen by the client-supplied feedId, and the subscription is registered on
		// it below.
		FeedController controller = getFeedController(data.feedId);
		DeviceController deviceController = getDeviceController();
		// The stream controller is resolved once, here, and captured in the subscription together
		// with the device controller and the current visit.
		DeviceAvStreamController streamController = getLogic().deviceLogic().getLiveStreamManager()
				.getDeviceStreamController(deviceController.getDid());
		LiveViewStreamSubscription subscription = FeedLogicSubscription.create((token) ->
				new LiveViewStreamSubscription(token, controller, deviceController, streamController, getVisit())
		);
		// Registration on the feed lets it pull events from this subscription. The returned id
		// identifies the subscription.
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());

	}

	/**
	 * Updates the selected camera name.
	 *
	 * @param data data necessary to update the selected camera name.
	 */
	@PUT
	@Path("streams/selectedCamera")
	@Description(value = "Update the selected camera for the livestream.")
	@Operation(summary = "Update the selected camera for the livestream.", responses = {
			@ApiResponse(responseCode = "200", description = "Successfully updated the selected camera."),
			@ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message."),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to update live stream camera.")

	})
	public void updateSelectedCamera(
			@Parameter(schema = @Schema(implementation = DeviceStreamSelectionAdto.class))
			DeviceStreamSelectionAdto data) {
		// The checks run in a fixed order: body present, name not blank, live-view permission.
		// Only then is the camera name set.
		checkNotNull(data);
		checkNameSpecified(data);
		checkHasLiveViewPermission();
		getController().setSelectedCameraName(data.name);
	}

	/**
	 * Updates the selected microphone name.
	 *
	 * @param data data necessary to update the selected microphone name.
	 */
	@PUT
	@Path("streams/selectedMic")
	@Description(value = "Update the selected microphone for the livestream.")
	@Operation(summary = "Update the selected microphone for the livestream.", responses = {
			@ApiResponse(responseCode = "200", description = "Successfully updated the selected microphone."),
			@ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message."),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to update live stream camera.")

	})
	public void updateSelectedMic(
			@Parameter(schema = @Schema(implementation = DeviceStreamSelectionAdto.class))
			DeviceStreamSelectionAdto data) {
		// Uses the same checks in the same order as the camera update, then sets the microphone
		// name.
		checkNotNull(data);
		checkNameSpecified(data);
		checkHasLiveViewPermission();
		getController().setSelectedMicName(data.name);
	}

	/**
	 * Get the device stream controller for the device hosting this resource. 
	 *
	 * @return the stream controller.
	 */
	private DeviceAvStreamController getController() {
		// The controller is looked up again on each call rather than cached on the resource.
		String did = getDeviceController().getDid();
		return getLogic().deviceLogic().getLiveStreamManager().getDeviceStreamController(did);
	}

	private void checkNotNull(Object data) {
		if (data == null) {
			throw noData();
		}
	}

	private void checkNameSpecified(DeviceStreamSelectionAdto data) {
		// A name that is null, empty or only whitespace counts as no data.
		if (StringUtil.isBlank(data.name)) {
			throw noData();
		}
	}

	private void checkHasSubscribePermission() {
		// This check is looser than checkHasLiveViewPermission and is used only for subscribing.
		// Failure returns 403 with the body "Not permitted".
		if (!getAllowedActions().allowViewLiveNowOrEver())
			throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("Not permitted").build());
	}

	private void checkHasLiveViewPermission() {
		// Failure returns 403 with the body "Not permitted", the same response as the subscribe
		// check.
		if (!getAllowedActions().allowViewLive())
			throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("Not permitted").build());
	}
}
