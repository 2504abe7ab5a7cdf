/*
 * Serves the WebUI's state under /state: a GET that builds a StateAdto in layers according to what
 * the visit allows, a hidden GET returning only the visit's CSRF token, and a POST that records an
 * origin on the visit. getState always fills the public part, then adds the anonymous and
 * logged-in parts only when the request is not for the public URL and the visit permits those
 * access levels. All three endpoints are marked PUBLIC; the two GETs read the visit, so a caller
 * with no session (no visit) gets 401, as from the rest of the API. The logged-in part reads the
 * user's stats from the database under a read-only context.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.LocaleAdto;
import com.albenex.pss.manager.webserver.api.dto.StateAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.springframework.stereotype.Controller;

/**
 * A basic resource, providing some information about the state of the WebUI.
 *
 */
@Controller
@Path("/state")
@PssPermissionRequired
public class StateResource extends PssRootResource
{
  /**
   * Used by setOrigin to record accepted and rejected origins.
   */
  private static final Log LOG = Log.makeLog();

  @GET
  @Path("/current")
  @PssPermissionRequired(type = ApiAuthType.PUBLIC)
  public StateAdto getState(@QueryParam("public") boolean isPublicUrl)
  {
    Logic               logic        = getLogic();
    PssVisit            visit        = getVisit();
    InitSettings        initSettings = logic.getInitSettings();
    StateAdto         state;

    if (visit == null)
      throw webException(Response.Status.UNAUTHORIZED, null);

    // The read-only context is closed when this block exits, after every setup call has read from
    // it.
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
    {
      // Null when nobody is logged in; the logged-in setup then receives null stats instead of a
      // database lookup.
      PssUserOrGroup               user                 = getLoggedInPssUser();
      SettingsController settings             = logic.getSettings();
      // The caller's remote address selects the default play quality.
      String               clientAddress        = request.getRemoteAddr();
      List<String>         availableHelpLocales = UiBundle.AccessorImpl.getAvailableHelpLocales();
      // The second argument passes whether the caller holds LANGUAGE_VIEW.
      List<LocaleAdto>     localeList           = getAvailableLocales(true,
                                                                      hasPermission(PssPermission.LANGUAGE_VIEW));

      state = new StateAdto();
      // The device id is taken from the vault helper only when one exists; otherwise null.
      state.setupPublic(visit,
                        settings,
                        initSettings.getWebserverAjaxTimeout(),
                        logic.getSite().developmentMode(),
                        logic.productionMode(),
                        initSettings.getIncidentNoun(),
                        logic.isUsingExternalDatabase(),
                        logic.getDefaultPlayQuality(clientAddress),
                        logic.ccVaultLogic().getHelper() != null
                             ? logic.ccVaultLogic().getHelper().getDeviceId()
                             : null,
                        initSettings.getShowWebHelp(),
                        availableHelpLocales,
                        localeList);

      // The two checks are independent: a visit allowing both levels gets both parts, while a
      // request with public=true gets only the public part whatever the visit allows.
      if (!isPublicUrl && visit.allowAnonymousAccess())
        state.setupAnon();

      if (!isPublicUrl && visit.allowLoggedInAccess())
      {
        CustomFieldSet customMediaFields = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        // Some arguments combine conditions: the devices flag is true for a central manager or a
        // licence with devices, and the KMS flag needs both an active KMS and Kryptus certificate
        // import enabled; the literal true is always passed.
        state.setupForLogin(user == null
                                ? null
                                : ctxt.db.pssUserStats.get(user),
                            visit,
                            logic.getSchemaFingerprint(),
                            logic.gridLogic().supportsWorkers(),
                            settings,
                            settings.vdsSettings(),
                            logic.getLiveStatsTracker().isEnabled(),
                            initSettings.getBulkFetchLimitSecs(),
                            initSettings.getVideoShowOldImportWarning(),
                            initSettings.getPlayerKeyBindsHashMap(),
                            initSettings.getPlayerKeyBindsAlwaysPropagateSet(),
                            PlatformInfo.get(),
                            logic.isUsingExternalDatabase(),
                            logic.getSettings().getDashboardVideoDisplayMode(),
                            logic.getSettings().getSearchVideoDisplayMode(),
                            logic.getSettings().getSearchVideoOrderByMode(),
                            settings.getTwoFactorAuthenticationType(),
                            logic.systemHealthCheckLogic().showButton(),
                            initSettings.getPlayWholeRecordingFromVideoList(),
                            settings.serverUseWebSocketFeeds(),
                            settings.isCentralManager() ||
                            PssOptionalFeature.hasDevices(),
                            logic.userImportLogic().canIntegrateUserImportTool(),
                            logic.mapsLogic().isArcGisAuthConfigured(),
                            settings.getLoginByEmailSettings().type,
                            initSettings.getFootageSigningCaCertificateLengthDays(),
                            customMediaFields,
                            logic.getSettings().getWgDefaultLocale(),
                            logic.ccVaultLogic().isEnabled(),
                            logic.calipsaRedactionLogic().isConfigured(),
                            logic.exportLogic().existsClipTrackingExportProfile(),
                            logic.keyManagementServiceLogic().isKmsActive() &&
                            initSettings.isKryptusCertImportEnabled(),
                            initSettings.getDockPreviewShowFeedStrategy(),
                            true,
                            initSettings.isSamlPreviewEnabled(),
                            logic.replicationLogic().areDeviceProfilesReplicatedFromCvm());
      }
    }

    return state;
  }

  @GET
  @Path("/csrf-token")
  @PssPermissionRequired(type = ApiAuthType.PUBLIC)
  @Hidden
  public StateAdto getCsrfToken()
  {
    // Only csrfToken is set on the returned object; every other field keeps its default.
    PssVisit   visit = getVisit();
    StateAdto state = new StateAdto();

    if (visit == null)
      throw webException(Response.Status.UNAUTHORIZED, null);

    state.csrfToken = visit.getCsrfToken();
    return state;
  }

  /**
   * Request body for setOrigin; only origin is read.
   */
  public static class OriginRequestAdto
  {
    String origin;
  }


  @POST
  @Path("/origin")
  @PssPermissionRequired(type = ApiAuthType.PUBLIC)
  public void setOrigin(OriginRequestAdto originRequest)
  {
    // A missing body fails with the noData error before the visit is looked up.
    if (originRequest == null)
    {
      throw noData();
    }
    PssVisit visit = getVisit();
    // trimToNull turns blank input into null, so an origin of only spaces is rejected as a bad
    // request below.
    String   origin = StringUtil.trimToNull(originRequest.origin);

    if (origin == null)
    {
      LOG.warn("An origin policy was not provided");
      throw badRequest("An origin policy was not provided");
    }

    // With no visit the call still succeeds but stores nothing; only a warning is logged.
    if(visit != null)
    {
      visit.setOrigin(origin);
      LOG.info("Set the origin policy to '%s'", origin);
    }
    else
    {
      LOG.warn("Unable to set the origin policy - visit is invalid");
    }

  }
}
