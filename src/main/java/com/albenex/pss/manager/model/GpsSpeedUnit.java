package com.albenex.pss.manager.model;

/** SKELETON */
public enum GpsSpeedUnit {
    KNOTS, KPH, MPH, MPS;
}
