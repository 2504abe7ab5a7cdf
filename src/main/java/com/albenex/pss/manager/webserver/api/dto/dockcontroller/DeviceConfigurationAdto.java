/*
 * Holds the SVX flag and the public API host and port, with no behaviour.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

public class DeviceConfigurationAdto {

    public Boolean svxEnabled;
    public String publicApiHost;
    public Integer publicApiPort;
}
