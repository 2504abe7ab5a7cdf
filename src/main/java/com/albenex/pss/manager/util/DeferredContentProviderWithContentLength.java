package com.albenex.pss.manager.util;

import java.nio.ByteBuffer;

import org.eclipse.jetty.client.AsyncRequestContent;

/**
 * Request content written later by the caller (Jetty 12 {@link AsyncRequestContent}, formerly a
 * deferred content provider) that reports a given content length, or -1 when none is known.
 */
public class DeferredContentProviderWithContentLength extends AsyncRequestContent {

    long length;

    public DeferredContentProviderWithContentLength(Long length) {
        // Start with no buffered chunks; content is offered later, so the reported length cannot
        // be checked against the bytes that arrive.
        super(new ByteBuffer[0]);

        // A null length becomes -1, the value this provider reports when the size is unknown.
        this.length = (length == null) ? -1 : length;
    }

    @Override
    public long getLength() {
        return length;
    }

}
