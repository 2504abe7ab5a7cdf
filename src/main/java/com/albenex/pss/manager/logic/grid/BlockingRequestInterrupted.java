package com.albenex.pss.manager.logic.grid;

/**
 * Thrown when a blocking grid request is interrupted or times out before a response arrives.
 */
public class BlockingRequestInterrupted extends Exception {

    private static final long serialVersionUID = 1L;

    public BlockingRequestInterrupted(String message) {
        super(message);
    }

    public BlockingRequestInterrupted(String message, Throwable cause) {
        super(message, cause);
    }
}
