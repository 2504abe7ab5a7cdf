package com.albenex.pss.manager.webserver.api;

import java.time.ZoneId;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;

/**
 * The time zone the server runs in (/api/settings/system-time-zone): the one configured for the
 * system (system.timezone), else the time zone of the settings, else the JVM's default.
 */
@PssPermissionRequired(PssPermission.SYSTEM_TIME_ZONE_VIEW)
public class SystemTimeZoneResource extends PssSubResource {

    /** Web API JSON for the system time zone. */
    public static class SystemTimeZoneAdto {
        public String timeZone;
        /** where the value came from: SYSTEM, SETTINGS or DEFAULT */
        public String source;

        SystemTimeZoneAdto(String timeZone, String source) {
            this.timeZone = timeZone;
            this.source = source;
        }
    }

    protected SystemTimeZoneResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public SystemTimeZoneAdto getSystemTimeZone() {
        String system = getLogic().getInitSettings().getSystemTimeZone();
        if (StringUtil.isNotEmpty(system)) {
            return new SystemTimeZoneAdto(system, "SYSTEM");
        }
        String configured = getLogic().getSettings().getTimeZone();
        if (StringUtil.isNotEmpty(configured)) {
            return new SystemTimeZoneAdto(configured, "SETTINGS");
        }
        return new SystemTimeZoneAdto(ZoneId.systemDefault().getId(), "DEFAULT");
    }
}
