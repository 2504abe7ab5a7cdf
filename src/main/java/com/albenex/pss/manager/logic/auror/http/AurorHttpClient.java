/*
 * Sends asynchronous HTTP requests to the Auror service through Jetty and reports each outcome to
 * a ResultHandler. Every public overload funnels into the package-private one. That method
 * resolves the path against the base URI, builds the body from a Producer, buffers the response
 * bytes and maps the status to a success value or an exception. Jetty's own timeouts are switched
 * off; instead, a task on the shared executor aborts a request whose upload and download both
 * stall for a whole check interval. A response failure caused by EOF is retried once with a
 * freshly produced body.
 */
package com.albenex.pss.manager.logic.auror.http;

import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.exception.RequestTimedOutException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class AurorHttpClient {
    private static final Log LOG = Log.makeLog();
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;

    private final HttpClient client;
    private final URI baseUri;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final ScheduledExecutorService executor;

    public AurorHttpClient(String baseUri, ScheduledExecutorService executor) throws IOException {
        this(HttpUtil.getHttpClient(), baseUri, executor);
    }

    public AurorHttpClient(HttpClient client, String baseUri, ScheduledExecutorService executor) throws IOException {
        this.client = client;
        this.executor = executor;
        try {
            // With no base URI, every path must itself be a complete URI.
            if (baseUri != null) {
                this.baseUri = new URI(baseUri);
            } else {
                this.baseUri = null;
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void clientRequest(HttpMethod method, String path, String content, ResultHandler<AurorResponse> result) {
        clientRequest(method, path, content, null, result);
    }

    public void clientRequest(HttpMethod method, String path, String content, HttpFields headers, ResultHandler<AurorResponse> result) {
        Producer<Request.Content> producer = null;
        if (content != null) {
            // Wrapping the string in a producer lets each attempt, including an EOF retry, create
            // new content.
            producer = () -> new StringRequestContent("application/json", content);
        }
        clientRequest(method, path, producer, null, headers, result);
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, 
            ResultHandler<AurorResponse> result) {
        clientRequest(method, path, producer, null, null, result);
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, 
            String contentType, ResultHandler<AurorResponse> result) {
        clientRequest(method, path, producer, contentType, null, result);
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, 
            String contentType, HttpFields headers, ResultHandler<AurorResponse> result) {
        // Starts a first attempt, and the content provider is closed after the response.
        clientRequest(method, path, producer, contentType, headers, 0, true, null, result);
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, 
            String contentType, HttpFields headers, boolean shouldClose,
            RequestAborter aborter, ResultHandler<AurorResponse> result) {
        clientRequest(method, path, producer, contentType, headers, 0, shouldClose, aborter, result);
    }

    void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, 
            String contentType, HttpFields headers, int retryCount, boolean shouldClose,
            RequestAborter aborter, ResultHandler<AurorResponse> result) {
        // A new buffer per attempt keeps a retry from appending to bytes left over from the failed
        // one.
        var stream = new ByteArrayOutputStream();

        URI uri = baseUri;
        try {
            if (uri != null) {
                if (StringUtil.isNotEmpty(path)) {
                    // Standard URI resolution applies: base ".../api/" with "sites" gives
                    // ".../api/sites", while a leading slash, as in "/oauth/token", replaces the
                    // base path.
                    uri = uri.resolve(path);
                }
            } else {
                uri = new URI(path);
            }
        } catch (NullPointerException | URISyntaxException | IllegalArgumentException e) {
            result.handle(AsyncResult.failedResult(e));
            return;
        }

        URI finalUri = uri;
        Request.Content provider;
        try {
            provider = producer == null ? null : producer.produce();
        } catch (Throwable e) {
            LOG.error(e, "Failed to instantiate content provider.");
            // A producer that cannot build the body is reported as a terminal error with status
            // 500, and nothing is sent.
            result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR_500)));
            return;
        }
        
        // Zero disables Jetty's total and idle timeouts; stalls are caught by the inactivity
        // checker below.
        Request request = client.newRequest(uri)
                .timeout(0, TimeUnit.SECONDS)
                .idleTimeout(0, TimeUnit.SECONDS)
                .method(method);

        if (headers != null) {
            request.headers(h -> h.add(headers));
        }

        if (provider != null) {
            request.body(provider);
            if (LOG.doTrace()) {
                LOG.trace(method.asString() + " : " + path + " : " + provider);
            }
        } else if (contentType != null) {
            request.headers(h -> h.add(HttpHeader.CONTENT_TYPE, contentType));
        }

        if (aborter != null) {
            // Exposes the live request so another thread can abort it; it is cleared when the
            // response completes.
            aborter.request = request;
        }

        // Aborts the request if neither request nor response content moved during a check interval
        boolean[] progress = new boolean[] { false, false };
        // The first check runs after 30 seconds and each check resets both flags, so only a full
        // interval with no chunk in either direction aborts. For example, an upload that ends at
        // 10s with no reply passes the 30s check and is aborted at 60s with a TimeoutException.
        var checker = executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(() -> {
            if (!progress[0] && !progress[1]) {
                request.abort(new TimeoutException(finalUri + " has been stuck for 30 seconds"));
            }
            progress[0] = false;
            progress[1] = false;
        }, "http-content-inactivity-checker", true), REQUEST_PROGRESS_CHECK_INTERVAL_SECS, REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);
        StopWatch sw = StopWatch.createStarted();
        request
        .onResponseContent((response, data) -> {
            progress[1] = true;
            // Every response chunk is appended to the per-attempt buffer that becomes the body
            // string.
            var channel = Channels.newChannel(stream);
            try {
                channel.write(data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        })
        .onRequestContent((req, data) -> {
            progress[0] = true;
        })
        .send(res -> {
            // Stops the inactivity checker on both success and failure, so it cannot abort a
            // finished request.
            checker.cancel(true);
            if (aborter != null) {
                aborter.clear();
            }
            // The provider is closed per attempt; a retry calls the producer again for a new one.
            if (shouldClose && provider instanceof Closeable) {
                try {
                    ((Closeable) provider).close();
                } catch (IOException e) {
                    LOG.error(e, "Problem closing content provider.");
                }
            }

            if (res.isFailed()) {
                // Only the first attempt is retried, so a second EOF ends as a TerminalException.
                if (res.getResponseFailure() instanceof EOFException && retryCount == 0) {
                    LOG.trace("Request failed with EOF. (Server timed out?) Trying again...");
                    clientRequest(method, path, producer, contentType, headers, retryCount + 1, shouldClose, aborter, result);
                    return;
                } else {
                    LOG.info("%s %s failed after %s: %s", method, finalUri, sw.toString(), res.getResponseFailure());
                }
                // An abort by the inactivity checker arrives here as a TimeoutException and
                // becomes a 408 RequestTimedOutException.
                if (res.getResponseFailure() instanceof TimeoutException || res.getResponseFailure() instanceof SocketTimeoutException) {
                    result.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", HttpStatus.REQUEST_TIMEOUT_408)));
                } else {
                    result.handle(AsyncResult.failedResult(new TerminalException("clientError", res.getResponseFailure())));
                }
                return;
            }

            int statusCode = res.getResponse().getStatus();
            // Logs only; the switch below decides the outcome.
            if (statusCode < 200 || statusCode >= 400) {
                LOG.info("%s %s error after %s: %s", method, finalUri, sw.toString(), statusCode);
            }

            switch (statusCode) {
            case HttpStatus.OK_200:
            case HttpStatus.CREATED_201:
                // Only 200 and 201 carry a body back. 204 succeeds with null, so callers must
                // accept a null response. Any other status, including other 2xx and 3xx codes,
                // goes to parseError.
                result.handle(AsyncResult.succeededResult(new AurorResponse(stream.toString(StandardCharsets.UTF_8), res.getResponse().getHeaders().asImmutable())));
                break;
            case HttpStatus.NO_CONTENT_204:
                result.handle(AsyncResult.succeededResult(null));
                break;
            case HttpStatus.REQUEST_TIMEOUT_408:
                result.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", HttpStatus.REQUEST_TIMEOUT_408)));
                break;
            default:
                result.handle(AsyncResult.failedResult(parseError(stream.toString(StandardCharsets.UTF_8), statusCode)));
            }
        });
    }

    public interface Producer<T> {
        T produce() throws IOException;
    }

    /**
     * If the body cannot be parsed into an AurorError, the raw body is kept in a message prefixed
     * "Unspecified error : ", so a failure is always returned, never thrown.
     */
    AurorException parseError(String response, int statusCode) {
        try {
            var error = new AurorError(response);
            return new AurorException(error, statusCode);
        } catch (Exception e) {
            return new AurorException(new AurorError("Unspecified error : " + response), statusCode);
        }
    }
}
