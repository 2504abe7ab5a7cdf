package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.MapSettingsAdto;

import java.io.Serializable;
import java.util.Objects;

/**
 * How the web application shows maps: whether maps are used, which provider draws the tiles and
 * which looks up addresses, the provider servers and keys, the default location and the distance
 * units. Stored as one JSON column of the settings row.
 */
public class MapSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Binds this class to a JSON column.
     */
    public static class MapSettingsUserType extends JsonUserType<MapSettings> {
        public MapSettingsUserType() {
            super(MapSettings.class);
        }
    }

    /**
     * The map services that can draw tiles or look up addresses.
     */
    public enum MapProvider {
        GOOGLE,
        OPEN_STREET_MAP,
        NOMINATIM,
        GEOPORTAIL,
        ARCGIS
    }

    public boolean useMaps;
    public MapProvider mapProvider;
    public MapProvider mapLookupProvider;
    public String mapsApiKey;
    public String nominatimApiKey;
    public String nominatimServerUrl;
    public String osmTileServerUrl;
    public String geoportailTileServerUrl;
    public String arcGisTileServerUrl;
    public GeoLocationAdto mapDefaultLocation;
    public DistanceUnits distanceUnits = DistanceUnits.METRIC;

    public MapSettings() {
    }

    /**
     * Maps off, OpenStreetMap tiles with Nominatim look-ups, metric units.
     */
    public static MapSettings getDefault() {
        MapSettings ret = new MapSettings();
        ret.useMaps = false;
        ret.mapProvider = MapProvider.OPEN_STREET_MAP;
        ret.mapLookupProvider = MapProvider.NOMINATIM;
        ret.distanceUnits = DistanceUnits.METRIC;
        return ret;
    }

    /**
     * The settings edited in the web application. The keys, default location and units are not
     * part of the request and keep their default values.
     */
    public static MapSettings fromAdto(MapSettingsAdto adto) {
        MapSettings ret = getDefault();
        ret.useMaps = adto.useMaps;
        ret.mapProvider = adto.mapProvider;
        ret.mapLookupProvider = adto.mapLookupProvider;
        ret.osmTileServerUrl = adto.osmTileServerUrl;
        ret.nominatimServerUrl = adto.nominatimServerUrl;
        ret.geoportailTileServerUrl = adto.geoportailTileServerUrl;
        ret.arcGisTileServerUrl = adto.arcGisTileServerUrl;
        return ret;
    }

    public MapSettingsAdto toAdto() {
        MapSettingsAdto ret = new MapSettingsAdto();
        ret.useMaps = useMaps;
        ret.mapProvider = mapProvider;
        ret.mapLookupProvider = mapLookupProvider;
        ret.osmTileServerUrl = osmTileServerUrl;
        ret.nominatimServerUrl = nominatimServerUrl;
        ret.geoportailTileServerUrl = geoportailTileServerUrl;
        ret.arcGisTileServerUrl = arcGisTileServerUrl;
        return ret;
    }

    public MapProvider getProvider() {
        return mapProvider;
    }

    public MapProvider getLookupProvider() {
        return mapLookupProvider;
    }

    /**
     * True when maps are used and a provider is chosen.
     */
    public boolean hasMapSupport() {
        return useMaps && mapProvider != null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MapSettings that && useMaps == that.useMaps && mapProvider == that.mapProvider
                && mapLookupProvider == that.mapLookupProvider && Objects.equals(mapsApiKey, that.mapsApiKey)
                && Objects.equals(nominatimApiKey, that.nominatimApiKey)
                && Objects.equals(nominatimServerUrl, that.nominatimServerUrl)
                && Objects.equals(osmTileServerUrl, that.osmTileServerUrl)
                && Objects.equals(geoportailTileServerUrl, that.geoportailTileServerUrl)
                && Objects.equals(arcGisTileServerUrl, that.arcGisTileServerUrl)
                && Objects.equals(mapDefaultLocation, that.mapDefaultLocation) && distanceUnits == that.distanceUnits;
    }

    @Override
    public int hashCode() {
        return Objects.hash(useMaps, mapProvider, mapLookupProvider, mapsApiKey, nominatimApiKey, nominatimServerUrl,
                osmTileServerUrl, geoportailTileServerUrl, arcGisTileServerUrl, distanceUnits);
    }
}
