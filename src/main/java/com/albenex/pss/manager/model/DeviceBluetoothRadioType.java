package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceBluetoothRadioType {
    APX, MOTOTRBO, NONE, TETRA;
}
