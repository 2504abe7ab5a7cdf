package com.albenex.pss.manager.model;

/**
 * The kind of two-way radio a device pairs with over Bluetooth, if any.
 */
public enum DeviceBluetoothRadioType {
    NONE,
    APX,
    MOTOTRBO,
    TETRA
}
