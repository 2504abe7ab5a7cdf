package com.albenex.pss.manager.model;

/**
 * What a basestation record stands for: this server (LOCAL) or one not known (UNKNOWN). Stored by
 * ordinal.
 */
public enum BasestationType {
    UNKNOWN,
    LOCAL
}
