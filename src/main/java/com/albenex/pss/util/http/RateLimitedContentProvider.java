package com.albenex.pss.util.http;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.Progress;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.AsyncContentProvider;
import org.eclipse.jetty.util.thread.Scheduler;

/**
 * Request body whose chunks are released only after the rate limiter's wait, driven by the
 * scheduler rather than by the consumer. Length is unknown, so -1 is reported.
 */
public class RateLimitedContentProvider implements AsyncContentProvider {
  private static final Log LOG = Log.makeLog();

  private static final int MIN_READ_SIZE = 400;

  private InputStream is;
  private HttpConnectionRateLimiter rateLimiter;
  private Scheduler scheduler;
  private int priority;
  private Progress readProgress;

  private MyIterator iterator;
  private Object lock = new Object();
  private Listener listener;
  private boolean paused;
  private boolean finished;
  private ByteBuffer chunk;

  public RateLimitedContentProvider(InputStream is, HttpConnectionRateLimiter rateLimiter, int priority, Progress readProgress, Scheduler scheduler) {
    this.is = is;
    this.rateLimiter = rateLimiter;
    this.scheduler = scheduler;
    this.priority = priority;
    this.readProgress = readProgress;
    this.iterator = new MyIterator();
    // The first read is also delayed, charged as if 250 bytes had been sent.
    int timeToWaitForNextChunkMs = rateLimiter.getTimeToWait(priority, 250);
    pauseFor(timeToWaitForNextChunkMs);
  }
  
  @Override
  public long getLength() {
    return -1;
  }

  @Override
  public Iterator<ByteBuffer> iterator() {
    return iterator;
  }

  @Override
  public void setListener(Listener listener) {
    synchronized (lock) {
      this.listener = listener;
    }
  }
  
  /**
   * Sets paused immediately; when the timer fires, a read happens only if the previous chunk was
   * already taken, otherwise next() triggers it.
   */
  private void pauseFor(int blockMs) {
    paused = true;
    scheduler.schedule(() -> {
      synchronized (lock) {
        paused = false;
        if (chunk == null) {
          readNext();
        }
      }
    }, blockMs, TimeUnit.MILLISECONDS);
  }
  
  /**
   * Called with lock held, no pending chunk and not paused. An IOException is treated as end of
   * content. Each successful read starts the next pause, so at most one chunk is buffered.
   */
  private void readNext() {
    assert chunk == null && !paused;
    byte[] buffer = null;
    int bytesRead = -1;
    try {
      int readLength = rateLimiter.getNextChunkSize(priority, MIN_READ_SIZE, 4096);
      buffer = new byte[readLength];
      bytesRead = is.read(buffer);
    } catch (IOException e) {
      LOG.error(e, "Error reading content");
    }
    if (bytesRead == -1) {
      finished = true;
    } else {
      if (readProgress != null) {
        readProgress.incrementDone(bytesRead);
      }
      int timeToWaitForNextChunkMs = rateLimiter.getTimeToWait(priority, bytesRead);
      pauseFor(timeToWaitForNextChunkMs);
      chunk = ByteBuffer.wrap(buffer, 0, bytesRead);
    }
    // Notifies Jetty that content or end-of-stream is available.
    if (listener != null) {
      listener.onContent();
    }
  }

  private class MyIterator implements Iterator<ByteBuffer> {
    @Override
    public boolean hasNext() {
      synchronized (lock) {
        return !finished;
      }
    }
    @Override
    public ByteBuffer next() {
      synchronized (lock) {
        // Returning null tells the async client no chunk is ready yet; it waits for onContent().
        if (chunk == null) {
          return null;
        } else {
          ByteBuffer result = chunk;
          chunk = null;
          if (!paused) {
            readNext();
          }
          return result;
        }
      }
    }
  }
}
