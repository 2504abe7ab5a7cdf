package com.albenex.pss.manager.logic.ccvault.manifest;

/**
 * The hex-encoded SHA-256 hash of a file in an upload manifest.
 */
public class Hash {
    public String value;

    public Hash() {
    }

    public Hash(String value) {
        this.value = value;
    }
}
