package com.albenex.pss.util.http;

import com.albenex.pss.util.Progress;

import java.io.InputStream;

import org.eclipse.jetty.util.thread.Scheduler;

/**
 * Request body whose chunks are released only after the rate limiter's wait, driven by the
 * scheduler rather than by the consumer. Length is unknown, so -1 is reported.
 * <p>
 * The same as {@link RateLimitedContent}, under another name.
 */
public class RateLimitedContentProvider extends RateLimitedContent {

  public RateLimitedContentProvider(InputStream is, HttpConnectionRateLimiter rateLimiter, int priority, Progress readProgress, Scheduler scheduler) {
    super(is, rateLimiter, priority, readProgress, scheduler);
  }
}
