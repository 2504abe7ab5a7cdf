package com.albenex.pss.manager.clientserver;

/**
 * A refused login to the PSS service; the {@link ServerConnectionException.ConErr} code tells why.
 */
public class PssLoginException extends ServerConnectionException {

    private static final long serialVersionUID = 1L;

    public PssLoginException(ConErr connectionError) {
        super(connectionError);
    }

    public PssLoginException(ConErr connectionError, String message) {
        super(connectionError, message);
    }

    public PssLoginException(ConErr connectionError, String message, Throwable cause) {
        super(connectionError, message, cause);
    }
}
