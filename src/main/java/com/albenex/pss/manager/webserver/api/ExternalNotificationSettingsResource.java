/*
 * Serves the external notification settings. GET returns a DTO built from the current settings,
 * marked read-only when the caller lacks the edit permission. PUT first validates the device
 * return reminder part, then merges the DTO into the stored settings through
 * SettingsResource.updateSettings, and finally returns the same view GET would give. Validation
 * collects every problem before rejecting. Out-of-range delay fields are always errors, but
 * out-of-range follow-up fields are errors only when follow-up is enabled; when it is disabled
 * they are reset to 20 hours and 10 minutes instead.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.DeviceReturnReminderConfig;
import com.albenex.pss.manager.model.ExternalNotifications;
import com.albenex.pss.manager.webserver.api.dto.ExternalNotificationsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.jaxrs.model.wadl.Description;

/**
 * The view permission applies to every method. PUT additionally requires the edit permission.
 */
@PssPermissionRequired(PssPermission.EXTERNAL_NOTIFICATIONS_VIEW)
public class ExternalNotificationSettingsResource extends PssSubResource
{
    public ExternalNotificationSettingsResource(PssResourceContext resourceContext)
    {
        super(resourceContext);
    }

    @GET
    @Description("Retrieves external notification settings.")
    @Operation(summary = "Retrieves external notification settings.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "External notifications have been retrieved", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ExternalNotificationsAdto.class))),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to view external notifications.")
            }
    )
    public ExternalNotificationsAdto getExternalNotifications()
    {
        // pss auth filter has already validated request can be made and returned read only as necessary
        boolean readOnly = !hasPermission(PssPermission.EXTERNAL_NOTIFICATIONS_EDIT);
        // The DTO is built from the settings object that SettingsResource.withLocked passes in,
        // using the readOnly flag computed above.
        return SettingsResource.withLocked(this, s -> new ExternalNotificationsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.EXTERNAL_NOTIFICATIONS_EDIT)
    @Description("Configures external notification settings.")
    @Operation(summary = "Configures external notification settings.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "External notifications configured"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to edit external notifications.")
            }
    )
    public ExternalNotificationsAdto saveExternalNotifications(
            @Parameter(schema = @Schema(implementation = ExternalNotificationsAdto.class)) ExternalNotificationsAdto adto)
    {
        // Validation runs before the update, so a rejected request leaves settings unchanged. It
        // may also rewrite the DTO's follow-up fields before they are stored.
        validateDeviceReturnConfig(adto);
        // ExternalNotifications.of receives both the DTO and the existing notifications, so the
        // new value is derived from the current one.
        SettingsResource.updateSettings(this, adto,
                settings -> settings.setExternalNotifications(ExternalNotifications.of(adto, settings.getExternalNotifications())));
        // Answers with a fresh read of the stored settings rather than echoing the request.
        return getExternalNotifications();
    }

    private void validateDeviceReturnConfig(ExternalNotificationsAdto adto)
    {
        // A missing DTO or reminder config passes validation without checks.
        if (adto == null || adto.deviceReturnReminderConfig == null)
        {
            return;
        }

        DeviceReturnReminderConfig cfg = adto.deviceReturnReminderConfig;
        List<String> err = new ArrayList<>();

        // Bounds are inclusive: 99 is accepted and 100 adds an error.
        validateField(cfg.delayHours, 0, 99, () -> err.add("Delay hours must be between 0 and 99"));

        validateField(cfg.delayMinutes, 0, 59, () -> err.add("Delay minutes must be between 0 and 59"));

        // With follow-up enabled, an out-of-range value is an error. With it disabled, the value
        // is replaced instead, so followUpHours 150 becomes 20 with no error, while in-range
        // values are kept.
        validateField(cfg.followUpHours, 0, 99, cfg.followUpEnabled ? () -> err.add("Follow-up hours must be between 0 and 99") : () -> cfg.followUpHours = 20);

        validateField(cfg.followUpMinutes, 0, 59, cfg.followUpEnabled ? () -> err.add("Follow-up minutes must be between 0 and 59") : () -> cfg.followUpMinutes = 10);

        if (!err.isEmpty())
        {
            // All messages go into one 400 body joined by "; ", for example "Delay hours must be
            // between 0 and 99; Delay minutes must be between 0 and 59".
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(String.join("; ", err)).build());
        }
    }

    /**
     * Runs the callback instead of throwing, which lets callers either collect an error or apply a
     * correction.
     */
    private static void validateField(int value, int min, int max, Runnable onError)
    {
        if (value < min || value > max)
        {
            onError.run();
        }
    }
}
