package com.albenex.pss.mediaserver;

/**
 * A media session as the media servlet sees it: kept alive while it is used, with the origin its
 * responses allow and whether responses may be cached.
 */
public abstract class MediaSession {

    private volatile long lastTouched = System.currentTimeMillis();

    /**
     * Marks the session as in use now.
     */
    public void touch() {
        lastTouched = System.currentTimeMillis();
    }

    public long getLastTouched() {
        return lastTouched;
    }

    /**
     * Whether responses may carry an etag so clients can cache them.
     */
    public abstract boolean allowCaching();

    /**
     * The origin allowed on responses (for example http://pss.example:8080), or null.
     */
    public abstract String getOrigin();
}
