package com.albenex.pss.manager.config;

/**
 * The API key that a device uses to call the manager, as it goes into device configuration.
 */
public class ApiKeyCdto {
}
