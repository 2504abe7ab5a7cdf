/*
 * Holds a host, port and SSL flag for testing a new public dock address; the empty constructor
 * leaves host and port null and ssl false.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import io.swagger.v3.oas.annotations.media.Schema;

public class DockTestConnectionAdto {
    @Schema(description = "New public address host.")
    public String host;
    /**
     * Boxed so a port can be left out and stay null.
     */
    @Schema(description = "New public address port.")
    public Integer port;
    @Schema(description = "Whether new public address uses SSL.")
    public boolean ssl;

    public DockTestConnectionAdto() {
    }

    public DockTestConnectionAdto(String host, Integer port, boolean ssl) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }
}
