package com.albenex.pss.qbox;

/**
 * Thrown when the bytes of a qbox do not hold a well-formed box: wrong type tag, a size that does
 * not fit the data, or a payload too short for what the header says it carries.
 */
public class MalformedQBoxException extends Exception {
    private static final long serialVersionUID = 1L;

    public MalformedQBoxException(String message) {
        super(message);
    }

    public MalformedQBoxException(String message, Throwable cause) {
        super(message, cause);
    }
}
