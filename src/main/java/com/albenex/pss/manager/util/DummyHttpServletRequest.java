/*
 * Implements Jetty's core Request with fixed answers and no I/O: reading yields end of content at
 * once, demand runs its callback immediately, and failure, idle-timeout, failure-listener and
 * stream-wrapper calls are ignored. Attributes set on it are kept by the inherited
 * Attributes.Mapped map, the only state that changes after creation.
 */
package com.albenex.pss.manager.util;

import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Components;
import org.eclipse.jetty.server.ConnectionMetaData;
import org.eclipse.jetty.server.Context;
import org.eclipse.jetty.server.HttpStream;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Session;
import org.eclipse.jetty.server.TunnelSupport;
import org.eclipse.jetty.util.Attributes;

/**
 * A request that did not come over HTTP, for server code that needs a request object (such as
 * making a session for an internal login): a GET of "/", not secure, with no headers, no body,
 * no connection and no session; attributes can be set on it.
 */
public class DummyHttpServletRequest extends Attributes.Mapped implements Request {

    /**
     * One creation timestamp serves as the id suffix and as both the begin and headers times, so
     * all three agree; for example 123456789 gives the id "dummy-123456789".
     */
    private final long createdNanos = System.nanoTime();

    @Override
    public String getId() {
        return "dummy-" + createdNanos;
    }

    @Override
    public Components getComponents() {
        return null;
    }

    @Override
    public ConnectionMetaData getConnectionMetaData() {
        return null;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public HttpURI getHttpURI() {
        return HttpURI.from("/");
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public HttpFields getHeaders() {
        return HttpFields.EMPTY;
    }

    @Override
    public void demand(Runnable demandCallback) {
        // Run inline because read never has to wait: a caller that demands and then reads gets end
        // of content straight away.
        demandCallback.run();
    }

    @Override
    public HttpFields getTrailers() {
        return null;
    }

    @Override
    public long getBeginNanoTime() {
        return createdNanos;
    }

    @Override
    public long getHeadersNanoTime() {
        return createdNanos;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public Content.Chunk read() {
        // EOF is a terminal chunk, so a read loop ends on its first call.
        return Content.Chunk.EOF;
    }

    @Override
    public boolean consumeAvailable() {
        // With no body there is nothing left to consume, so it reports success.
        return true;
    }

    @Override
    public void fail(Throwable failure) {
    }

    @Override
    public void addIdleTimeoutListener(Predicate<TimeoutException> onIdleTimeout) {
    }

    @Override
    public void addFailureListener(Consumer<Throwable> onFailure) {
    }

    @Override
    public TunnelSupport getTunnelSupport() {
        return null;
    }

    @Override
    public void addHttpStreamWrapper(Function<HttpStream, HttpStream> wrapper) {
    }

    @Override
    public Session getSession(boolean create) {
        // No session even when create is true, so callers must cope with null.
        return null;
    }
}
