package com.albenex.pss.manager.model.deviceprofile;

/** SKELETON */
public enum CompanionAppConnectionMethod {
    BLUETOOTH, WIFI, WIFI_ACCESS_POINT, WIFI_DIRECT;
}
