/*
 * Checked exception for watermarks that cannot be rendered, carrying a message and optionally the
 * underlying cause.
 */
package com.albenex.pss.mediaserver.watermark;

/**
 * A watermark could not be rendered.
 */
public class WatermarkException extends Exception {

    private static final long serialVersionUID = 1L;

    public WatermarkException(String message) {
        super(message);
    }

    public WatermarkException(String message, Throwable cause) {
        super(message, cause);
    }
}
