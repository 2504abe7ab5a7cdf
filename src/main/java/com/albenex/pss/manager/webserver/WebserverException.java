package com.albenex.pss.manager.webserver;

/**
 * The web server could not be set up or started.
 */
public class WebserverException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebserverException(String message) {
        super(message);
    }

    public WebserverException(String message, Throwable cause) {
        super(message, cause);
    }
}
