package com.albenex.pss.mediaserver.response;

import com.albenex.pss.mediaserver.ContextResultHolder;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * The HTTP side of one media response: sets the status and headers once, writes the body (gzipped
 * when asked for and the client accepts it, nothing for HEAD requests), tells data-written
 * listeners when the data they waited for has gone out, records progress in the output graph and
 * finally completes the request through its {@link ContextResultHolder}, or aborts it on an error.
 * Writes block until the data has been handed to the connection.
 */
public class MediaRequestRawResponse implements ByteBufferOutputStream {

    private static final Log LOG = Log.makeLog();

    /** how the body is compressed */
    public enum GzipType {
        NONE,
        GZIP
    }

    private final int id;
    private final ContextResultHolder contextResult;
    private final String downloadFilename;
    private final String etag;
    private final boolean headOnly;
    private final boolean gzipAllowed;
    private final OutputProgressGraph graph;

    private final List<DataWrittenListener> pendingListeners = new ArrayList<>();
    private boolean headerSet;
    private boolean charsetSet;
    private boolean complete;
    private boolean cancelled;
    private OutputStream out;
    private CountingOutputStream counter;
    private PrintWriter writer;

    public MediaRequestRawResponse(int id, ContextResultHolder contextResult, String downloadFilename, String etag,
            boolean headOnly, boolean gzipAllowed, OutputProgressGraph graph) {
        this.id = id;
        this.contextResult = contextResult;
        this.downloadFilename = downloadFilename;
        this.etag = etag;
        this.headOnly = headOnly;
        this.gzipAllowed = gzipAllowed;
        this.graph = graph;
    }

    public boolean isGzipAllowed() {
        return gzipAllowed;
    }

    public OutputProgressGraph getGraph() {
        return graph;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized void assertComplete() {
        if (!complete) {
            LOG.warn("%d Response expected to be complete", id);
        }
    }

    /**
     * True when the response ended early: aborted, or the client went away.
     */
    public synchronized boolean requestCancelled() {
        return cancelled;
    }

    private HttpServletResponse response() {
        return (HttpServletResponse) contextResult.getAsyncContext().getResponse();
    }

    /**
     * Sets the status and headers; only the first call counts.
     * @param status - HTTP status
     * @param contentType - content type
     * @param charset - character encoding, or null
     * @param gzipType - whether the body is to be gzipped (only when the client accepts gzip)
     * @param contentLength - body length when known, or null
     * @param contentRange - Content-Range value for a partial body, or null
     * @param noCache - forbid caching even when the request has an etag
     */
    public synchronized void setHeader(int status, String contentType, String charset, GzipType gzipType,
            Long contentLength, String contentRange, boolean noCache) {
        if (headerSet || complete) {
            return;
        }
        headerSet = true;
        HttpServletResponse response = response();
        response.setStatus(status);
        if (contentType != null) {
            response.setContentType(contentType);
            charsetSet = contentType.toLowerCase(Locale.ROOT).contains("charset=");
        }
        if (charset != null) {
            response.setCharacterEncoding(charset);
            charsetSet = true;
        }
        boolean gzip = gzipType == GzipType.GZIP && gzipAllowed;
        if (gzip) {
            response.setHeader("Content-Encoding", "gzip");
        } else if (contentLength != null) {
            response.setContentLengthLong(contentLength);
        }
        if (contentRange != null) {
            response.setHeader("Content-Range", contentRange);
        }
        if (downloadFilename != null && status < 300) {
            response.setHeader("Content-Disposition", "attachment; filename=\"" + downloadFilename.replace("\"", "") + "\"");
        }
        if (noCache || etag == null || status >= 300) {
            response.setHeader("Cache-Control", "no-cache");
        } else {
            response.setHeader("ETag", etag);
            response.setHeader("Cache-Control", "private, max-age=120");
        }
        if (headOnly) {
            return;
        }
        try {
            counter = new CountingOutputStream(response.getOutputStream());
            out = gzip ? new GZIPOutputStream(counter, true) : counter;
        } catch (IOException e) {
            writeError(e, false, "Failed to open response output");
        }
    }

    /**
     * The body as text in the response's character encoding (UTF-8 when none was set).
     */
    public synchronized PrintWriter getResponseWriter() {
        if (writer == null) {
            OutputStream target = out != null ? out : OutputStream.nullOutputStream();
            String encoding = charsetSet ? response().getCharacterEncoding() : null;
            Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
            writer = new PrintWriter(new OutputStreamWriter(target, charset));
        }
        return writer;
    }

    /**
     * Writes data to the body (dropped for HEAD requests), then tells the listeners added before
     * it that their data has gone. A write error ends the response.
     */
    @Override
    public void writeBuffer(ByteBuffer data) {
        List<DataWrittenListener> done;
        synchronized (this) {
            if (complete) {
                return;
            }
            int length = data.remaining();
            if (out != null && length > 0) {
                try {
                    long sentBefore = counter.count;
                    long start = System.currentTimeMillis();
                    if (data.hasArray()) {
                        out.write(data.array(), data.arrayOffset() + data.position(), length);
                        data.position(data.limit());
                    } else {
                        byte[] bytes = new byte[length];
                        data.get(bytes);
                        out.write(bytes);
                    }
                    out.flush();
                    if (graph != null) {
                        graph.addWrite(length, counter.count - sentBefore, System.currentTimeMillis() - start);
                    }
                } catch (IOException e) {
                    writeError(e, false, "Failed to write response data");
                    return;
                }
            }
            done = new ArrayList<>(pendingListeners);
            pendingListeners.clear();
        }
        notifyWritten(done);
    }

    /**
     * Asks to be told when everything written so far has gone out; with nothing pending (or the
     * response over) that is at once.
     */
    public void addDataWrittenListener(DataWrittenListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (this) {
            if (!complete && out != null) {
                pendingListeners.add(listener);
                return;
            }
        }
        listener.dataWritten();
    }

    /**
     * Ends the response after an error: the error is recorded (as a client I/O error when the
     * client went away) and the response is aborted.
     * @param isRequestError - the error is the request's fault rather than the server's
     */
    public void writeError(Throwable error, boolean isRequestError, String message) {
        String text = message + ": " + error.getMessage();
        if (error instanceof IOException) {
            contextResult.setClientIOError(text);
        } else if (isRequestError) {
            contextResult.setRequestError(text);
        } else {
            contextResult.setInternalError(text);
        }
        LOG.info("%d %s", id, text);
        abort();
    }

    /**
     * Ends the response without finishing the body (a gzipped body is left unterminated), so the
     * client sees a short response.
     */
    public void abort() {
        List<DataWrittenListener> done;
        synchronized (this) {
            if (complete) {
                return;
            }
            complete = true;
            cancelled = true;
            done = new ArrayList<>(pendingListeners);
            pendingListeners.clear();
            closeQuietly(false);
        }
        notifyWritten(done);
        contextResult.complete();
    }

    /**
     * Flushes and finishes the body, then completes the request.
     */
    public void flushThenCompleteContinuation() {
        List<DataWrittenListener> done;
        synchronized (this) {
            if (complete) {
                return;
            }
            complete = true;
            done = new ArrayList<>(pendingListeners);
            pendingListeners.clear();
            closeQuietly(true);
        }
        notifyWritten(done);
        contextResult.complete();
    }

    private void closeQuietly(boolean finish) {
        try {
            if (writer != null) {
                writer.flush();
            }
            if (out != null) {
                if (finish) {
                    out.close();
                } else {
                    out.flush();
                }
            }
        } catch (IOException e) {
            if (finish) {
                contextResult.setClientIOError(e.getMessage());
                cancelled = true;
            }
        }
    }

    private void notifyWritten(List<DataWrittenListener> listeners) {
        for (DataWrittenListener listener : listeners) {
            try {
                listener.dataWritten();
            } catch (RuntimeException e) {
                LOG.error(e, "%d Data written listener failed", id);
            }
        }
    }

    /**
     * Counts the bytes that reach the connection (after compression).
     */
    private static class CountingOutputStream extends OutputStream {
        private final OutputStream target;
        long count;

        CountingOutputStream(OutputStream target) {
            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            target.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            target.write(b, off, len);
            count += len;
        }

        @Override
        public void flush() throws IOException {
            target.flush();
        }

        @Override
        public void close() throws IOException {
            target.close();
        }
    }
}
