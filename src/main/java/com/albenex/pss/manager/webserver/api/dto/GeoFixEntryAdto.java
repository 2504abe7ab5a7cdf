/*
 * Builds web API positions from stored fix entries, from lists of them, or from a fix an external
 * agent reports. Each builder returns null for null input, and fromEntries drops entries that
 * fromEntry turns into null. Equality and the hash cover every field, so two positions match only
 * if their coordinates, speed, bearing, time and source all match.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGeoFixAdto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A geographic position with the time it was taken, as the web API and the devices' current
 * positions hold it.
 */
@Schema(description = "A geo location fix.")
public class GeoFixEntryAdto implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "Latitude in degrees.")
    public double lat;

    @Schema(description = "Longitude in degrees.")
    public double lng;

    @Schema(description = "Speed in knots, if known.")
    public Double speedKnots;

    @Schema(description = "Bearing in degrees, if known.")
    public Double bearing;

    @Schema(description = "Time of the fix.")
    public Date timeStamp;

    @Schema(description = "Where the fix came from.")
    public GeoFixEntry.GeoLocationSource source;

    public GeoFixEntryAdto() {
    }

    /** Null for a null entry. */
    public static GeoFixEntryAdto fromEntry(GeoFixEntry entry) {
        // An entry without a fix also yields null, and fromEntries relies on this to skip it.
        if (entry == null || entry.getFix() == null) {
            return null;
        }
        GeoFix fix = entry.getFix();
        GeoFixEntryAdto adto = new GeoFixEntryAdto();
        adto.lat = fix.getLat();
        adto.lng = fix.getLng();
        // Speed and bearing stay null unless the fix reports having them, so a missing value is
        // not shown as zero.
        adto.speedKnots = fix.hasSpeed() ? fix.getSpeedKnots() : null;
        adto.bearing = fix.hasBearing() ? fix.getBearingOrNull() : null;
        adto.timeStamp = entry.getTimeStamp();
        adto.source = entry.getSource();
        return adto;
    }

    /** The entries that have a fix, in order; null for null. */
    public static List<GeoFixEntryAdto> fromEntries(List<GeoFixEntry> entries) {
        if (entries == null) {
            return null;
        }
        // Sized for the whole input, but entries without a fix are skipped. For example, three
        // entries of which one has no fix give two results.
        List<GeoFixEntryAdto> result = new ArrayList<>(entries.size());
        for (GeoFixEntry entry : entries) {
            GeoFixEntryAdto adto = fromEntry(entry);
            if (adto != null) {
                result.add(adto);
            }
        }
        return result;
    }

    /** A position an agent reports now; null for null. */
    public static GeoFixEntryAdto fromExternalAgent(ExternalAgentGeoFixAdto fix) {
        if (fix == null) {
            return null;
        }
        GeoFixEntryAdto adto = new GeoFixEntryAdto();
        // A missing latitude or longitude becomes 0 because these fields are primitive doubles.
        // Speed and bearing keep their nulls.
        adto.lat = fix.lat == null ? 0 : fix.lat;
        adto.lng = fix.lng == null ? 0 : fix.lng;
        adto.speedKnots = fix.speedKnots;
        adto.bearing = fix.bearing;
        // The time of conversion serves as the fix time, and the source is left null.
        adto.timeStamp = new Date();
        return adto;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoFixEntryAdto)) return false;
        GeoFixEntryAdto that = (GeoFixEntryAdto) o;
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches how the
        // boxed values hash in Objects.hash.
        return Double.compare(lat, that.lat) == 0 && Double.compare(lng, that.lng) == 0
            && Objects.equals(speedKnots, that.speedKnots) && Objects.equals(bearing, that.bearing)
            && Objects.equals(timeStamp, that.timeStamp) && source == that.source;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lat, lng, speedKnots, bearing, timeStamp, source);
    }
}
