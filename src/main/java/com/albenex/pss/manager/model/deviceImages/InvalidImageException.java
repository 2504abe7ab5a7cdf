package com.albenex.pss.manager.model.deviceImages;

/**
 * Thrown when a device firmware image is corrupt or does not suit the device.
 */
public class InvalidImageException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidImageException(String message) {
        super(message);
    }

    public InvalidImageException(String message, Throwable cause) {
        super(message, cause);
    }
}
