package com.albenex.pss.manager.model.vds;

/** SKELETON */
public enum VdsStatus {
    SERVER_DISABLED, SERVER_ERROR, SERVER_READY, SERVER_STARTING, SERVER_STOPPING, SITE_CONNECTED;
}
