package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;

/**
 * The outcome of uploading a device image file: the image that was read (on success), the HTTP
 * status to answer with, and the error message otherwise. Chunked uploads report it through the
 * device image subscription.
 */
public class DeviceImageAttachmentUploadResult {

    private final DeviceImageAdto successDeviceImageAdto;
    private final int statusCode;
    private final String errorMessage;

    public DeviceImageAttachmentUploadResult(DeviceImageAdto successDeviceImageAdto, int statusCode, String errorMessage) {
        this.successDeviceImageAdto = successDeviceImageAdto;
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    /** The uploaded image; null when the upload failed. */
    public DeviceImageAdto getSuccessDeviceImageAdto() {
        return successDeviceImageAdto;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
