/*
 * Three-valued logical state of a sensor after polarity is applied, with null-aware conversions
 * and with logic in which UNKNOWN carries through unless the other operand alone decides the
 * result.
 */
package com.albenex.pss.ivr.gpio;

public enum GpioValue {
    ACTIVE,
    INACTIVE,
    UNKNOWN;

    public static GpioValue getState(GpioLevel level, boolean activeWhenHigh) {
        // Polarity mapping: with activeWhenHigh false, LOW gives ACTIVE and HIGH gives INACTIVE;
        // UNKNOWN stays UNKNOWN either way.
        switch (level) {
        case HIGH:
            return activeWhenHigh ? ACTIVE : INACTIVE;
        case LOW:
            return activeWhenHigh ? INACTIVE : ACTIVE;
        case UNKNOWN:
        default:
            return UNKNOWN;
        }
    }

    public boolean isActive() {
        return this == ACTIVE;
    }

    public boolean isInactive() {
        return this == INACTIVE;
    }

    public boolean orElse(boolean b) {
        // Returns b only for UNKNOWN; otherwise the result is whether this value is ACTIVE.
        return (this == UNKNOWN) ? b : isActive();
    }

    public GpioValue orElse(GpioValue l) {
        return (this == UNKNOWN) ?  l : this;
    }

    public static GpioValue fromBool(boolean bool) {
        return bool ? ACTIVE : INACTIVE;
    }

    public Boolean toBool() {
        switch (this) {
        case INACTIVE:
            return false;
        case ACTIVE:
            return true;
        default:
            return null;
        }
    }

    public GpioValue not() {
        switch (this) {
        case INACTIVE:
            return ACTIVE;
        case ACTIVE:
            return INACTIVE;
        default:
            return UNKNOWN;
        }
    }

    public GpioValue or(GpioValue l) {
        // ACTIVE decides an OR by itself, so UNKNOWN.or(ACTIVE) is ACTIVE while
        // UNKNOWN.or(INACTIVE) is UNKNOWN.
        if (this == ACTIVE || l == ACTIVE) {
            return ACTIVE;
        } else if (this == INACTIVE && l == INACTIVE) {
            return INACTIVE;
        } else {
            return UNKNOWN;
        }
    }

    public GpioValue and(GpioValue l) {
        // INACTIVE decides an AND by itself, so UNKNOWN.and(INACTIVE) is INACTIVE while
        // UNKNOWN.and(ACTIVE) is UNKNOWN.
        if (this == INACTIVE || l == INACTIVE) {
            return INACTIVE;
        } else if (this == ACTIVE && l == ACTIVE) {
            return ACTIVE;
        } else {
            return UNKNOWN;
        }
    }

}
