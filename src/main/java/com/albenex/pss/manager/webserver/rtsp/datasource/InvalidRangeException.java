package com.albenex.pss.manager.webserver.rtsp.datasource;

/**
 * A client asked to play a range the data source cannot serve.
 */
public class InvalidRangeException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidRangeException(String message) {
        super(message);
    }
}
