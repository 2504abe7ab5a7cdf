package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceConnectedState {
    CONNECTED_IN_USE, CONNECTED_REMOTE, DOCKED, NOT_CONNECTED;
}
