/*
 * Carries one flag that switches resilient touch assign mode on or off. Unlike its sibling
 * classes, its no-arg constructor is public.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import io.swagger.v3.oas.annotations.media.Schema;

public class DockControllerBasEnableAdto {

    @Schema(description = "Whether resilient touch assign mode is enabled.")
    public boolean enableBasMode;

    public DockControllerBasEnableAdto() {
        //  Default ctor needed for serialization frameworks.
    }

    public DockControllerBasEnableAdto(boolean enableBasMode) {
        this.enableBasMode = enableBasMode;
    }

}
