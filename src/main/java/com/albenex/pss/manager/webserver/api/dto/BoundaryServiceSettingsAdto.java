/*
 * Carries the boundary service listen address and port, read from Settings in the constructor
 * alongside the base read-only flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class BoundaryServiceSettingsAdto extends BaseSettingsAdto {
    
    public String listenAddress;
    public int listenAddressPort;

    
    public BoundaryServiceSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        this.listenAddress = settings.getBoundaryServiceListenAddress();
        this.listenAddressPort = settings.getBoundaryServiceListenPort();
    }
    
}
