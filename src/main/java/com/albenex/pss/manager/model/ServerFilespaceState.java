package com.albenex.pss.manager.model;

/**
 * Whether the server's file spaces can take new footage (GOOD) or are full, so that downloads are
 * held back (FROZEN).
 */
public enum ServerFilespaceState {
    GOOD,
    FROZEN
}
