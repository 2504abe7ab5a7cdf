/*
 * Serves the /ccvault endpoints: pairing a device from QR code JSON, triggering a tags and
 * configuration refresh, listing vault Wi-Fi networks with per-entry action flags, and exposing CC
 * vault custom fields. Pairing is asynchronous: doPairDevice parses the QR payload and hands the
 * config to the vault logic with a callback, and each branch, including that callback, ends by
 * resuming the suspended response with 204 or with a 400 error from buildErrorResponse. The action
 * flags come from WifiConfigAllowedActions, which the patrol config resource also uses.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ccvault.device.conf.Param;
import com.albenex.pss.manager.logic.ccvault.device.qr.QRParamDeserializer;
import com.albenex.pss.manager.logic.ccvault.device.qr.QrCodeAdto;
import com.albenex.pss.manager.logic.ccvault.device.qr.QrConfig;
import com.albenex.pss.manager.logic.ivr.IvrLogic;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.WifiConfigAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.GsonBuilder;

import java.util.List;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/ccvault")
@PssPermissionRequired(PssPermission.IVR_INCAR)
public class CCVaultResource extends PssRootResource {

    private static final Log LOG = Log.makeLog();

    /**
     * Carries its own auth type annotation on top of the class-level permission; the work is in
     * the static doPairDevice, which takes the resource as a parameter so any PssResource can call
     * it.
     */
    @POST
    @PssPermissionRequired(type = ApiAuthType.CCV_INITIAL)
    @Path("/pairDevice")
    public void pairDevice(@Suspended final AsyncResponse response, final QrCodeAdto qrCodeAdto) {
        doPairDevice(this, response, qrCodeAdto);
    }

    @POST
    @PssPermissionRequired(PssPermission.CCVAULT_CONFIG_REFRESH)
    @Path("/refresh")
    public void refresh() {
        try {
            // An IllegalStateException from the refresh becomes a refresh-already-running error;
            // other exceptions propagate unchanged.
            getLogic().ccVaultLogic().refreshTagsAndConfiguration();
        } catch (final IllegalStateException e) {
            throw new PssWebApplicationException("errorCCVaultRefreshAlreadyRunning");
        }
    }

    @GET
    @Path("/wifiConfigs")
    public List<WifiConfigAdto> getWifiConfigs() {
        final IvrLogic ivrLogic = getLogic().ivrLogic();

        List<WifiConfigAdto> wifiNetworks = ivrLogic.getVaultWifiNetworks();
        for (WifiConfigAdto wifiNetwork : wifiNetworks) {
            // Flags are recomputed on each request because they depend on the current visit's
            // permissions; e.g. a USER-sourced network seen by a visit holding IVR_WIFI_EDIT gets
            // "ex".
            wifiNetwork.allowedActions = getAllowedActions(getVisit(), ivrLogic, wifiNetwork).asString();
        }

        return wifiNetworks;
    }

    /**
     * Encodes what the visit may do with one Wi-Fi entry: "e" for edit, "x" for delete. Both need
     * a USER-sourced entry and either in-car Wi-Fi config allowed or the IVR_WIFI_EDIT permission,
     * so the string is "ex" or "".
     */
    public static class WifiConfigAllowedActions {
        private PssVisit visit;
        private WifiConfigAdto configAdto;
        private boolean allowIncarWifiConfig;

        public WifiConfigAllowedActions(PssVisit visit, WifiConfigAdto configAdto, boolean allowIncarWifiConfig) {
            this.visit = visit;
            this.configAdto = configAdto;
            this.allowIncarWifiConfig = allowIncarWifiConfig;
        }

        public String asString() {
            StringBuilder sb = new StringBuilder();
            if (canEdit()) sb.append("e");
            if (canDelete()) sb.append("x");
            return sb.toString();
        }

        private boolean canDelete() {
            return ((allowIncarWifiConfig || visit.hasPermission(PssPermission.IVR_WIFI_EDIT)) && configAdto.source == WifiConfigAdto.Source.USER);
        }

        private boolean canEdit() {
            return ((allowIncarWifiConfig || visit.hasPermission(PssPermission.IVR_WIFI_EDIT)) && configAdto.source == WifiConfigAdto.Source.USER);
        }
    }

    public static WifiConfigAllowedActions getAllowedActions(PssVisit visit, IvrLogic ivrLogic,
            WifiConfigAdto configAdto) {
        return new WifiConfigAllowedActions(visit, configAdto, ivrLogic.allowIncarWifiConfig());
    }

    public static void doPairDevice(final PssResource resource, final AsyncResponse response,
            final QrCodeAdto qrCodeAdto) {

        // The visit is captured here so the completion callback can clear its login mode later.
        final var visit = resource.getVisit();

        if (qrCodeAdto == null || qrCodeAdto.qrcode == null) {
            LOG.error("No config provided");
            response.resume(buildErrorResponse("errorCCVaultDeviceConfigMissing"));
            return;
        }

        try {
            // A Gson instance with the QRParamDeserializer is built per call so Param values in
            // the payload go through that deserializer.
            final var gson = new GsonBuilder()
                    .registerTypeAdapter(Param.class, new QRParamDeserializer())
                    .create();
            // The qrcode field holds JSON text; malformed JSON throws and is caught below as a
            // bad-JSON error, while a null result or a missing qr section is handled just after.
            final QrConfig config = gson.fromJson(qrCodeAdto.qrcode, QrConfig.class);

            if (config == null || config.qr == null) {
                LOG.error("Can't extract qrcode");
                response.resume(buildErrorResponse("errorCCVaultDeviceConfigBadJson"));
                return;
            }

            final var deviceService = resource.getLogic().ccVaultLogic().getVaultDeviceService();

            // The callback may run after this method has returned, so it resumes the response
            // itself; a failure becomes a configuration-failure error carrying the sanitised cause
            // message.
            resource.getLogic().ccVaultLogic().generateVaultConfig(config, deviceService, res -> {
                if (res.failed()) {
                    LOG.error(res.cause(), "Failed to configure device");
                    response.resume(buildErrorResponse("errorCCVaultDeviceConfigFailure", ExceptionUtil.getSanitisedMessage(res.cause(), null)));
                    return;
                }
                LOG.info("Device configured successfully.");

                // Special login mode 8 is cleared on the visit only after the device was
                // configured successfully.
                visit.removeSpecialLoginMode(8);

                response.resume(Response.status(Response.Status.NO_CONTENT).build());
            });
        } catch (final Exception e) {
            LOG.error(e, "Can't process qrcode json");
            response.resume(buildErrorResponse("errorCCVaultDeviceConfigBadJson"));
        }
    }

    /**
     * Builds a 400 JSON response whose ErrorAdto carries the message key and the arguments
     * converted by StringUtil.stringizeArray.
     */
    static Response buildErrorResponse(String key, String... args) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorAdto(null, key, StringUtil.stringizeArray(args)))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    /**
     * Sub-resource locator with no HTTP method of its own; requests under /customFields go to a
     * CustomFieldsResource bound to the CC_VAULT family.
     */
    @Path("/customFields")
    public CustomFieldsResource getCustomFields() {
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.CC_VAULT);
    }
}
