/*
 * Serves the map settings and proxies ArcGIS address lookups. The class needs MAPS_SETTINGS_VIEW,
 * and saving also needs MAPS_SETTINGS_EDIT. The lookup and token endpoints suspend the request and
 * resume it from a MapsLogic callback with either the result or a 503 exception. If ArcGIS is not
 * the enabled lookup provider, the request is resumed at once with 400.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.maps.MapsLogic;
import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.webserver.api.dto.ArcGisAddressCandidatesAdto;
import com.albenex.pss.manager.webserver.api.dto.ArcGisSuggestionsAdto;
import com.albenex.pss.manager.webserver.api.dto.MapSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.MAPS_SETTINGS_VIEW)
public class MapResource extends PssSubResource {

    public MapResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public MapSettingsAdto getMapConfig() {
        // The second argument marks the settings read-only for callers without edit permission.
        return new MapSettingsAdto(getLogic().getSettings().get(), !hasPermission(PssPermission.MAPS_SETTINGS_EDIT));
    }

    @PUT
    @PssPermissionRequired(PssPermission.MAPS_SETTINGS_EDIT)
    public MapSettingsAdto saveMapConfig(MapSettingsAdto adto) {
        // The tile URL is URL-decoded, then every '$' is removed; for example "%24%7Bz%7D" becomes
        // "${z}" and then "{z}".
        if (StringUtil.isNotEmpty(adto.osmTileServerUrl)) {
            adto.osmTileServerUrl = StringUtil.urlDecode(adto.osmTileServerUrl).replace("$", "");
        }

        // Built from the already cleaned DTO, so the stored tile URL is the decoded one.
        MapSettings newSettings = MapSettings.fromAdto(adto);
        // The web-map and ArcGIS settings are applied in one update callback, and the reply is
        // read back from the saved settings.
        SettingsResource.updateSettings(this, adto, settings -> {
            settings.updateWebMapSettings(newSettings);
            settings.updateArcGisSettings(adto.arcGisServerUrl, adto.arcGisAuthUrl, adto.arcGisClientId, adto.arcGisSecret);
        });
        return getMapConfig();
    }

    @GET
    @Path("suggest")
    public void fetchSuggestions(@Suspended AsyncResponse asyncResponse, @QueryParam("q") String q) {
        MapSettings s = getLogic().getSettings().get().getMapSettings();
        // Maps must be switched on and ArcGIS chosen as lookup provider; either one failing ends
        // the request here.
        if (!s.useMaps || s.mapLookupProvider != MapSettings.MapProvider.ARCGIS) {
            asyncResponse.resume(badRequest("ArcGIS is not configured"));
            return;
        }

        MapsLogic mapsLogic = getLogic().mapsLogic();
        // Whichever callback MapsLogic calls resumes the suspended request, with the suggestions
        // or with a 503 error.
        mapsLogic.getArcGisSuggestions(q, new MapsLogic.SuggestionsListener() {
            @Override
            public void onSuggestions(ArcGisSuggestionsAdto suggestions) {
                asyncResponse.resume(suggestions);
            }

            @Override
            public void onFailed() {
                asyncResponse.resume(new PssWebApplicationException(Response.Status.SERVICE_UNAVAILABLE, "errorFetchingSuggestions_ArcGis_ServiceUnavailable"));
            }
        });
    }

    @GET
    @Path("findAddressCandidates")
    public void findAddressCandidates(@Suspended AsyncResponse asyncResponse, @QueryParam("q") String q, @QueryParam("magicKey") String magicKey) {
        MapSettings s = getLogic().getSettings().get().getMapSettings();
        if (!s.useMaps || s.mapLookupProvider != MapSettings.MapProvider.ARCGIS) {
            asyncResponse.resume(badRequest("ArcGIS is not configured"));
            return;
        }

        MapsLogic mapsLogic = getLogic().mapsLogic();

        // The magicKey from a chosen suggestion is passed on with the text to find matching
        // addresses.
        mapsLogic.getArcGisAddressCandidates(q, magicKey, new MapsLogic.AddressCandidatesListener() {
            @Override
            public void onAddressCandidates(ArcGisAddressCandidatesAdto addressCandidates) {
                asyncResponse.resume(addressCandidates);
            }

            @Override
            public void onFailed() {
                asyncResponse.resume(new PssWebApplicationException(Response.Status.SERVICE_UNAVAILABLE, "errorFindingCandidates_ArcGis_ServiceUnavailable"));
            }
        });
    }

    @GET
    @Path("fetchArcGisAccessToken")
    public void fetchArcGisAccessToken(@Suspended AsyncResponse asyncResponse) {
        MapsLogic mapsLogic = getLogic().mapsLogic();

        // Checks only the auth configuration, not the lookup provider used by the other two
        // endpoints.
        if (!mapsLogic.isArcGisAuthConfigured()) {
            asyncResponse.resume(badRequest("ArcGIS authentication has not been configured"));
            return;
        }

        // Reuses the current ArcGIS token if still valid, otherwise generates a new one.
        mapsLogic.getOrGenerateArcGisToken(token -> asyncResponse.resume(token != null ? token : new PssWebApplicationException(Response.Status.SERVICE_UNAVAILABLE, "errorGenerateAccessToken_ArcGis_ServiceUnavailable")));
    }
}
