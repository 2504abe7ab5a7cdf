package com.albenex.pss.manager.config;

/**
 * The hardware of a device, as it goes into device configuration.
 */
public class PssHardwareCdto {
}
