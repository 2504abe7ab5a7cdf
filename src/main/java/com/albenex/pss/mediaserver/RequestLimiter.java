package com.albenex.pss.mediaserver;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Limits how many thumbnail requests and how many playback requests the media server works on at
 * once (mediaserver.rate.limit.thumbs / .playback). A request that gets a token holds its place
 * until the token is released when the request completes; other forms are not limited.
 */
public class RequestLimiter {

    private final int maxThumbs;
    private final int maxPlayback;
    private final AtomicInteger thumbs = new AtomicInteger();
    private final AtomicInteger playback = new AtomicInteger();

    /**
     * A place taken by one request; release it once (later calls do nothing).
     */
    public static class RequestLimitToken {
        private final AtomicInteger counter;
        private final AtomicBoolean released = new AtomicBoolean();

        RequestLimitToken(AtomicInteger counter) {
            this.counter = counter;
        }

        public void release() {
            if (counter != null && released.compareAndSet(false, true)) {
                counter.decrementAndGet();
            }
        }
    }

    public RequestLimiter(int maxThumbs, int maxPlayback) {
        this.maxThumbs = maxThumbs;
        this.maxPlayback = maxPlayback;
    }

    /**
     * @return a token for the request, or null when too many requests of its kind are running
     */
    public RequestLimitToken canProcessRequest(MediaResourceForm form) {
        switch (form.getKind()) {
            case THUMBNAIL:
                return take(thumbs, maxThumbs);
            case PLAYBACK:
                return take(playback, maxPlayback);
            default:
                return new RequestLimitToken(null);
        }
    }

    private static RequestLimitToken take(AtomicInteger counter, int max) {
        while (true) {
            int current = counter.get();
            if (current >= max) {
                return null;
            }
            if (counter.compareAndSet(current, current + 1)) {
                return new RequestLimitToken(counter);
            }
        }
    }
}
