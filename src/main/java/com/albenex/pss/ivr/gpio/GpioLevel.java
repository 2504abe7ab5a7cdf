/*
 * Three-state pin level in which UNKNOWN means no reading. orElse substitutes the fallback only
 * for UNKNOWN, and the Boolean conversions map null to and from UNKNOWN.
 */
package com.albenex.pss.ivr.gpio;

public enum GpioLevel {
    LOW,
    HIGH,
    UNKNOWN;

    public GpioLevel orElse(GpioLevel l) {
        return (this == UNKNOWN) ?  l : this;
    }

    public static GpioLevel fromBool(Boolean bool) {
        if (bool == null) {
            return UNKNOWN;
        } else {
            return fromBool(bool.booleanValue());
        }
    }

    public static GpioLevel fromBool(boolean bool) {
        return bool ? HIGH : LOW;
    }

    public Boolean toBool() {
        switch (this) {
        case LOW:
            return false;
        case HIGH:
            return true;
        default:
            return null;
        }
    }
}
