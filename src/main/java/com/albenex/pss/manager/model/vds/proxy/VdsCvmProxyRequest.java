package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.util.Log;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

import org.eclipse.jetty.util.Callback;

/**
 * One browser request the central server proxies to a site. The request line, headers and body
 * are read asynchronously and handed to the site proxy in pieces ({@link #addPendingData});
 * the site's answer comes back in numbered packets (status, headers, body pieces, end) that are
 * written to the browser's response.
 */
public class VdsCvmProxyRequest {
    private static final Log LOG = Log.makeLog();

    /** Body bytes read before the pieces are handed on. */
    private static final int READ_CHUNK = 32 * 1024;
    private static final long TIMEOUT_MS = 5 * 60 * 1000L;
    /** Hop-by-hop headers that are not passed on in either direction. */
    private static final Set<String> HOP_HEADERS = Set.of("connection", "keep-alive", "proxy-authenticate",
            "proxy-authorization", "te", "trailer", "transfer-encoding", "upgrade", "host", "content-length");

    private final VdsCvmSiteProxy siteProxy;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    final VdsCvmSiteRequestData requestData;

    private final List<byte[]> pendingBody = new ArrayList<>();
    private AsyncContext async;
    private boolean openingSent;
    private boolean bodyComplete;
    private boolean eofSent;
    private boolean finished;
    private byte expectedSeq;

    public VdsCvmProxyRequest(VdsCvmSiteProxy siteProxy, HttpServletRequest request, HttpServletResponse response,
            VdsCvmSiteRequestData requestData) {
        this.siteProxy = siteProxy;
        this.request = request;
        this.response = response;
        this.requestData = requestData;
    }

    /**
     * Goes asynchronous and starts reading the request body; the opening is sent at once.
     */
    public void start() {
        synchronized (this) {
            async = request.startAsync();
            // finished already when the proxy closed between registering and starting this request
            if (finished) {
                async.complete();
                return;
            }
        }
        async.setTimeout(TIMEOUT_MS);
        try {
            ServletInputStream in = request.getInputStream();
            in.setReadListener(new ReadListener() {
                private final byte[] buf = new byte[READ_CHUNK];

                @Override
                public void onDataAvailable() throws IOException {
                    while (in.isReady()) {
                        int n = in.read(buf);
                        if (n < 0) {
                            break;
                        }
                        if (n > 0) {
                            byte[] piece = new byte[n];
                            System.arraycopy(buf, 0, piece, 0, n);
                            synchronized (VdsCvmProxyRequest.this) {
                                pendingBody.add(piece);
                            }
                            siteProxy.sendRequired(VdsCvmProxyRequest.this);
                        }
                    }
                }

                @Override
                public void onAllDataRead() {
                    synchronized (VdsCvmProxyRequest.this) {
                        bodyComplete = true;
                    }
                    siteProxy.sendRequired(VdsCvmProxyRequest.this);
                }

                @Override
                public void onError(Throwable t) {
                    LOG.info("Error reading proxied request %s: %s", requestData.getSitePath(), t.getMessage());
                    abortAndFinish(HttpServletResponse.SC_BAD_REQUEST);
                }
            });
        } catch (IOException e) {
            abortAndFinish(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        siteProxy.sendRequired(this);
    }

    /**
     * Adds what is ready to go to the site: the opening once, then body pieces, then the end.
     */
    public synchronized void addPendingData(VdsProxyHttpData data) {
        if (finished) {
            return;
        }
        VdsProxyHttpData.VdsProxyRequestData d = new VdsProxyHttpData.VdsProxyRequestData(requestData.getRequestId());
        boolean any = false;
        if (!openingSent) {
            openingSent = true;
            any = true;
            d.method = request.getMethod();
            d.path = requestData.getSitePath();
            d.query = request.getQueryString();
            d.reqBodyLen = Math.max(0L, request.getContentLengthLong());
            d.cvmApiKey = requestData.getCvmApiKey();
            d.isSessionless = requestData.isSessionless();
            d.headers = new ArrayList<>();
            for (String name : Collections.list(request.getHeaderNames())) {
                if (HOP_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                for (String value : Collections.list(request.getHeaders(name))) {
                    d.headers.add(new VdsProxyHttpData.VdsProxyHeaderData(name, value));
                }
            }
        }
        if (!pendingBody.isEmpty()) {
            any = true;
            d.data = new ArrayList<>();
            for (byte[] piece : pendingBody) {
                d.data.add(Base64.getEncoder().encodeToString(piece));
            }
            pendingBody.clear();
        }
        if (bodyComplete && !eofSent) {
            any = true;
            eofSent = true;
            d.eof = Boolean.TRUE;
        }
        if (any) {
            data.requests.add(d);
        }
    }

    /**
     * True when the packet has the next sequence number; packets out of order are dropped.
     */
    public synchronized boolean responseCheckSeq(byte seq) {
        if (seq != expectedSeq) {
            return false;
        }
        expectedSeq++;
        return true;
    }

    public synchronized void setResponseStatus(int statusCode) {
        if (!finished && !response.isCommitted()) {
            response.setStatus(statusCode);
        }
    }

    public synchronized void setResponseHeader(String name, String value) {
        if (finished || response.isCommitted() || HOP_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
            return;
        }
        response.addHeader(name, value);
    }

    /**
     * Headers the browser needs whatever the site sent.
     */
    public synchronized void addRequiredResponseHeaders() {
        if (!finished && !response.isCommitted()) {
            response.setHeader("X-Proxied-Site", String.valueOf(siteProxy.getId()));
            if (!response.containsHeader("Cache-Control")) {
                response.setHeader("Cache-Control", "no-store");
            }
        }
    }

    /**
     * Writes a body piece from the site, then tells the callback; eof marks the last piece, after
     * which the response is complete.
     */
    public void addResponseContent(ByteBuffer data, Callback callback, boolean eof) {
        try {
            synchronized (this) {
                if (!finished && data != null && data.hasRemaining()) {
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    response.getOutputStream().write(bytes);
                    response.getOutputStream().flush();
                }
            }
            if (eof) {
                complete();
            }
            callback.succeeded();
        } catch (IOException e) {
            LOG.info("Error writing proxied response %s: %s", requestData.getSitePath(), e.getMessage());
            abortAndFinish(0);
            callback.failed(e);
        }
    }

    /**
     * The site's answer is complete.
     */
    public void finishResponseContent() {
        complete();
    }

    /**
     * Ends a request that did not complete (the proxy closed): the browser gets a bad gateway
     * answer if nothing was sent yet; the completion runs on the given executor.
     */
    public void finish(Executor executor) {
        synchronized (this) {
            if (finished) {
                return;
            }
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
            }
        }
        executor.execute(this::complete);
    }

    private void abortAndFinish(int status) {
        synchronized (this) {
            if (status != 0 && !finished && !response.isCommitted()) {
                response.setStatus(status);
            }
        }
        complete();
    }

    private void complete() {
        AsyncContext started;
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            pendingBody.clear();
            started = async;
        }
        try {
            if (started != null) {
                started.complete();
            }
        } catch (IllegalStateException e) {
            // already completed by the container (timeout or error)
        }
        siteProxy.requestComplete(this);
    }
}
