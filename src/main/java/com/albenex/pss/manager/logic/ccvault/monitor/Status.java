package com.albenex.pss.manager.logic.ccvault.monitor;

/**
 * Per-service state; determineCurrentStatus ranks BUSY over ERROR over SYNCED.
 */
public enum Status {
    BUSY, SYNCED, ERROR
}
