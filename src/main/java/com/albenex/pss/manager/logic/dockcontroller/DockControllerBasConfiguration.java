/*
 * Carries the credentials and version limits a dock uses for RTA: an API key and secret, the
 * instant they expire, the RTA version to run and the minimum dock firmware version. It is a plain
 * mutable holder. fromAdto copies the five values from the API DTO, and toString renders them as
 * JSON through the web API Gson builder, with the secret field marked @JsonRedact.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerBasConfigurationAdto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

public class DockControllerBasConfiguration {

    @Schema(description = "The time when the RTA configuration expires and needs to be renewed")
    private Instant expires;

    @Schema(description = "The API key to be used when downloading RTA resources")
    private String apiKey;

    @Schema(description = "The API secret to be used when downloading RTA resources")
    @JsonRedact
    private String apiSecret;

    @Schema(description = "The version of RTA the dock should be running")
    private String rtaVersion;

    @Schema(description = "The minimum version of the dock firmware that is required to run RTA")
    private String minSupportedDCVersion;

    /**
     * Leaves every field null. DockControllerConfiguration.fromAdto uses this constructor as an
     * empty placeholder when RTA is enabled.
     */
    public DockControllerBasConfiguration() {}

    public DockControllerBasConfiguration(String apiKey, String apiSecret, Instant expires, String rtaVersion, String minSupportedDCVersion) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.expires = expires;
        this.rtaVersion = rtaVersion;
        this.minSupportedDCVersion = minSupportedDCVersion;
    }

    @Override
    public String toString() {
        return JsonElementUtil.toString(MetadataGsonBuilder.createWebApiGson(false), this);
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public Instant getExpires() {
        return expires;
    }

    public static DockControllerBasConfiguration fromAdto(DockControllerBasConfigurationAdto basConfigurationAdto) {
        // A null DTO maps to null. Otherwise the values are copied as given, with no check that
        // expires lies in the future or that the versions parse.
        return basConfigurationAdto == null ? null : new DockControllerBasConfiguration(
                basConfigurationAdto.apiKey,
                basConfigurationAdto.apiSecret,
                basConfigurationAdto.expires,
                basConfigurationAdto.rtaVersion,
                basConfigurationAdto.minSupportedDCVersion
        );
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    /**
     * Accepts any instant, including null or one already past, and nothing here compares it with
     * the current time.
     */
    public void setExpires(Instant expires) {
        this.expires = expires;
    }

    public void setRtaVersion(String rtaVersion) {
        this.rtaVersion = rtaVersion;
    }

    public void setMinSupportedDCVersion(String minSupportedDCVersion) {
        this.minSupportedDCVersion = minSupportedDCVersion;
    }

    public String getRtaVersion() {
        return rtaVersion;
    }

    public String getMinSupportedDCVersion() {
        return minSupportedDCVersion;
    }

}
