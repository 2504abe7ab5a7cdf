/*
 * Plain holder pairing a device and an incident with a manifest version, which the constructor
 * sets to 5.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

public class UploadManifest {
    public int version;
    public Device device;
    public Incident incident;
    
    public UploadManifest() {
        version = 5;
    }
}
