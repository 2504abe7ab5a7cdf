/*
 * Holds one GPS position as an embeddable value. Latitude and longitude are primitive doubles and
 * are always present; speed and bearing are nullable Doubles, where null means not known. Speed is
 * kept in metres per second and converted to other units only when read.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Objects;

/**
 * A GPS fix: latitude and longitude in degrees, and where known the speed (metres per second) and
 * the bearing (degrees from north). Stored in the lat, lng, speed and bearing columns of
 * geo_location_entry.
 */
@Embeddable
public class GeoFix implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Dividing metres per second by this gives knots. For example, 10 m/s / 0.514444 ≈ 19.44
     * knots.
     */
    private static final double METRES_PER_SECOND_PER_KNOT = 0.514444444444;

    private double lat;
    private double lng;
    private Double speed;
    private Double bearing;

    protected GeoFix() {
    }

    public GeoFix(double lat, double lng) {
        this(lat, lng, null, null);
    }

    /**
     * The lat and lng arguments must not be null, because they are unboxed into primitive fields.
     */
    public GeoFix(Double lat, Double lng, Double speed, Double bearing) {
        this.lat = lat;
        this.lng = lng;
        this.speed = speed;
        this.bearing = bearing;
    }

    /**
     * A null location gives a null fix. Otherwise the fix has no speed or bearing.
     */
    public static GeoFix from(GeoLocation location) {
        return (location == null) ? null : new GeoFix(location.getLat(), location.getLng());
    }

    @Column(nullable = false)
    public double getLat() {
        return lat;
    }

    protected void setLat(double lat) {
        this.lat = lat;
    }

    @Column(nullable = false)
    public double getLng() {
        return lng;
    }

    protected void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * The speed in metres per second; null if not known.
     */
    public Double getSpeed() {
        return speed;
    }

    protected void setSpeed(Double speed) {
        this.speed = speed;
    }

    public Double getBearing() {
        return bearing;
    }

    protected void setBearing(Double bearing) {
        this.bearing = bearing;
    }

    public boolean hasSpeed() {
        return speed != null;
    }

    public boolean hasBearing() {
        return bearing != null;
    }

    @Transient
    public Double getBearingOrNull() {
        return bearing;
    }

    @Transient
    public Double getSpeedKnots() {
        return speed == null ? null : speed / METRES_PER_SECOND_PER_KNOT;
    }

    /**
     * The speed in the given unit; 0 if not known.
     */
    public double getSpeed(GpsSpeedUnit unit) {
        // An unknown speed is treated as 0 rather than null, so callers always get a number.
        double mps = speed == null ? 0 : speed;
        switch (unit) {
            case KPH:
                // 1 m/s is 3.6 km/h. For example, 10 m/s gives 36 km/h.
                return mps * 3.6;
            case MPH:
                // This converts to metres per hour and then divides by the metres in a mile. For
                // example, 10 m/s gives 36000 / 1609.344 ≈ 22.37 mph.
                return mps * 3600 / 1609.344;
            case KNOTS:
                return mps / METRES_PER_SECOND_PER_KNOT;
            case MPS:
            default:
                return mps;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Coordinates are compared exactly, so two fixes that differ only in a late decimal place
        // are not equal.
        return obj instanceof GeoFix that && lat == that.lat && lng == that.lng && Objects.equals(speed, that.speed)
                && Objects.equals(bearing, that.bearing);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lat, lng, speed, bearing);
    }

    @Override
    public String toString() {
        // Only the coordinates are printed; speed and bearing are left out.
        return lat + "," + lng;
    }
}
