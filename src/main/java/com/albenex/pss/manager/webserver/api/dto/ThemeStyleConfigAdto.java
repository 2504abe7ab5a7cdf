package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Web API JSON for the theme colour settings: the configured style, with every colour filled in,
 * and the brand's own style, which the client offers as the default to return to.
 */
@Schema(description = "Theme colour settings.")
public class ThemeStyleConfigAdto extends BaseSettingsAdto {

    @Schema(description = "The configured colours.")
    public ThemeStyleAdto style;

    @Schema(description = "The brand's default colours (read only).")
    public ThemeStyleAdto brandStyle;

    public ThemeStyleConfigAdto() {
    }

    public ThemeStyleConfigAdto(Settings settings, boolean readOnly, ThemeStyleAdto style, ThemeStyleAdto brandStyle) {
        super(settings, readOnly);
        this.style = style;
        this.brandStyle = brandStyle;
    }
}
