package com.albenex.pss.manager.model;

/**
 * How far an incident has been synchronised with the central server. Stored by ordinal.
 */
public enum IncidentSyncState {
    SYNCED,
    COMMIT_UNSYNCED,
    TRANSFERRING,
    TRANSFERRED_UNSYNCED
}
