/*
 * Exposes a dock controller's software version to the API, read once when the object is built.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;

import io.swagger.v3.oas.annotations.media.Schema;

public class DockControllerVersionAdto {
    @Schema(description = "Dock software version.")
    public String versionNumber;

    /**
     * Takes getBareSoftwareVersion at construction, so later changes on the controller are not
     * reflected here.
     */
    public DockControllerVersionAdto(DockControllerController dc) {
        this.versionNumber = dc.getBareSoftwareVersion();
    }
}
