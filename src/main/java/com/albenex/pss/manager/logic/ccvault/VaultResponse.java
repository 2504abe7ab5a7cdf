package com.albenex.pss.manager.logic.ccvault;

import org.eclipse.jetty.http.HttpFields;

/**
 * The answer of a vault HTTP request: its headers and its body as text.
 */
public class VaultResponse {
    public final HttpFields headers;
    public final String response;

    public VaultResponse(HttpFields headers, String response) {
        this.headers = headers;
        this.response = response;
    }
}
