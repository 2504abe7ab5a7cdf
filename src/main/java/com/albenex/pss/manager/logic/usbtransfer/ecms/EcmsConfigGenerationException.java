package com.albenex.pss.manager.logic.usbtransfer.ecms;

/**
 * Thrown when the configuration for the evidence management client cannot be generated; the
 * reason says which part failed.
 */
public class EcmsConfigGenerationException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The part of the configuration that could not be generated. */
    public enum EcmsConfigGenerationExceptionReason {
        ROOT_CERTIFICATE_FAILURE,
        CLIENT_CERTIFICATE_FAILURE
    }

    public EcmsConfigGenerationException(EcmsConfigGenerationExceptionReason reason) {
        super(reason.name());
    }

    public EcmsConfigGenerationException(EcmsConfigGenerationExceptionReason reason, Throwable cause) {
        super(reason.name(), cause);
    }
}
