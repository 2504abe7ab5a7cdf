package com.albenex.pss.manager.logic.ccvault.request;

/**
 * A request to the vault to upload the files a signed manifest describes, with the device status.
 */
public class UploadRequest {
    public DeviceStatus deviceStatus;
    public Manifest manifest;

    public UploadRequest() {
    }
}
