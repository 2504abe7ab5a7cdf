/*
 * Exposes two POST endpoints under /notifications: one registers a feed subscription that delivers
 * notification updates over an existing feed connection, and the other clears one type of
 * notification for the logged-in user. Both reject a missing body with noData() before any other
 * work. Subscribing looks up the feed controller named by the request, builds the subscription
 * through FeedLogicSubscription.create, registers it with that controller and returns only the
 * subscription id, so later updates reach the client through the feed rather than in this
 * response.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.NotificationAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.api.feed.NotificationSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Controller;

/**
 * REST endpoint for system notifications.
 */
@Controller
@Path("/notifications")
@Tag(name = "Notifications")
@IncludeInOpenApi
@SecurityRequirements({
		// In the OpenAPI description each listed requirement is an alternative, so a client may
		// authenticate with either the basic or the digest API-key scheme.
		@SecurityRequirement(name = "Api-Key-Basic"),
		@SecurityRequirement(name = "Api-Key-Digest")
})
@PssPermissionRequired
public class NotificationsResource extends PssRootResource {

	// Relative to the class path, this gives /notifications/count/subscribe; it is hidden from
	// WADL but still documented for OpenAPI through @Operation.
	@HideInWadl
	@POST
	@Path("count/subscribe")
	@Operation(
			summary = "Subscribe to notifications via feed.",
			description = "Creates a subscription to receive real-time system notifications. The subscription is associated with a feed connection.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Subscription created successfully.",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = CreateSubscriptionResponseAdto.class)
							)
					),
					@ApiResponse(
							responseCode = "400",
							description = "Incomplete request or invalid parameters."
					),
					@ApiResponse(
							responseCode = "401",
							description = "Missing authentication header."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Expired or invalid session token or insufficient permissions."
					)
			}
	)
	public CreateSubscriptionResponseAdto notificationStatusSubscribe(CreateSubscriptionRequestAdto data) {
		if (data == null) {
			throw noData();
		}
		// The controller is used twice: it is passed into the subscription as its event target,
		// and the subscription is then registered with it.
		FeedController controller = getFeedController(data.feedId);
		// The factory receives the creation token; the lambda captures this request's logic and
		// visit so the subscription can act for this visit after the request has returned.
		NotificationSubscription subscription = FeedLogicSubscription.create(token -> new NotificationSubscription(token, controller, getLogic(), getVisit()));
		controller.addSubscription(subscription);
		// The client uses this id to identify the subscription within the feed.
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}

	// Resolves to /notifications/clear-notification and returns 200 with no body on success.
	@HideInWadl
	@POST
	@Path("clear-notification")
	@Operation(
			summary = "Clears a notification.",
			description = "Clears a notification specified in the supplied adto.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Notification cleared successfully."
					),
					@ApiResponse(
							responseCode = "400",
							description = "Missing data or invalid request."
					),
					@ApiResponse(
							responseCode = "401",
							description = "Missing authentication header."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Expired or invalid session token or insufficient permissions."
					)
			}
	)
	public void clearNotification(NotificationAdto notification) {
		if (notification == null) {
			throw noData();
		}
		// Clearing is keyed only on the user and the notification's type; no other field of the
		// supplied adto is read here.
		PssLoggedInUser loggedInUser = getVisit().getLoggedInUser();
		if (loggedInUser == null) {
			return;
		}
		// A request without a body is rejected above. A missing logged-in user makes the call
		// a silent no-op that returns 200.
		getLogic().notificationLogic().clearNotification(loggedInUser.getPssUser(), notification.type);
	}
}
