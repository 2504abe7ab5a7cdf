/*
 * Carries a GPS fix between the server's GeoFix model and the agent API. The GeoFix constructor
 * copies the position, and copies speed and bearing only when the fix has them. Equality and hash
 * code cover all four values.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.model.GeoFix;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * A GPS fix an agent reports for a device: position, and speed and bearing when known.
 */
public class ExternalAgentGeoFixAdto {
	@Schema(description = "The latitude in degrees")
	public Double lat;

	@Schema(description = "The longitude in degrees")
	public Double lng;

	@Schema(description = "The speed in knots, when known")
	public Double speedKnots;

	@Schema(description = "The bearing in degrees, when known")
	public Double bearing;

	public ExternalAgentGeoFixAdto() {
	}

	public ExternalAgentGeoFixAdto(GeoFix fix) {
		this.lat = fix.getLat();
		this.lng = fix.getLng();
		// When speed or bearing is not known it is stored as null, so it stays unset rather than
		// holding a number.
		this.speedKnots = fix.hasSpeed() ? fix.getSpeedKnots() : null;
		this.bearing = fix.hasBearing() ? fix.getBearingOrNull() : null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// This uses getClass rather than instanceof, so an instance of a subclass, such as a
		// timestamped fix, never equals a plain fix even when all four values match.
		if (o == null || getClass() != o.getClass())
			return false;
		ExternalAgentGeoFixAdto that = (ExternalAgentGeoFixAdto) o;
		return Objects.equals(lat, that.lat) && Objects.equals(lng, that.lng) && Objects.equals(speedKnots, that.speedKnots)
				&& Objects.equals(bearing, that.bearing);
	}

	@Override
	public int hashCode() {
		return Objects.hash(lat, lng, speedKnots, bearing);
	}
}
