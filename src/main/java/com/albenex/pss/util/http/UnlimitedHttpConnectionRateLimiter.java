package com.albenex.pss.util.http;

/**
 * A rate limiter that does not limit: the largest chunks and no waiting.
 */
public class UnlimitedHttpConnectionRateLimiter implements HttpConnectionRateLimiter {

    @Override
    public int getNextChunkSize(int priority, int minSize, int maxSize) {
        return maxSize;
    }

    @Override
    public int getTimeToWait(int priority, int bytesSent) {
        return 0;
    }
}
