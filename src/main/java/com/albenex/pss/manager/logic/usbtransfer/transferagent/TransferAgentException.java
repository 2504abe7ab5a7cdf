package com.albenex.pss.manager.logic.usbtransfer.transferagent;

/**
 * A failure while preparing the USB transfer agent, such as obtaining its certificate.
 */
public class TransferAgentException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransferAgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
