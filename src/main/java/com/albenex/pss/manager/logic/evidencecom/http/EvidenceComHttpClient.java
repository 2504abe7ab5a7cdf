package com.albenex.pss.manager.logic.evidencecom.http;

import com.albenex.pss.manager.logic.ccvault.exception.RequestTimedOutException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.BufferingResponseListener;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

/**
 * Sends requests to one ingestion API host and reports each outcome once through a handler: the
 * body of a 2xx answer, or an EvidenceComException / timeout / terminal failure.
 */
public class EvidenceComHttpClient {
    private static final Log LOG = Log.makeLog();

    /** A request with no traffic for this long fails as timed out. */
    private static final long IDLE_TIMEOUT_SECS = 60;
    /** Answers up to the size of a written block are buffered. */
    private static final int MAX_RESPONSE_LENGTH = 8 * 1024 * 1024;

    private final HttpClient client;
    private final URI baseUri;
    private final boolean ownsClient;

    /** The body of a successful answer. */
    public static class Response {
        public final String content;

        public Response(String content) {
            this.content = content;
        }

        @Override
        public String toString() {
            return content;
        }
    }

    /** Supplies a fresh request body for each attempt. */
    public interface Producer<T> {
        T produce() throws IOException;
    }

    /**
     * @param ownsClient true if the client was made for this host only (a client certificate), so
     *                   shutdown stops it; a shared client is left running.
     */
    public EvidenceComHttpClient(HttpClient client, String baseUri, boolean ownsClient) {
        this.client = client;
        this.baseUri = URI.create(baseUri.endsWith("/") ? baseUri.substring(0, baseUri.length() - 1) : baseUri);
        this.ownsClient = ownsClient;
    }

    /** Sends a JSON body (none when content is null). */
    public void clientRequest(HttpMethod method, String path, String content, HttpFields headers, ResultHandler<Response> result) {
        clientRequest(method, path, content == null ? null : () -> new StringRequestContent("application/json", content),
                null, headers, result);
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType,
                              HttpFields headers, ResultHandler<Response> result) {
        final URI uri;
        final Request.Content body;
        try {
            uri = URI.create(baseUri + path);
            body = producer == null ? null : producer.produce();
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR_500)));
            return;
        }

        Request request = client.newRequest(uri)
                .method(method)
                .idleTimeout(IDLE_TIMEOUT_SECS, TimeUnit.SECONDS);
        if (headers != null) {
            request.headers(h -> h.add(headers));
        }
        if (body != null) {
            request.body(body);
        } else if (contentType != null) {
            request.headers(h -> h.put(HttpHeader.CONTENT_TYPE, contentType));
        }

        request.send(new BufferingResponseListener(MAX_RESPONSE_LENGTH) {
            @Override
            public void onComplete(Result res) {
                if (res.isFailed()) {
                    Throwable failure = res.getFailure();
                    LOG.info("%s %s failed: %s", method, uri, failure);
                    if (failure instanceof TimeoutException || failure instanceof SocketTimeoutException) {
                        result.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", HttpStatus.REQUEST_TIMEOUT_408)));
                    } else {
                        result.handle(AsyncResult.failedResult(new TerminalException("clientError: " + failure.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR_500)));
                    }
                    return;
                }
                int status = res.getResponse().getStatus();
                String text = getContentAsString(StandardCharsets.UTF_8);
                if (HttpStatus.isSuccess(status)) {
                    result.handle(AsyncResult.succeededResult(new Response(text)));
                } else {
                    LOG.info("%s %s error: %s", method, uri, status);
                    result.handle(AsyncResult.failedResult(new EvidenceComException(EvidenceComError.fromResponse(status, text), status)));
                }
            }
        });
    }

    /** Stops the client if it belongs to this host alone. */
    public void shutdown() {
        if (ownsClient) {
            try {
                client.stop();
            } catch (Exception e) {
                LOG.error(e, "Error stopping evidence HTTP client");
            }
        }
    }
}
