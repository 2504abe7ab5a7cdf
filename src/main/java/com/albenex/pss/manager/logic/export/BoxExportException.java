package com.albenex.pss.manager.logic.export;

import java.io.IOException;

/**
 * A Box export session could not be set up or used.
 */
public class BoxExportException extends IOException {

    private static final long serialVersionUID = 1L;

    public BoxExportException(String message) {
        super(message);
    }

    public BoxExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
