package com.albenex.pss.user.importer.tool.web.client.model;

import java.util.Arrays;

/**
 * An error the web API returns: an optional error code, the UI string key of the message and its
 * arguments.
 */
public class ErrorAdto {

    public String errorCode;
    public String errorKey;
    public String[] errorArgs;

    @Override
    public String toString() {
        return (errorCode == null ? "" : errorCode + ": ") + errorKey
                + (errorArgs == null || errorArgs.length == 0 ? "" : " " + Arrays.toString(errorArgs));
    }
}
