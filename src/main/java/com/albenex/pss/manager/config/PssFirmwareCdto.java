package com.albenex.pss.manager.config;

/**
 * The firmware of a device, as it goes into device configuration.
 */
public class PssFirmwareCdto {
}
