/*
 * Builds the map settings view in three parts: the base class takes the common fields from the
 * settings, the map fields are copied from the map settings' own converted form, and the ArcGIS
 * service fields are read from the settings themselves.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.model.Settings;

/**
 * Web API JSON for the map settings.
 */
public class MapSettingsAdto extends BaseSettingsAdto {

    public boolean useMaps;
    public MapSettings.MapProvider mapProvider;
    public MapSettings.MapProvider mapLookupProvider;
    public String osmTileServerUrl;
    public String nominatimServerUrl;
    public String geoportailTileServerUrl;
    public String arcGisTileServerUrl;
    /** The ArcGIS geocoding service and the client credentials of its token endpoint. */
    public String arcGisServerUrl;
    public String arcGisAuthUrl;
    public String arcGisClientId;
    public String arcGisSecret;

    public MapSettingsAdto() {
    }

    /** The web-edited map settings of the given settings. */
    public MapSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        // Only the map fields of this temporary instance are used; its base-class fields are
        // ignored.
        MapSettingsAdto values = settings.getMapSettings().toAdto();
        useMaps = values.useMaps;
        mapProvider = values.mapProvider;
        mapLookupProvider = values.mapLookupProvider;
        osmTileServerUrl = values.osmTileServerUrl;
        nominatimServerUrl = values.nominatimServerUrl;
        geoportailTileServerUrl = values.geoportailTileServerUrl;
        arcGisTileServerUrl = values.arcGisTileServerUrl;
        arcGisServerUrl = settings.getArcGisServerUrl();
        arcGisAuthUrl = settings.getArcGisAuthUrl();
        arcGisClientId = settings.getArcGisClientId();
        // The client secret is left null when readOnly is true and is sent as stored otherwise.
        arcGisSecret = readOnly ? null : settings.getArcGisClientSecret();
    }
}
