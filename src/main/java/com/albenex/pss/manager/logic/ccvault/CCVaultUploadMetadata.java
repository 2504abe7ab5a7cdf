package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.request.UploadRequest;

/**
 * What the vault is told when an upload is requested: for version 1 the request with the signed
 * manifest of the files and the device status, sent as the JSON body of the upload request.
 */
public class CCVaultUploadMetadata {
    public UploadRequest request;

    public CCVaultUploadMetadata() {
    }
}
