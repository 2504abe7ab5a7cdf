package com.albenex.pss.manager.webserver.rtsp;

/**
 * Why an RTSP request to a stream source failed: the RTSP status the source answered with, or 0
 * when no answer came (the connection failed or closed), and a message.
 */
public class AvStreamError {
    public final int statusCode;
    public final String message;

    public AvStreamError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return statusCode == 0 ? message : statusCode + " " + message;
    }
}
