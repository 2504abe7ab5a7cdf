package com.albenex.pss.util.http;

/**
 * Shares out the bandwidth of uploads: says how much a request of a given priority may send
 * next, and how long it must then wait.
 */
public interface HttpConnectionRateLimiter {

    /** The size of the next chunk to send, from minSize to maxSize bytes. */
    int getNextChunkSize(int priority, int minSize, int maxSize);

    /** Milliseconds to wait after sending the given number of bytes. */
    int getTimeToWait(int priority, int bytesSent);
}
