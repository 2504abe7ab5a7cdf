/*
 * Exposes a POST endpoint at /notify/device that pushes a message to a device. It rejects a
 * missing body or any missing device, operator or message before doing anything. It then hands the
 * three fields to a DevicePushNotificationHandler built from the shared logic and this request's
 * audit session. The endpoint needs PUSH_NOTIFICATION_DEVICE, and its OpenAPI entry lists the
 * Api-Key-Basic and Api-Key-Digest schemes.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.pushnotify.DevicePushNotificationHandler;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.PushNotificationDeviceRequestAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

@Controller
@Path("/notify")
@Tag(name="PushNotifications")
@IncludeInOpenApi
@SecurityRequirements({
    @SecurityRequirement(name = "Api-Key-Basic"),
    @SecurityRequirement(name = "Api-Key-Digest")
})
public class PushNotificationsResource extends PssRootResource {

    @POST
    @Path("device")
    @HideInWadl
    @Operation(summary = "Device push notification.",
        description = "Provides a method for clients to push notifications to devices",
        responses = {
            @ApiResponse(responseCode = "200", description = "Notification accepted and pushed to device."),
            @ApiResponse(responseCode = "400", description = "Incomplete request or invalid parameters."),
            @ApiResponse(responseCode = "401", description = "Missing authentication header."),
            @ApiResponse(responseCode = "403", description = "Expired or invalid session token or insufficient permissions.")
        }
    )
    @PssPermissionRequired(PssPermission.PUSH_NOTIFICATION_DEVICE)
    public void pushDeviceNotification(PushNotificationDeviceRequestAdto data) {
        // A missing body is rejected through noData before any field is checked.
        if (data == null) {
            throw noData();
        }
        // All three fields must be non-empty according to StringUtil.isEmpty. One shared message
        // covers whichever field is absent.
        if (StringUtil.isEmpty(data.device) || StringUtil.isEmpty(data.operator) || StringUtil.isEmpty(data.message)) {
            throw badRequest("device, operator and message are required");
        }
        // A new handler is built for each request, carrying this request's audit session.
        new DevicePushNotificationHandler(getLogic(), getAuditSession()).pushNotification(data.device, data.operator, data.message);
    }

}
