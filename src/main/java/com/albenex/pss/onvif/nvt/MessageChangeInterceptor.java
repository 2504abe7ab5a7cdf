/*
 * Buffers or replaces SOAP message bodies so a subclass can rewrite their full UTF-8 text.
 * Inbound, handleMessage reads the whole stream, passes it to changeInboundMessage and installs a
 * fresh stream. Outbound, it swaps the message's output stream for a cache and adds a
 * RewriteEndingInterceptor that later sends the possibly changed text to the original stream. The
 * cache is also stored on the message under CACHE_KEY, so handleFault can close it if the chain
 * fails before the ending interceptor runs.
 */
package com.albenex.pss.onvif.nvt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.cxf.binding.soap.interceptor.SoapPreProtocolOutInterceptor;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageUtils;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Lets a subclass rewrite the text of whole SOAP messages (UTF-8). Outbound, the message is
 * written to a cache and, once complete, passed to changeOutboundMessage before it is sent;
 * inbound, the received text is passed to changeInboundMessage before it is parsed. A null result
 * leaves the message unchanged.
 */
public abstract class MessageChangeInterceptor extends AbstractPhaseInterceptor<Message> {

    protected MessageChangeInterceptor() {
        super(Phase.PRE_STREAM);
        // Placed ahead of SoapPreProtocolOutInterceptor within the PRE_STREAM phase.
        addBefore(SoapPreProtocolOutInterceptor.class.getName());
    }

    protected abstract String changeOutboundMessage(String xml);

    protected abstract String changeInboundMessage(String xml);

    /**
     * Message property holding the outbound cache; it is set only on outbound messages that have
     * an output stream.
     */
    private static final String CACHE_KEY = MessageChangeInterceptor.class.getName() + ".cache";

    @Override
    public void handleFault(Message message) {
        // remove both fetches and clears the entry; for inbound messages nothing was stored, so
        // the instanceof check fails and nothing is closed.
        Object cache = message.remove(CACHE_KEY);
        if (cache instanceof CachedOutputStream) {
            try {
                ((CachedOutputStream) cache).close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    @Override
    public void handleMessage(Message message) throws Fault {
        if (MessageUtils.isOutbound(message)) {
            OutputStream original = message.getContent(OutputStream.class);
            if (original == null) {
                return;
            }
            // From here on, later interceptors write the body into the cache; the original stream
            // is kept only by the ending interceptor.
            CachedOutputStream cache = new CachedOutputStream();
            message.put(CACHE_KEY, cache);
            message.setContent(OutputStream.class, cache);
            message.getInterceptorChain().add(new RewriteEndingInterceptor(original, cache));
        } else {
            InputStream in = message.getContent(InputStream.class);
            if (in == null) {
                return;
            }
            try {
                // Reads the entire body into memory, so the original stream is consumed and must
                // be replaced below.
                String xml = IOUtils.toString(in, StandardCharsets.UTF_8.name());
                String changed = changeInboundMessage(xml);
                message.setContent(InputStream.class, new ByteArrayInputStream((changed != null ? changed : xml).getBytes(StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new Fault(e);
            }
        }
    }

    /** Runs once the message has been written to the cache: rewrites it into the real stream. */
    private class RewriteEndingInterceptor extends AbstractPhaseInterceptor<Message> {
        private final OutputStream original;
        private final CachedOutputStream cache;

        RewriteEndingInterceptor(OutputStream original, CachedOutputStream cache) {
            // Runs in PRE_STREAM_ENDING, after the body has been written, so the cache holds the
            // complete message.
            super(Phase.PRE_STREAM_ENDING);
            this.original = original;
            this.cache = cache;
        }

        @Override
        public void handleMessage(Message message) throws Fault {
            try {
                // Flushes first so that buffered bytes are in the cache before getBytes reads it.
                cache.flush();
                String xml = new String(cache.getBytes(), StandardCharsets.UTF_8);
                String changed = changeOutboundMessage(xml);
                original.write((changed != null ? changed : xml).getBytes(StandardCharsets.UTF_8));
                original.flush();
                // Restores the real stream so later ending interceptors write to and close it
                // rather than the cache.
                message.setContent(OutputStream.class, original);
                cache.close();
                // Cleared so a later handleFault does not close the cache a second time.
                message.remove(CACHE_KEY);
            } catch (IOException e) {
                throw new Fault(e);
            }
        }
    }
}
