package com.albenex.pss.manager.model;

/** SKELETON */
public class GeoFixEntry {
    public enum GeoLocationSource {
        EMBEDDED, IMPORT, MOBILE, USER;
    }
}
