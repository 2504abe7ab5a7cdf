/*
 * Streams one stored passthrough DASH segment to the client. execute checks the filename, asks the
 * source for a stream of that segment, then asks for its size. Only once the size has arrived are
 * the status and headers set, and the body is then read from offset 0 to the size and written
 * chunk by chunk. Each branch that completes the request first closes the stream, if one was
 * opened.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Sends one stored DASH segment of a recording as it is (passthrough playback). The segment is
 * named by the "filename" parameter, as written in the passthrough manifest.
 */
public class DashPassthruRequest {

    private static final Log LOG = Log.makeLog();

    private final ContextResultHolder contextResult;
    private final MediaResource resource;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final boolean isVideo;

    public DashPassthruRequest(ContextResultHolder contextResult, MediaResource resource, MediaRequestQueryParams qp,
            HttpServletRequest request, HttpServletResponse response, boolean isVideo) {
        this.contextResult = contextResult;
        this.resource = resource;
        this.request = request;
        this.response = response;
        this.isVideo = isVideo;
    }

    public void execute() {
        final String filename = request.getParameter("filename");
        // Only a bare file name is accepted. A missing or empty name, or one containing /, \ or
        // .., is answered with 400 Bad Request.
        if (filename == null || filename.isEmpty() || filename.contains("/") || filename.contains("\\") || filename.contains("..")) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            contextResult.completeWithRequestError("invalid segment filename " + filename);
            return;
        }
        final MediaServerStream stream = resource.source.getDashPassthroughSegmentStream(filename, isVideo);
        // A null stream means the source has no such segment, and the request is answered with
        // 404.
        if (stream == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            contextResult.completeWithNotFoundError("no passthrough segment " + filename);
            return;
        }
        // A HEAD request gets the same headers but no body.
        final boolean headOnly = "HEAD".equals(request.getMethod());
        // The size must be known before any header is set, because it becomes the Content-Length.
        // A null size means the segment cannot be read, which is answered with 404.
        stream.streamSize(size -> {
            if (size == null) {
                stream.close();
                LOG.info("Passthrough segment %s not readable", filename);
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                contextResult.completeWithNotFoundError("passthrough segment not readable " + filename);
                return;
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(isVideo ? "video/iso.segment" : "audio/iso.segment");
            response.setContentLengthLong(size);
            response.addHeader("Cache-Control", "private, max-age=120");
            // A HEAD request or an empty segment needs no read, since the headers already carry
            // the length.
            if (headOnly || size == 0) {
                stream.close();
                contextResult.complete();
                return;
            }
            // The output stream is fetched once, before any read starts. If fetching it fails, no
            // read is started and the stream is closed.
            final OutputStream out;
            try {
                out = response.getOutputStream();
            } catch (IOException e) {
                stream.close();
                contextResult.completeWithClientIOError(e.getMessage());
                return;
            }
            stream.streamRead(0, size, new StreamReadReceiver() {
                @Override
                public void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback) {
                    try {
                        // Copies only the buffer's remaining bytes, so the part of data that has
                        // already been consumed is not sent.
                        byte[] bytes = new byte[data.remaining()];
                        data.get(bytes);
                        out.write(bytes);
                        callback.receiveDataComplete(false);
                    } catch (IOException e) {
                        // A failed write is recorded as a client IO error and reported through the
                        // callback with true instead of false.
                        contextResult.setClientIOError(e.getMessage());
                        callback.receiveDataComplete(true);
                    }
                }

                @Override
                public void finished(boolean eof, boolean stopped, String error) {
                    // The stream is closed in every finish. A read error is recorded as internal,
                    // although the 200 status and full length have already been set.
                    stream.close();
                    if (error != null) {
                        LOG.info("Error reading passthrough segment %s: %s", filename, error);
                        contextResult.setInternalError(error);
                    }
                    contextResult.complete();
                }
            }, contextResult.metrics());
        }, contextResult.metrics());
    }
}
