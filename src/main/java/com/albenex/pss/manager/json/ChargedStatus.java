package com.albenex.pss.manager.json;

/**
 * How a charged battery was charged; reduced_high_temp means charging stopped short because the battery was hot.
 */
public enum ChargedStatus {
    reduced_high_temp
}
