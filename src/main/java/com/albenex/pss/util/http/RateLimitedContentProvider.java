package com.albenex.pss.util.http;

import com.albenex.pss.util.Progress;

import java.io.InputStream;

import org.eclipse.jetty.util.thread.Scheduler;

/**
 * Request body whose chunks are released only after the rate limiter's wait, driven by the
 * scheduler rather than by the consumer. Length is unknown, so -1 is reported.
 * <p>
 * The Jetty 9 content provider of this name became {@link RateLimitedContent} with the Jetty 12
 * client; this name is kept for its callers and behaves the same.
 */
public class RateLimitedContentProvider extends RateLimitedContent {

  public RateLimitedContentProvider(InputStream is, HttpConnectionRateLimiter rateLimiter, int priority, Progress readProgress, Scheduler scheduler) {
    super(is, rateLimiter, priority, readProgress, scheduler);
  }
}
