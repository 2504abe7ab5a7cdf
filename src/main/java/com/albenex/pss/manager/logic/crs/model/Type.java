package com.albenex.pss.manager.logic.crs.model;

/**
 * The kind of a recorded call.
 */
public enum Type {
    PHONE,
    RADIO
}
