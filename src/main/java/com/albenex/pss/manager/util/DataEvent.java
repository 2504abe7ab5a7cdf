package com.albenex.pss.manager.util;

/**
 * The kind of change that a device reports with a network status record (Wi-Fi interface, BSS
 * or IP status). The device protocol's values are not named anywhere in this code.
 */
public enum DataEvent {
}
