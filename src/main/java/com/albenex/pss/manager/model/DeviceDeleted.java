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
    FORGOTTEN_ELSEWHERE
}
