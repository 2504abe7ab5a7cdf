package com.albenex.pss.manager.model;

/** SKELETON */
public enum IncidentSyncState {
    COMMIT_UNSYNCED, SYNCED, TRANSFERRED_UNSYNCED, TRANSFERRING;
}
