package com.albenex.pss.manager.logic.calipsa;

import org.eclipse.jetty.http.HttpFields;

/**
 * A successful response from the Calipsa service: its body (empty when it was streamed elsewhere),
 * headers and status.
 */
public class CalipsaHttpResult {

    private final String body;
    private final HttpFields headers;
    private final int statusCode;

    public CalipsaHttpResult(String body, HttpFields headers, int statusCode) {
        this.body = body;
        this.headers = headers;
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public HttpFields getHeaders() {
        return headers;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
