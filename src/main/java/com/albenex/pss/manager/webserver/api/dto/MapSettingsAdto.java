package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.MapSettings;

/**
 * Web API JSON for the map settings.
 */
public class MapSettingsAdto {

    public boolean useMaps;
    public MapSettings.MapProvider mapProvider;
    public MapSettings.MapProvider mapLookupProvider;
    public String osmTileServerUrl;
    public String nominatimServerUrl;
    public String geoportailTileServerUrl;
    public String arcGisTileServerUrl;
}
