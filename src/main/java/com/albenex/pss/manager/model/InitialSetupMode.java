package com.albenex.pss.manager.model;

/**
 * Why the server still needs its initial setup: no administrator user exists yet, or this node is
 * not the primary server and must be set up from there.
 */
public enum InitialSetupMode {
    ADMIN_USER,
    NOT_PRIMARY_SERVER
}
