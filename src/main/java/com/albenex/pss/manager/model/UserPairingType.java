package com.albenex.pss.manager.model;

/**
 * How a device pairs with an operator's accessories. Stored by ordinal.
 */
public enum UserPairingType {
    BLUETOOTH,
    BLE,
    BLE_POOL_MASTER
}
