package com.albenex.pss.manager.config;

/**
 * A device as it goes into device configuration.
 */
public class DeviceCdto {
}
