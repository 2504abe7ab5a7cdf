/*
 * Serves one HTTP request for a media stream asynchronously, answering HEAD with only the size, a
 * request without Range with the whole stream, and a single satisfiable Range with a 206 partial
 * body. initRequest must run first: it captures the response, asks the source stream for its size,
 * sets headers and status, then either completes or calls execute, which starts streamRead with
 * this object as the receiver. Chunks then arrive in receiveData and are written when the servlet
 * output is ready; otherwise one chunk and its callback are parked until the container calls
 * onWritePossible. finished and onError end the exchange. All these callbacks share the blocked,
 * pending, readComplete and done state under the object's lock.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.mediaserver.InclusiveByteRange;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.util.Log;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.HttpOutput;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Utility class to handle a single HTTP request to stream a media file.
 */

public class TempFileAccessHttpRequest implements WriteListener, StreamReadReceiver {

  private static final Log LOG = Log.makeLog();

  private final String id;
  private final MediaServerStream srcStream;
  private final AsyncContext asyncContext;

  private HttpServletResponse response;
  private HttpOutput outputStream;
  /**
   * True while the output could not take more data or a completion is waiting for the output to
   * become writable again; onWritePossible clears it.
   */
  private boolean blocked;
  /**
   * Holds the chunk that could not be written yet, with its callback in pendingCallback, whose
   * acknowledgement is held back until the chunk is written.
   */
  private ByteBuffer pendingData;
  private ReceiveDataCompleteCallback pendingCallback;
  private boolean readComplete;
  private String readError;
  /**
   * Set only by onError; from then on incoming chunks are dropped and acknowledged with true.
   */
  private boolean done;

  public TempFileAccessHttpRequest(String id, AsyncContext context, MediaServerStream srcStream, Long maxTimeout) {
    this.id = id;
    this.srcStream = srcStream;
    asyncContext = context;
    // A null timeout leaves the async context's existing timeout in place.
    if (maxTimeout != null) {
      asyncContext.setTimeout(maxTimeout);
    }
  }

  public void initRequest() {
    HttpServletRequest request = (HttpServletRequest) asyncContext.getRequest();

    response = (HttpServletResponse) asyncContext.getResponse();
    response.setHeader(HttpHeader.ACCEPT_RANGES.asString(), "bytes");
    response.setContentType("video/mp4");

    // HEAD sends only Content-Length, flushing so headers go out without a body; a null size from
    // the stream becomes 404.
    if (request.getMethod().equals(HttpMethod.HEAD.asString())) {
      srcStream.streamSize(contentLength -> {
        if (contentLength != null) {
          response.setContentLengthLong(contentLength);
          try {
            response.flushBuffer();
          } catch (IOException e1) {
            LOG.warn("Error flushing response. Headers may or may not have been sent. : %s", e1.getMessage());
          }
        } else {
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
        complete();
      }, null);
      return;
    }

    Enumeration<String> reqRanges = request.getHeaders(HttpHeader.RANGE.asString());
    // No Range header means the whole stream is sent, with Content-Length set to the full size and
    // execute reading from offset 0 with no end.
    if (reqRanges == null || !reqRanges.hasMoreElements()) {
      srcStream.streamSize(contentLength -> {
        if (contentLength != null) {
          response.setContentLengthLong(contentLength);
          execute(srcStream, null, null);
        } else {
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          complete();
        }
      }, null);
    } else {
      srcStream.streamSize(contentLength -> {
        if (contentLength == null) {
          LOG.info("Zero content length : ");
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          complete();
          return;
        }

        // Only exactly one satisfiable range is served; none or several ranges give 416 with a
        // Content-Range naming the total length.
        List<InclusiveByteRange> ranges = InclusiveByteRange.satisfiableRanges(reqRanges, contentLength);
        if (ranges == null || ranges.size() != 1) {
          response.setHeader(HttpHeader.CONTENT_RANGE.asString(), InclusiveByteRange.to416HeaderRangeString(contentLength));
          response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
          complete();
          return;
        }

        response.setHeader(HttpHeader.CONTENT_RANGE.asString(), ranges.get(0).toHeaderRangeString(contentLength));
        response.setContentLengthLong(ranges.get(0).getSize());
        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

        // contentLength is passed on but execute only uses the range bounds.
        execute(srcStream, ranges.get(0), contentLength);

      }, null);
    }
  }

  private void execute(MediaServerStream srcStream, InclusiveByteRange range, Long contentLength) {
    LOG.info("%s: Requesting media %s", id, range);
    // The end offset is exclusive, hence getLast() + 1: a range whose first byte is 100 and last
    // is 199 reads from 100 up to 200. A null end reads to the end of the stream.
    srcStream.streamRead(range == null ? 0 : range.getFirst(), range == null ? null : range.getLast() + 1, this, null);
  }

  @Override
  public synchronized void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback) {
    try {
      if (done) {
        if (readComplete) {
          LOG.info("%s: unexpected data read", id);
        }
        callback.receiveDataComplete(true);
        return;
      }

      // The output is fetched lazily on the first chunk; registering the write listener puts the
      // servlet output into non-blocking mode, so every write must be preceded by a true
      // isReady().
      if (outputStream == null) {
        outputStream = (HttpOutput)response.getOutputStream();
        outputStream.setWriteListener(this);
      }

      // While blocked, the chunk is stored rather than written and its callback is not
      // acknowledged until onWritePossible writes it.
      if (blocked) {
        pendingData = data;
        pendingCallback = callback;

      } else {

        if (outputStream.isReady()) {
          outputStream.write(data);
          callback.receiveDataComplete(false);

        } else {
          // isReady() returning false means the container will later call onWritePossible.
          blocked = true;
          pendingData = data;
          pendingCallback = callback;
        }
      }
    } catch (IOException e) {
      // A write failure completes the response and acknowledges the chunk with true.
      complete();
      callback.receiveDataComplete(true);
    }
  }

  @Override
  public synchronized void finished(boolean eof, boolean stopped, String error) {
    readComplete = true;
    readError = error;
    if (error != null) {
      LOG.error("%s: Error reading from segment : %s", id, error);
    }
    if (!blocked) {
      if (outputStream == null || outputStream.isReady()) {
        complete();
      } else {
        blocked = true;
      }
    }
  }

  @Override
  public synchronized void onWritePossible() throws IOException {
    // Writes at most one parked chunk per call and then acknowledges it; the request is completed
    // here only when nothing is parked and reading has finished.
    if (!done) {
      if (outputStream.isReady()) {
        blocked = false;

        if (pendingData != null) {
          ByteBuffer bb = pendingData;
          ReceiveDataCompleteCallback callback = pendingCallback;
          pendingData = null;
          pendingCallback = null;
          outputStream.write(bb);
          callback.receiveDataComplete(false);

        } else {
          if (readComplete) {
            complete();
          }
        }
      }
    }
  }

  /**
   * May be reached more than once, from finished, onWritePossible, onError or a write failure. It
   * only completes an async context that is still started, and any throwable from completing is
   * just logged at trace level.
   */
  private void complete() {
    if (asyncContext != null) {
      if (readError != null) {
        LOG.error("An error has occurred: %s", readError);
      }
      try {
        if (asyncContext.getRequest().isAsyncStarted()) {
          asyncContext.complete();
        }
      } catch (Throwable e) {
        LOG.trace("Error completing async context: %s", e.getMessage());
      }
    }
  }

  @Override
  public synchronized void onError(Throwable t) {
    if (!done) {
      done = true;
      // EOF and closed-channel errors are treated as the client going away and logged at info
      // rather than as write errors.
      if (t instanceof EOFException || t instanceof ClosedChannelException) {
        LOG.info("%s: Client closed connection", id);
      } else {
        LOG.error(t, "%s: Write error", id);
      }
      complete();
    }
  }

}
