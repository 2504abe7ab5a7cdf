package com.albenex.pss.manager.logic.ccvault.exception;

/**
 * Ends an upload to the cloud vault that was abandoned before it finished.
 */
public class UploadAbandonedException extends Exception {
    private static final long serialVersionUID = 1L;

    public UploadAbandonedException() {
        super("Upload abandoned");
    }
}
