package com.albenex.pss.manager.json;

/**
 * The kind of a device network interface: wifi, or a Bluetooth network (BNEP) link.
 */
public enum IfType {
    wifi,
    bnep
}
