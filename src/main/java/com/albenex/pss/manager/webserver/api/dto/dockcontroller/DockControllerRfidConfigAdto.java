/*
 * Wraps one device ID that names the dock whose RFID reader is used. The constructor stores it
 * unchanged, null included.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import io.swagger.v3.oas.annotations.media.Schema;

public class DockControllerRfidConfigAdto {

    @Schema(description = "Device ID of the DockController to use an RFID reader from.")
    public String useRfidReaderFrom;

    public DockControllerRfidConfigAdto(String rfidReader) {
        this.useRfidReaderFrom = rfidReader;
    }
}
