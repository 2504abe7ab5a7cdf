package com.albenex.pss.manager.config;

/**
 * A device operator (user), as the configuration of the device's assignment sees it.
 */
public class DeviceOperatorCdto {
    public String username;
}
