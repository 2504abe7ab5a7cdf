/*
 * Defines exactly two constants, ANDROID and IOS, with no fields or behaviour.
 */
package com.albenex.pss.manager.model.deviceprofile;

public enum MobileOs {
    ANDROID,
    IOS,
}
