package com.albenex.pss.user.importer.tool.web.client.model;

/**
 * Answer of the web API to a login: whether it succeeded and, if not, why.
 */
public class LoginResponse {

    private boolean success;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
