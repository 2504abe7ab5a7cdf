package com.albenex.pss.manager.logic.auror.http;

import org.eclipse.jetty.http.HttpFields;

/**
 * The body and headers of a successful (200 or 201) Auror API response.
 */
public class AurorResponse {

    public final String content;

    public final HttpFields headers;

    public AurorResponse(String content, HttpFields headers) {
        this.content = content;
        this.headers = headers;
    }

    @Override
    public String toString() {
        return "AurorResponse [content=" + content + "]";
    }
}
