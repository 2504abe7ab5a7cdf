package com.albenex.pss.util.vtt;

/**
 * Thrown when WebVTT input can't be read. Some messages say exactly what is wrong with the file
 * and may be shown to the user who sent it.
 */
public class WebVttParseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final boolean sendMessageToClient;

    public WebVttParseException(String message, boolean sendMessageToClient) {
        super(message);
        this.sendMessageToClient = sendMessageToClient;
    }

    public WebVttParseException(String message, Throwable cause, boolean sendMessageToClient) {
        super(message, cause);
        this.sendMessageToClient = sendMessageToClient;
    }

    /** True if the message may be shown to the client that sent the input. */
    public boolean isSendMessageToClient() {
        return sendMessageToClient;
    }
}
