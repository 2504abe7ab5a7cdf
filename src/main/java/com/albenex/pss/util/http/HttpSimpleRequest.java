package com.albenex.pss.util.http;

import java.io.InputStream;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpMethod;

/**
 * An HTTP request on a plain Jetty client, with an optional body stream (sent through the rate
 * limiter).
 */
public class HttpSimpleRequest extends HttpRequest {

    private final InputStream requestData;

    public HttpSimpleRequest(HttpClient client, String uri, HttpMethod m, InputStream requestData) {
        super(new SimpleVdsHttpClient(client), uri, m);
        this.requestData = requestData;
    }

    @Override
    protected InputStream getRequestData() {
        return requestData;
    }

    @Override
    public void setTransportVersion(int requestedVersion) {
        request.headers(h -> h.add("X-PSS-Transport-Version", "" + requestedVersion));
    }
}
