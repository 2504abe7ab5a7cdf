/*
 * Enumerates IVR platform kinds; OTHER covers any unlisted platform.
 */
package com.albenex.pss.manager.logic.ivr;

public enum IvrPlatformType {
    VBOX_3210,
    FLEET_PC,
    PI_IVR,
    OTHER
}
