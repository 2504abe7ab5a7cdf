package com.albenex.pss.manager.model.deviceprofile;

/**
 * How a mobile app proves it may control a device: by being near it, or with a client
 * certificate.
 */
public enum MobileAppAuthMode {
    PROXIMITY,
    CLIENT_CERTIFICATE
}
