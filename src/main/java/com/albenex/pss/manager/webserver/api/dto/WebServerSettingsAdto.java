/*
 * Builds the web server settings view from the settings model and its web server config. Each
 * listen address and each public address becomes its own API object, keeping the config's order.
 * The licence web-address flag comes from the caller. The central and middle-tier flags come from
 * static feature checks made at construction, so they reflect licensing at that moment. The no-arg
 * constructor leaves every field at its default.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.WebServerConfig;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.stream.Collectors;

public class WebServerSettingsAdto extends BaseSettingsAdto
{
    @Schema(description = "Whether to us central VideoManager.")
    public boolean webServerUseCentralVideoManager;
    @Schema(description = "List of web server listen addresses.")
    public List<ListenAddressConfigAdto> listenAddresses;
    @Schema(description = "List of web server public addresses.")
    public List<PublicAddressConfigAdto> publicAddresses;
    @Schema(description = "Whether any licence is currently locked to a public address.")
    public boolean licenceHasWebAddressScope;
    @Schema(description = "Whether to use web socket feeds.")
    public boolean webServerUseWebSocketFeeds;
    /**
     * Marked read-only in the API schema, like the two flags after it, so clients see these as
     * reported values rather than inputs.
     */
    @Schema(description = "If site manager connect to server is enabled.", accessMode = Schema.AccessMode.READ_ONLY)
    public boolean connectToServer;
    @Schema(description = "If Central VideoManager is licenced and enabled.", accessMode = Schema.AccessMode.READ_ONLY)
    public boolean allowCentral;
    @Schema(description = "If middle tier is licensed.", accessMode = Schema.AccessMode.READ_ONLY)
    public boolean allowMiddleTier;
    
    public WebServerSettingsAdto()
    {
        super();
    }
    
    /**
     * 
     * @param settings
     *            The settings to read the web server configuration from.
     * @param readOnly
     *            Whether the settings are read only.
     * @param licenceHasWebAddressScope
     *            Whether any licence is currently locked to a public address.
     */
    public WebServerSettingsAdto(Settings settings, boolean readOnly, boolean licenceHasWebAddressScope)
    {
        super(settings, readOnly);
        
        webServerUseCentralVideoManager = settings.isVdsCentralManager();
        WebServerConfig webServerConfig = settings.getWebServerConfig();
        // Both are new lists, built by mapping each config entry through its API constructor.
        this.listenAddresses = webServerConfig.listenAddresses.stream()
                .map(ListenAddressConfigAdto::new).collect(Collectors.toList());
        this.publicAddresses = webServerConfig.publicAddresses.stream()
                .map(PublicAddressConfigAdto::new).collect(Collectors.toList());
        this.webServerUseWebSocketFeeds = settings.getServerUseWebSocketFeeds();
        this.licenceHasWebAddressScope = licenceHasWebAddressScope;
        this.connectToServer = settings.getVdsConnectToServer();
        // These feature checks are static calls and are not read from the settings argument.
        this.allowCentral = PssOptionalFeature.hasCentralManager();
        this.allowMiddleTier = PssOptionalFeature.hasMiddleTier();
    }
}
