/*
 * Turns watermark settings from API DTOs into WatermarkSettings, with both DTO overloads
 * funnelling into one validating method. Invalid input is rejected with a 400
 * WebApplicationException, and a valid configuration is stored serialized as JSON.
 */
package com.albenex.pss.manager.model.watermarks;

import com.albenex.pss.manager.util.JsonUtil;
import com.albenex.pss.manager.webserver.api.dto.ExportWatermarkSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.WatermarkSettingsAdto;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

public class WatermarkSettingsParser {

    private WatermarkSettingsParser() {
        throw new IllegalStateException("Utility class");
    }

    public static WatermarkSettings parse(WatermarkSettingsAdto adto) {
        return parse(adto.enabled, adto.configuration);
    }

    /**
     * A missing export DTO yields disabled settings with no configuration instead of an error.
     */
    public static WatermarkSettings parse(ExportWatermarkSettingsAdto adto) {
        if (adto == null) {
            return WatermarkSettings.of(false, null);
        }
        return parse(adto.enabled, adto.configuration);
    }

    /**
     * A configuration without watermarks is rejected first, then enabled settings without a
     * configuration; disabled settings may still carry a configuration, and false with null gives
     * of(false, null).
     */
    public static WatermarkSettings parse(boolean enabled, WatermarkProfileConfig config) {

        if (config != null && config.watermarks() == null) {
            throw new WebApplicationException("Invalid watermark configuration", Response.Status.BAD_REQUEST);
        }

        if (enabled && config == null) {
            throw new WebApplicationException("Configuration required if watermarks enabled", Response.Status.BAD_REQUEST);
        }

        return WatermarkSettings.of(enabled, config != null ? JsonUtil.serialize(config) : null);
    }

}
