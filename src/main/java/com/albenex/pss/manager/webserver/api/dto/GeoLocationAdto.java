/*
 * Carries a latitude and longitude pair across the API and converts it to and from the GeoLocation
 * model, mapping null to null in both directions. Equality compares the two doubles bit for bit,
 * which agrees with the hash.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GeoLocation;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

@XmlRootElement(name = "GeoLocationAdto")
public class GeoLocationAdto implements Serializable {
    @Serial
    private static final long serialVersionUID = 557952103446390133L;
    
    @Schema(description = "Latitude of the location entry")
    public double lat;
    
    @Schema(description = "Longitude of the location entry")
    public double lng;

    @SuppressWarnings("unused")
    public GeoLocationAdto() {
    }
    
    public GeoLocationAdto(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }    
    
    /**
     * A null model gives a null DTO, so callers can map an optional location without checking it
     * first.
     */
    public static GeoLocationAdto fromLocation(GeoLocation location) {
        if (location != null) {
            return new GeoLocationAdto(location.getLat(), location.getLng());
        }
        return null;
    }
    
    public static GeoLocation toLocation(GeoLocationAdto location) {
        if (location != null) {
            return new GeoLocation(location.lat, location.lng);
        }
        return null;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GeoLocationAdto other = (GeoLocationAdto) obj;
        // Comparing raw bits instead of using == makes NaN equal to NaN and keeps 0.0 apart from
        // -0.0. This matches how Objects.hash hashes the boxed Doubles, so equal objects hash
        // alike.
        if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
            return false;
        if (Double.doubleToLongBits(lng) != Double.doubleToLongBits(other.lng))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lat, lng);
    }
}
