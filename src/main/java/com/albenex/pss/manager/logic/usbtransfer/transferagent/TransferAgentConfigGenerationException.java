package com.albenex.pss.manager.logic.usbtransfer.transferagent;

/**
 * Thrown when the USB transfer agent configuration cannot be generated; the reason says why.
 */
public class TransferAgentConfigGenerationException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Why the configuration could not be generated. */
    public enum TransferAgentConfigGenerationExceptionReason {
        NO_ECMS_URL,
        MALFORMED_ECMS_URL,
        NO_BASE_URI,
        MALFORMED_BASE_URI,
        NO_CSR_TEMPLATE,
        NO_REGISTRATION_CODE,
        USB_TRANSFER_DISABLED
    }

    private final TransferAgentConfigGenerationExceptionReason reason;

    public TransferAgentConfigGenerationException(TransferAgentConfigGenerationExceptionReason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public TransferAgentConfigGenerationExceptionReason getReason() {
        return reason;
    }
}
