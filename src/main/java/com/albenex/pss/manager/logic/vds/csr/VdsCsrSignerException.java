package com.albenex.pss.manager.logic.vds.csr;

/**
 * Thrown when the central manager cannot sign a CSR.
 */
public class VdsCsrSignerException extends Exception {

    private static final long serialVersionUID = 1L;

    public VdsCsrSignerException(String message) {
        super(message);
    }

    public VdsCsrSignerException(String message, Throwable cause) {
        super(message, cause);
    }
}
