package com.albenex.pss.i18n;

/**
 * Names a property that a resource bundle may hold beside the string of a key.
 */
public enum PropertyKey {
}
