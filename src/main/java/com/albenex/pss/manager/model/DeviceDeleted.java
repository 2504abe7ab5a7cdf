package com.albenex.pss.manager.model;

/**
 * Whether a device (or dock controller) is shown: VISIBLE, FORGOTTEN by a user, known only
 * ELSEWHERE (at another site), or both. Stored by ordinal; the column was a boolean, so VISIBLE
 * must stay 0 and FORGOTTEN 1.
 */
public enum DeviceDeleted {
    VISIBLE,
    FORGOTTEN,
    ELSEWHERE,
    FORGOTTEN_ELSEWHERE;

    /** True if a user forgot the device, whether or not it is also elsewhere. */
    public boolean isForgotten() {
        return this == FORGOTTEN || this == FORGOTTEN_ELSEWHERE;
    }

    /** True if the device is known at another site, whether or not it is also forgotten here. */
    public boolean isElsewhere() {
        return this == ELSEWHERE || this == FORGOTTEN_ELSEWHERE;
    }
}
