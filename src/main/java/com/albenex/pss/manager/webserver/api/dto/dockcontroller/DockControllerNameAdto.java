/*
 * Pairs a dock's short ID, exposed as name, with its serial. Both are read once from the
 * controller at construction, and there is no no-arg constructor.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;

import io.swagger.v3.oas.annotations.media.Schema;

public class DockControllerNameAdto {

    @Schema(description = "Dock name.")
    public String name;

    @Schema(description = "Dock serial.")
    public String serialNumber;

    public DockControllerNameAdto(DockControllerController dockController) {
        this.name = dockController.getShortId();
        this.serialNumber = dockController.getSerial();
    }
}
