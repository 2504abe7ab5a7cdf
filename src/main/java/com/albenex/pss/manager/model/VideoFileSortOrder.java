package com.albenex.pss.manager.model;

/**
 * The order video lists are shown in. Stored by ordinal.
 */
public enum VideoFileSortOrder {
    STARTTIME_DESC,
    STARTTIME_ASC,
    DOWNLOADTIME_DESC,
    RANDOM
}
