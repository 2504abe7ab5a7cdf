/*
 * Forwards an incoming upload stream to another server by sending an HTTP PUT to the destination
 * plus the request id, with the body streamed through a Jetty AsyncRequestContent. A
 * ServletInputStream in async mode is pumped by a ReadListener that reads the next chunk only
 * after the previous write completes. Any other stream is copied on the calling thread in a
 * blocking loop. Both paths close the content when input ends or fails, and the response listener
 * tells the callback whether all input was read.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;
import com.albenex.pss.manager.model.download.StreamingDownloadPipeContext;
import com.albenex.pss.util.Log;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.client.AsyncRequestContent;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.util.Callback;

public class ForwardingDownloadPipeContext implements StreamingDownloadPipeContext {
  static final Log LOG = Log.makeLog();

  private String destination;
  private HttpClient httpClient;

  public ForwardingDownloadPipeContext(
      HttpClient httpClient,
      String destination) {
    this.httpClient = httpClient;
    this.destination = destination;
  }

  @Override
  public void acceptStream(String requestId, InputStream stream, boolean async,
      DownloadRequestRegistry.IncomingStreamCallback callback) {
    String url = destination + requestId;
    var provider = new AsyncRequestContent();
    // Async pumping needs setReadListener, which only ServletInputStream offers, so other streams
    // take the blocking copy below even when async is true.
    var isAsyncStream = async && stream instanceof ServletInputStream;
    // Shared between the readers and the response listener; it is set only once end of input is
    // reached, and its value is passed to the callback.
    var readAllBytes = new AtomicBoolean();
    // Cleared when the forwarded request completes, so read and write failures after that point
    // are no longer logged.
    var reportProviderErrors = new AtomicBoolean(true);

    if(isAsyncStream) {
      var sis = (ServletInputStream)stream;
      sis.setReadListener(new ReadListener() {

        @Override
        public void onDataAvailable() throws IOException {
          // Returning without reading while not ready avoids a blocking read; the container calls
          // onDataAvailable again when data arrives.
          if(!sis.isReady())
            return;

          var buffer = new byte[4096];
          var length = sis.read(buffer);
          if(length <= 0)
            return;

          // once this chunk has been written, continue reading from the stream
          provider.write(ByteBuffer.wrap(buffer, 0, length), new Callback() {
            @Override
            public void succeeded() {
              try {
                // Re-entering here reads the next chunk only after the previous one was accepted,
                // so at most one 4096-byte chunk is queued at a time.
                onDataAvailable();
              } catch (IOException e) {
                if(reportProviderErrors.get())
                  LOG.error("failed to send data %s", url);
                close();
              }
            }
            
            @Override
            public void failed(Throwable x) {
              if(reportProviderErrors.get()) {
                if(x instanceof EofException)
                  LOG.info("EOF during upload forwarding of %s", url);
                else
                  LOG.error(x, "error during upload forwarding of %s", url);
              }
              // Closing the content ends the PUT body, so the forwarded request can finish after a
              // failed write.
              close();
            }
          });
        }

        @Override
        public void onAllDataRead() {
          // Recorded before closing the content, because the completion listener reads this flag
          // once the request ends.
          readAllBytes.set(true);
          close();
        }
        
        @Override
        public void onError(Throwable t) {
          if(reportProviderErrors.get()) {
            if(t instanceof TimeoutException)
              LOG.info("upload %s timed out", requestId);
            else
              LOG.error(t, "error during upload %s", requestId);
          }
          // Closes the content on a read error as well, so the PUT body still ends.
          close();
        }
        
        final void close() {
          provider.close();
        }
      });
    }

    LOG.info("forwarding upload %s to %s", requestId, destination);
    // The request is started before the blocking copy below, so the body is consumed while it is
    // still being written.
    httpClient.newRequest(url)
      .method(HttpMethod.PUT)
      .headers(h -> h.add("X-VideoManager-Grid-Redirect", "true"))
      .body(provider)
      .send(new Response.CompleteListener() {
        @Override
        public void onComplete(Result result) {
          Throwable e = result.getFailure();

          reportProviderErrors.set(false);
          if(e != null) {
            if(e instanceof EOFException)
              LOG.info("error forwarding %s to %s: %s", requestId, destination,
                  e.getMessage());
            else
              LOG.error(e, "failed to redirect upload %s", requestId);
          }
          else {
            LOG.info("completed forwarding %s to %s", requestId,
                destination);
          }

          // Reports false when the request ended before the input was exhausted, for example on a
          // PUT that failed partway through an upload.
          callback.finishedWithStream(readAllBytes.get());
        }
      });

    if(!isAsyncStream) {
      try {
        var callbackException = new AtomicReference<Throwable>();
        // Each pass reads up to 2048 bytes and queues them; the loop stops at end of input or once
        // a write callback has recorded a failure.
        do {
          var data = new byte[2048];
          var read = stream.read(data);
          if(read == -1) {
            readAllBytes.set(true);
            // Returning here still runs the finally block, which closes the content and ends the
            // request body.
            return;
          }
          provider.write(ByteBuffer.wrap(data, 0, read),
            Callback.from(Callback.NOOP, callbackException::set));
          provider.flush();
        }
        while(callbackException.get() == null);

        // A recorded IOException is rethrown as it is, and any other failure is wrapped, so the
        // single catch below logs both kinds.
        var e = callbackException.get();
        if(e instanceof IOException ioe)
          throw ioe;
        else
          throw new IOException("Error putting provider bytes", e);
      } catch (IOException e) {
        if(reportProviderErrors.get())
          LOG.error("failed to forward http data for upload %s", url);
      }
      finally {
        provider.close();
      }
    }
  }

}
