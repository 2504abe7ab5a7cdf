package com.albenex.pss.manager.model;

/**
 * The unit a GPS speed is given in.
 */
public enum GpsSpeedUnit {
    MPS,
    KPH,
    MPH,
    KNOTS
}
