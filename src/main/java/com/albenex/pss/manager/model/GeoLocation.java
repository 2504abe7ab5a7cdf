/*
 * An immutable latitude and longitude pair with value equality and a "lat,lng" string form.
 * GeoFix.from turns one into a fix that has no speed or bearing.
 */
package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A position on the earth: latitude and longitude in degrees.
 */
public class GeoLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double lat;
    private final double lng;

    public GeoLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public boolean equals(Object obj) {
        // Both coordinates must be exactly equal, with no tolerance.
        return obj instanceof GeoLocation that && lat == that.lat && lng == that.lng;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lat, lng);
    }

    @Override
    public String toString() {
        return lat + "," + lng;
    }
}
