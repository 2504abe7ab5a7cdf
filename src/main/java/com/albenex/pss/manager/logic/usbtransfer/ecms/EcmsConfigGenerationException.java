package com.albenex.pss.manager.logic.usbtransfer.ecms;

/**
 * Thrown when the configuration for the evidence management client cannot be generated; the
 * reason says which part failed.
 */
public class EcmsConfigGenerationException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The part of the configuration that could not be generated. */
    public enum EcmsConfigGenerationExceptionReason {
        NO_EMAPI_URL,
        USB_TRANSFER_DISABLED,
        ROOT_CERTIFICATE_FAILURE,
        CLIENT_CERTIFICATE_FAILURE
    }

    private final EcmsConfigGenerationExceptionReason reason;

    public EcmsConfigGenerationException(EcmsConfigGenerationExceptionReason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public EcmsConfigGenerationException(EcmsConfigGenerationExceptionReason reason, Throwable cause) {
        super(reason.name(), cause);
        this.reason = reason;
    }

    public EcmsConfigGenerationExceptionReason getReason() {
        return reason;
    }
}
