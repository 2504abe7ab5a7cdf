package com.albenex.pss.manager.model.deviceprofile;

/** SKELETON */
public enum MobileAppAuthMode {
    CLIENT_CERTIFICATE, PROXIMITY;
}
