package com.albenex.pss.manager.json;

/**
 * The mode of a Wi-Fi interface or network in device messages.
 */
public enum WifiMode {
    infrastructure,
    access_point
}
