package com.albenex.pss.manager.model;

/** SKELETON */
public class TemporaryAccessUrl {
    public enum AccessUrlType {
        CREATE_USER, CUSTOM, DOWNLOAD, INCIDENT, LIVE_VIEW, LOCATION_LIVE_VIEW, LOGIN_BY_EMAIL, PASSWORD_RESET;
    }
}
