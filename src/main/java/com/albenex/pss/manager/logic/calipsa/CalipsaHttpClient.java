/*
 * Sends asynchronous HTTP requests through a Jetty HttpClient and reports each outcome to a
 * ResultHandler, as either a CalipsaHttpResult or an exception. Every clientRequest overload
 * funnels into the twelve-argument version. That version resolves the target URI, builds the
 * request with createRequest, starts an inactivity checker on the scheduled executor, and sends
 * the request with the response body streamed into an OutputStream. On completion,
 * handleCompletion stops the checker, optionally closes the request content, classifies transport
 * failures, and passes the status to doResult. Errors before sending also go to the handler
 * instead of being thrown.
 */
package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.logic.calipsa.dto.CalipsaExceptionDto;
import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class CalipsaHttpClient {

    private final Log LOG = Log.makeLog();
    /**
     * Default period of the inactivity check when a caller passes no maxIdleTimeSecs.
     */
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;
    private final HttpClient client;
    private final URI baseUri;
    private final ScheduledExecutorService executor;

    /**
     * Takes its HttpClient from HttpUtil. A null base URI is allowed, and then each request needs
     * a full URI or an absolute path. A malformed base URI fails construction with a
     * RuntimeException that wraps the cause.
     */
    CalipsaHttpClient(String baseUri, ScheduledExecutorService executor) {
        this.executor = executor;
        try {
            client = HttpUtil.getHttpClient();
            if (baseUri != null) {
                this.baseUri = new URI(baseUri);
            } else {
                this.baseUri = null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public CalipsaHttpClient(HttpClient client, String baseUri, ScheduledExecutorService executor) {
        this.client = client;
        this.executor = executor;
        try {
            if (baseUri != null) {
                this.baseUri = new URI(baseUri);
            } else {
                this.baseUri = null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void clientRequest(HttpMethod method, String path, HttpFields headers,
            ResultHandler<CalipsaHttpResult> result) {
        // No body and no caller stream, so the response is buffered and returned as the result
        // body.
        clientRequest(method, null, path, null, null, null,
                headers, null, true, null, null, result);
    }

    public void clientRequest(HttpMethod method, URI uri, HttpFields headers,
            ResultHandler<CalipsaHttpResult> result) {
        clientRequest(method, uri, null, null, null, null,
                headers, null, true, null, null, result);
    }

    public void clientRequest(HttpMethod method, String path, String content, HttpFields headers,
            ResultHandler<CalipsaHttpResult> result) {
        // Passes no maxIdleTimeSecs, so the default 30-second inactivity period applies.
        clientRequest(method, path, content, headers, null, result);
    }

    public void clientRequest(HttpMethod method, String path, String content, HttpFields headers,
                              Integer maxIdleTimeSecs, ResultHandler<CalipsaHttpResult> result) {
        CCVaultHttpClient.Producer<Request.Content> producer = null;
        // The JSON body is created only when the full method calls the producer; null content
        // sends no body.
        if (content != null) {
            producer = () -> new StringRequestContent("application/json", content, StandardCharsets.UTF_8);
        }
        clientRequest(method, path, producer, headers, maxIdleTimeSecs, result);
    }

    public void clientRequest(HttpMethod method, URI uri, OutputStream outputStream, HttpFields headers,
            ResultHandler<CalipsaHttpResult> result) {
            // The body goes to the caller's stream, so the result body is empty unless that stream
            // is a ByteArrayOutputStream.
            clientRequest(method, uri, null, null, null, outputStream,
                headers, null, false, null, null, result);
    }

    public void clientRequest(HttpMethod method, String path, CCVaultHttpClient.Producer<Request.Content> producer,
            HttpFields headers, Integer maxIdleTimeSecs, ResultHandler<CalipsaHttpResult> result) {
        // shouldClose is false here, so the caller remains responsible for closing content that
        // the producer creates.
        clientRequest(method, null, path, producer, null, null,
            headers, null, false, null, maxIdleTimeSecs, result);
    }

    public void clientRequest(HttpMethod method, String path, CCVaultHttpClient.Producer<Request.Content> producer,
            HttpFields headers, ResultHandler<CalipsaHttpResult> result) {
        clientRequest(method, null, path, producer, null, null,
            headers, null, false, null, null, result);
    }

    public void clientRequest(HttpMethod method, URI fullUri, String path, CCVaultHttpClient.Producer<Request.Content> producer,
            String contentType, OutputStream outputStream,
            HttpFields headers, Map<String, Object> params,
            boolean shouldClose, RequestAborter aborter,
            Integer maxIdleTimeSecs,
            ResultHandler<CalipsaHttpResult> result) {

        // Buffering when no stream is given is what lets doResult turn the body into a string.
        if (outputStream == null) {
            outputStream = new ByteArrayOutputStream();
        }

        // fullUri takes precedence over baseUri, and a path is resolved against it by standard URI
        // resolution. A base path ending /api/ with path v1/x gives /api/v1/x, while a base path
        // ending /api gives /v1/x.
        URI uri = fullUri != null ? fullUri : baseUri;
        try {
            if (uri != null) {
                if (StringUtil.isNotEmpty(path)) {
                    uri = uri.resolve(path);
                }
            } else {
                // With neither fullUri nor baseUri, the path itself must be a complete URI.
                uri = new URI(path);
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            // Nothing is sent or scheduled for a bad URI.
            result.handle(AsyncResult.failedResult(e));
            return;
        }

        final URI finalUri = uri;
        Request.Content provider;
        try {
            provider = producer == null ? null : producer.produce();
        } catch (Throwable e) {
            LOG.error(e, "Failed to instantiate content provider.");
            // A content failure is reported as a TerminalException with code 500, before any
            // request exists.
            result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), 500)));
            return;
        }

        Request request = createRequest(method, path, contentType, headers, params, uri, provider);

        final OutputStream stream = outputStream;

        // [0] request content sent, [1] response content received since the last check
        final AtomicBoolean [] progress = new AtomicBoolean [] { new AtomicBoolean(false), new AtomicBoolean(false) };
        // The same value sets both the first delay and the period of the check.
        final int progressCheckIntervalSecs = maxIdleTimeSecs != null ? maxIdleTimeSecs : REQUEST_PROGRESS_CHECK_INTERVAL_SECS;
        // Each run takes and resets both flags, and aborts with a TimeoutException if neither was
        // set since the last run. With 30 seconds, if the last byte moves at 31s, the run at 60s
        // still sees that activity and the run at 90s aborts, so a stall ends one to two periods
        // after the last activity. handleCompletion then reports a CalipsaTimedOutException.
        final ScheduledFuture<?> checker = executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(() -> {
            boolean sent = progress[0].getAndSet(false);
            boolean received = progress[1].getAndSet(false);
            if (!sent && !received) {
                request.abort(new TimeoutException(finalUri + " has been stuck for " + progressCheckIntervalSecs + " seconds"));
            }
        }, "calipsa-http-content-inactivity-checker", true ), progressCheckIntervalSecs, progressCheckIntervalSecs, TimeUnit.SECONDS);

        final StopWatch sw = StopWatch.createStarted();
            // Each response chunk marks progress and is written straight to the stream, so a
            // caller-supplied stream avoids holding the whole download in memory.
            request.onResponseContent((response, data) -> {
                progress[1].set(true);
                WritableByteChannel channel = Channels.newChannel(stream);
                try {
                    channel.write(data);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).onRequestContent((req, data) -> {
                progress[0].set(true);
            }).send(res -> handleCompletion(method, headers, shouldClose,
                        aborter, res, checker, provider, finalUri, sw, stream, result));
    }

    void handleCompletion(HttpMethod method, HttpFields headers, boolean shouldClose,
            RequestAborter aborter, Result completionResult, ScheduledFuture<?> checker, Request.Content provider,
            URI finalUri, StopWatch sw, OutputStream stream, ResultHandler<CalipsaHttpResult> result) {

        // Cancelled first, so the checker cannot abort a finished request and stops running for
        // it.
        checker.cancel(true);

        if (aborter != null) aborter.clear();

        // Content is closed only on request and only if Closeable; close errors are logged and do
        // not change the outcome.
        if (shouldClose) {
            if (provider != null && provider instanceof Closeable) {
                try {
                    ((Closeable) provider).close();
                } catch (Throwable e) {
                    LOG.error(e, "Problem closing content provider.");
                }
            }
        }

        // Only the response-side failure picks the exception type: a refused connection becomes
        // CalipsaConnectException and anything else CalipsaException, each keeping the original as
        // cause.
        if (completionResult.isFailed()) {
            // EOF, socket timeouts and stalled transfers are all reported as timeouts so callers
            // can treat them as retryable.
            if (completionResult.getResponseFailure() instanceof EOFException ||
                    completionResult.getResponseFailure() instanceof SocketTimeoutException ||
                    completionResult.getResponseFailure() instanceof TimeoutException) {
                result.handle(AsyncResult.failedResult(new CalipsaTimedOutException(completionResult.getResponseFailure().getMessage(), completionResult.getResponseFailure())));
            } else if (completionResult.getResponseFailure() instanceof ConnectException) {
                result.handle(AsyncResult.failedResult(new CalipsaConnectException(completionResult.getResponseFailure().getMessage(), completionResult.getResponseFailure())));
            } else {
                result.handle(AsyncResult.failedResult(new CalipsaException(completionResult.getResponseFailure().getMessage(), completionResult.getResponseFailure())));
            }
            return;
        }

        final int statusCode = completionResult.getResponse().getStatus();

        // Statuses 200 to 399 are not logged; others are logged with method, URI, elapsed time,
        // status and any buffered body.
        if (statusCode < 200 || statusCode >= 400) {
            LOG.info("Request failed : %s : %s : %s : %s : %s", method, finalUri, sw.toString(), statusCode,
                    stream instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : "", headers);
        }

        doResult(completionResult, stream, statusCode, result);
    }

    void doResult(Result completionResult, OutputStream stream, int statusCode, ResultHandler<CalipsaHttpResult> result) {
        // Only 200, 201, 202, 204 and 206 succeed; a 203 or a 302 falls to the default case and
        // fails with its status code and reason phrase.
        switch (statusCode) {
            // success
            case 200: case 201: case 202: case 204: case 206:
                result.handle(AsyncResult.succeededResult(new CalipsaHttpResult(stream instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : "",
                                        completionResult.getResponse().getHeaders(), statusCode)));
                break;

            // errors
            case 400:
                // The body is parsed by CalipsaUtil.exceptionDtoFromJson, and it is an empty
                // string when the caller supplied a non-buffering stream.
                result.handle(AsyncResult.failedResult(new CalipsaException(CalipsaUtil.exceptionDtoFromJson(
                                stream instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : "")))
                );
                break;

            case 404:
                result.handle(AsyncResult.failedResult(new CalipsaNotFoundException("Not found")));
                break;

            case 503:
                // A 503 is treated as a timeout, like transport timeouts, while still carrying the
                // parsed error body.
                result.handle(AsyncResult.failedResult(new CalipsaTimedOutException(CalipsaUtil.exceptionDtoFromJson(
                        stream instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : "")))
                );
                break;

            case 401: case 403:
                result.handle(AsyncResult.failedResult(new CalipsaAuthException(statusCode)));
                break;

            case 429: case 504: case 408:
                // Rate limiting and gateway or request timeouts share one timeout exception, with
                // no cause.
                result.handle(AsyncResult.failedResult(new CalipsaTimedOutException("Request timed out", null)));
                break;

            default:
                result.handle(AsyncResult.failedResult(new CalipsaException(new CalipsaExceptionDto(String.valueOf(statusCode), completionResult.getResponse().getReason(), null))));
                break;
        }
    }

    Request createRequest(HttpMethod method, String path, String contentType,
            HttpFields headers, Map<String, Object> params, URI uri, Request.Content provider) {
        // Both Jetty timeouts are zero, leaving stalled transfers to the inactivity checker in
        // clientRequest.
        Request request = client.newRequest(uri)
                .timeout(0, TimeUnit.SECONDS).idleTimeout(0, TimeUnit.SECONDS)
                .method(method);

        if (headers != null) {
            // Caller headers are added before Content-Type; path is used only for the trace log
            // line.
            request.headers(h -> h.add(headers));
        }
        if (contentType != null) {
            request.headers(h -> h.add(HttpHeader.CONTENT_TYPE, contentType));
        }
        if (provider != null) {
            request.body(provider);
            if (LOG.doTrace()) {
                LOG.trace(method.asString() + " : " + path + " : " + provider);
            }
        }
        if (params != null) {
            // Each value is sent as a query parameter from its String.valueOf text, so a null
            // value is sent as "null".
            params.forEach((key, value) -> {
                request.param(key, String.valueOf(value));
            });
        }
        return request;
    }

    /**
     * Null when no base URI was given.
     */
    URI getBaseUri() {
        return baseUri;
    }

}
