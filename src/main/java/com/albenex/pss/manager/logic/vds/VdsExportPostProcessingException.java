package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.export.ExportFailReason;

/**
 * Thrown when a file uploaded from a site cannot be post-processed; carries the export failure reason.
 */
public class VdsExportPostProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ExportFailReason reason;

    public VdsExportPostProcessingException(ExportFailReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public VdsExportPostProcessingException(ExportFailReason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public ExportFailReason getReason() {
        return reason;
    }
}
