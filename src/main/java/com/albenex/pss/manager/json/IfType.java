package com.albenex.pss.manager.json;

/**
 * The kind of a device network interface.
 */
public enum IfType {
    wifi
}
