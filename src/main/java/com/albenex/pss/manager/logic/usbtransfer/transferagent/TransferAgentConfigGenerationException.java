package com.albenex.pss.manager.logic.usbtransfer.transferagent;

/**
 * Thrown when the USB transfer agent configuration cannot be generated; the reason says why.
 */
public class TransferAgentConfigGenerationException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Why the configuration could not be generated. */
    public enum TransferAgentConfigGenerationExceptionReason {
        USB_TRANSFER_DISABLED
    }

    public TransferAgentConfigGenerationException(TransferAgentConfigGenerationExceptionReason reason) {
        super(reason.name());
    }
}
