package com.albenex.pss.boundary.api;

/**
 * A call to the boundary service failed in a way the user is not shown a specific message for.
 */
public class BoundaryServiceClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public BoundaryServiceClientException(String message) {
        super(message);
    }
}
