package com.albenex.pss.manager.json;

/**
 * How a Wi-Fi key is given in device messages.
 */
public enum WifiKeyType {
    none,
    passphrase
}
