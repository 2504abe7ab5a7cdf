package com.albenex.pss.boundary.api;

/**
 * The error body the boundary service answers with: a UI string key and its arguments for errors
 * the user should see, or a plain message otherwise.
 */
public class BoundaryServiceError {

    public String errorKey;
    public String[] errorArgs;
    public String errorMessage;

    public BoundaryServiceError() {
    }
}
