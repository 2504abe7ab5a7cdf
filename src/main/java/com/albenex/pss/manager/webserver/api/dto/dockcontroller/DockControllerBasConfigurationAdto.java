/*
 * Copies the resilient touch assign API key and secret, their expiry instant and two version
 * strings from a DockControllerBasConfiguration. valueOf rebuilds the same shape from JSON text.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerBasConfiguration;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import java.time.Instant;

public class DockControllerBasConfigurationAdto {

    public String apiKey;
    public String apiSecret;
    public Instant expires;
    public String rtaVersion;
    public String minSupportedDCVersion;

    @SuppressWarnings("unused")
    protected DockControllerBasConfigurationAdto() {
        //  Default ctor needed for serialization frameworks.
    }

    public DockControllerBasConfigurationAdto(DockControllerBasConfiguration dcc) {
        this.apiKey = dcc.getApiKey();
        this.apiSecret = dcc.getApiSecret();
        this.expires = dcc.getExpires();
        this.rtaVersion = dcc.getRtaVersion();
        this.minSupportedDCVersion = dcc.getMinSupportedDCVersion();
    }

    /**
     * Builds the instance from JSON text with the parser that
     * MetadataGsonBuilder.createWebApiGson(false) returns. A new parser is created on every call,
     * and the mapping constructor is not involved.
     */
    public static DockControllerBasConfigurationAdto valueOf(String s) {
        return MetadataGsonBuilder.createWebApiGson(false).fromJson(s, DockControllerBasConfigurationAdto.class);
    }


}
