package com.albenex.pss.manager.webserver.api;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;

/**
 * The time zones the server knows (/api/settings/time-zones), by IANA id in alphabetical order,
 * for the time zone choices of the web client.
 */
@PssPermissionRequired
public class TimeZoneResource extends PssSubResource {

    protected TimeZoneResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public List<String> getTimeZones() {
        List<String> zones = new ArrayList<>(ZoneId.getAvailableZoneIds());
        zones.sort(String::compareTo);
        return zones;
    }
}
