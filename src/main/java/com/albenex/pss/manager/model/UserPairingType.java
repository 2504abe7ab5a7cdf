package com.albenex.pss.manager.model;

/** SKELETON */
public enum UserPairingType {
    BLE, BLE_POOL_MASTER, BLUETOOTH;
}
