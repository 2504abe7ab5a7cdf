package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.manager.logic.ccvault.exception.RequestTimedOutException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Asynchronous HTTP client for one cloud vault host. Paths are resolved against the host, so an
 * absolute URL (such as a chunk upload URL) is used as it is. Redirects are not followed: the
 * identity service answers a token request with a redirect whose Location carries the token.
 * A request whose transfer makes no progress for a whole check interval is aborted.
 *
 * Results: 2xx and 3xx give a VaultResponse with the headers and body; 408, 429, 503, 504, an
 * early end of stream and a socket timeout fail with RequestTimedOutException (worth retrying);
 * any other status fails with HttpException carrying the status and body; content that cannot be
 * produced fails with TerminalException.
 */
public class CCVaultHttpClient {
    private static final Log LOG = Log.makeLog();
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;

    /** Makes the request content, afresh for every attempt. */
    public interface Producer<T> {
        T produce() throws Exception;
    }

    private final HttpClient client;
    private final URI baseUri;
    private final ScheduledExecutorService executor;

    public CCVaultHttpClient(HttpClient client, String host, ScheduledExecutorService executor) {
        this.client = client;
        this.executor = executor;
        try {
            this.baseUri = StringUtil.isEmpty(host) ? null : new URI(host);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad vault host: " + host, e);
        }
    }

    /** Sends a JSON body (none when null), with the token as bearer authorization when given. */
    public void clientRequest(HttpMethod method, String path, String json, OAuthAccessToken token, ResultHandler<VaultResponse> result) {
        Producer<Request.Content> producer = json == null ? null
                : () -> new StringRequestContent("application/json", json, StandardCharsets.UTF_8);
        clientRequest(method, path, producer, null, null, token, false, null, result);
    }

    /** Sends a JSON body (none when null) with extra headers, and the token as bearer authorization when given. */
    public void clientRequest(HttpMethod method, String path, String json, HttpFields headers, OAuthAccessToken token,
            ResultHandler<VaultResponse> result) {
        Producer<Request.Content> producer = json == null ? null
                : () -> new StringRequestContent("application/json", json, StandardCharsets.UTF_8);
        clientRequest(method, path, producer, null, headers, token, false, null, result);
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, OAuthAccessToken token,
            ResultHandler<VaultResponse> result) {
        clientRequest(method, path, producer, null, null, token, false, null, result);
    }

    /**
     * @param shouldClose close the content after the exchange when it is closeable (a stream)
     * @param aborter     given the request while it is in flight, so it can be cancelled; may be null
     */
    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType,
            HttpFields headers, OAuthAccessToken token, boolean shouldClose, RequestAborter aborter,
            ResultHandler<VaultResponse> result) {
        final URI uri;
        try {
            uri = baseUri == null ? new URI(path) : (StringUtil.isEmpty(path) ? baseUri : baseUri.resolve(path));
        } catch (Exception e) {
            result.handle(AsyncResult.failedResult(e));
            return;
        }

        final Request.Content content;
        try {
            content = producer == null ? null : producer.produce();
        } catch (Throwable e) {
            LOG.error(e, "Failed to produce request content for %s", uri);
            result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), 500)));
            return;
        }

        Request request = client.newRequest(uri)
                .method(method)
                .followRedirects(false)
                .timeout(0, TimeUnit.SECONDS)
                .idleTimeout(0, TimeUnit.SECONDS);
        request.headers(h -> {
            if (headers != null) {
                h.add(headers);
            }
            if (contentType != null) {
                h.put(HttpHeader.CONTENT_TYPE, contentType);
            }
            if (token != null) {
                h.put(HttpHeader.AUTHORIZATION, "Bearer " + token.getToken());
            }
        });
        if (content != null) {
            request.body(content);
        }
        if (aborter != null) {
            aborter.request = request;
        }

        // [0] request content sent, [1] response content received, since the last check.
        final boolean[] progress = { false, false };
        final ScheduledFuture<?> checker = executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(() -> {
            if (!progress[0] && !progress[1]) {
                request.abort(new TimeoutException(uri + " made no progress for " + REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));
            }
            progress[0] = false;
            progress[1] = false;
        }, "ccvault-http-inactivity-checker", true), REQUEST_PROGRESS_CHECK_INTERVAL_SECS, REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);

        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        request.onRequestContent((req, data) -> progress[0] = true)
                .onResponseContent((response, data) -> {
                    progress[1] = true;
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    body.writeBytes(bytes);
                })
                .send(res -> completed(method, uri, res, body, checker, content, shouldClose, aborter, result));
    }

    private void completed(HttpMethod method, URI uri, Result res, ByteArrayOutputStream body, ScheduledFuture<?> checker,
            Request.Content content, boolean shouldClose, RequestAborter aborter, ResultHandler<VaultResponse> result) {
        checker.cancel(false);
        if (aborter != null) {
            aborter.clear();
        }
        if (shouldClose && content instanceof Closeable) {
            try {
                ((Closeable) content).close();
            } catch (Throwable e) {
                LOG.error(e, "Problem closing request content");
            }
        }

        String text = body.toString(StandardCharsets.UTF_8);
        if (res.isFailed()) {
            Throwable failure = res.getFailure();
            if (failure instanceof EOFException || failure instanceof SocketTimeoutException || failure instanceof TimeoutException) {
                RequestTimedOutException e = new RequestTimedOutException(failure.getMessage(), 408);
                e.initCause(failure);
                result.handle(AsyncResult.failedResult(e));
            } else {
                result.handle(AsyncResult.failedResult(failure));
            }
            return;
        }

        int status = res.getResponse().getStatus();
        if (status >= 200 && status < 400) {
            result.handle(AsyncResult.succeededResult(new VaultResponse(res.getResponse().getHeaders(), text)));
            return;
        }
        LOG.info("Vault request failed: %s %s: %s %s", method, uri, status, text);
        switch (status) {
        case 408: case 429: case 503: case 504:
            result.handle(AsyncResult.failedResult(new RequestTimedOutException(text, status)));
            break;
        default:
            result.handle(AsyncResult.failedResult(new HttpException(text, status)));
            break;
        }
    }
}
