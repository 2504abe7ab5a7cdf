/*
 * Fetches a device's configuration and a core certificate over HTTPS from a remote service rooted
 * at /api/core/ on the given host and port. Both download methods resolve a path against that base
 * and pass it to sendRequest, which issues a GET through the shared Jetty client with a timeout. A
 * non-200 reply is decoded as a JSON error body and turned into an exception. A successful reply
 * is held fully in memory and returned with its declared length.
 */
package com.albenex.pss.boundary.api;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpHeader;

public class BoundaryServiceClient {
    /**
     * Request timeout in milliseconds (30 seconds), applied to every send.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private static final Log LOG = Log.makeLog();

    private final Gson gson = MetadataGsonBuilder.createSimpleGson();
    private final URI baseUri;

    public BoundaryServiceClient(String host, int port) {
        baseUri = URI.create("https://" + host + ":" + port + "/api/core/");
    }

    public HttpUtil.InputStreamWithLength downloadDeviceConfiguration(long deviceId) throws Exception {
        final URI uri = baseUri.resolve(deviceId + "/configuration/download");
        LOG.info("Downloading device configuration from %s ...", uri);

        return sendRequest(uri);
    }

    public InputStream downloadCoreCertificate() throws Exception {
        final URI uri = baseUri.resolve("certificate/download");
        LOG.info("Downloading certificate from %s ...", uri);

        // Only the stream is returned here; the content length carried alongside it is dropped.
        return sendRequest(uri).inputStream();
    }

    private HttpUtil.InputStreamWithLength sendRequest(final URI uri) throws Exception {
        final HttpClient httpClient = HttpUtil.getHttpClient();
        // send() blocks until the whole response has arrived or the timeout expires, and the body
        // is buffered in the ContentResponse.
        ContentResponse response = httpClient.newRequest(uri).timeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS).send();

        if (response.getStatus() != 200) {
            // Any status other than 200 is treated as an error, including other 2xx codes; Gson
            // yields null for an empty body.
            BoundaryServiceError error = gson.fromJson(response.getContentAsString(), BoundaryServiceError.class);
            if (error == null) {
                LOG.info("Error recieved from Boundary Service was empty.");
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorBoundaryServiceClientUnknown");
            } else if (error.errorKey != null) {
                // errorArgs is cast to Object[] so its elements are spread as the varargs rather
                // than passed as a single argument.
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, error.errorKey, (Object[]) error.errorArgs);
            } else {
                throw new BoundaryServiceClientException(error.errorMessage);
            }
        }
        // Jetty returns -1 when the header is absent, so a reply without Content-Length is
        // rejected even though its body was already read.
        long contentLength = response.getHeaders().getLongField(HttpHeader.CONTENT_LENGTH);
        if (contentLength < 0) {
            throw new BoundaryServiceClientException("Did not receive a content length for request to " + uri.toString());
        }

        return new HttpUtil.InputStreamWithLength(new ByteArrayInputStream(response.getContent()), contentLength);
    }
}
