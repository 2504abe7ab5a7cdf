/*
 * Feeds a request body to the Jetty client from an InputStream, pacing chunks through an
 * HttpConnectionRateLimiter. read either returns a chunk at once or, when the limiter asks for a
 * pause, holds it in pendingChunk, returns null and schedules a wake-up. demand registers the
 * callback that this wake-up runs, or runs it at once if the wake-up has already fired. fail
 * records an external failure, closes the stream and releases a waiting demand so the next read
 * reports it.
 */
package com.albenex.pss.util.http;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.Progress;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.thread.Scheduler;

public class RateLimitedContent implements Request.Content
{
    private static final Log LOG = Log.makeLog();

    private static final int MIN_READ_SIZE = 400; // 0.4KB

    private final InputStream is;
    private final HttpConnectionRateLimiter rateLimiter;
    private final Scheduler scheduler;
    private final int priority;
    private final Progress readProgress;

    private boolean firstRead = true;

    /**
     * At most one callback can wait here; demand rejects a second one.
     */
    private Runnable demandCallback;
    private Throwable failure;
    private Content.Chunk pendingChunk;
    /**
     * Set when a delayed chunk becomes ready before any demand callback is registered, and
     * consumed by the next demand.
     */
    private boolean isReady;

    public RateLimitedContent(InputStream is,
                              HttpConnectionRateLimiter rateLimiter,
                              int priority,
                              Progress readProgress,
                              Scheduler scheduler)
    {
        this.is = is;
        this.rateLimiter = rateLimiter;
        this.scheduler = scheduler;
        this.priority = priority;
        this.readProgress = readProgress;
    }

    @Override
    public Content.Chunk read()
    {
        // Once a failure is recorded, every read returns a terminal failure chunk.
        if (failure != null)
            return Content.Chunk.from(failure, true);

        if (pendingChunk != null)
        {
            Content.Chunk chunk = pendingChunk;
            pendingChunk = null;
            return chunk;
        }

        try
        {
            // Each read allocates a fresh array of the size the limiter picks for this priority,
            // passing MIN_READ_SIZE and 4096. A later read therefore never overwrites an earlier
            // chunk's bytes.
            int readLength = rateLimiter.getNextChunkSize(priority, MIN_READ_SIZE,
                                                          4096);
            byte[] buffer = new byte[readLength];
            int bytesRead = is.read(buffer);
            if (bytesRead == -1)
            {
                IO.close(is);
                return Content.Chunk.EOF;
            }

            // the first read is padded by 250 to account for latency
            int timeToWaitForNextChunkMs =
                    rateLimiter.getTimeToWait(priority, bytesRead + (firstRead ? 250 : 0));
            firstRead = false;

            ByteBuffer dataBuffer = ByteBuffer.wrap(buffer, 0, bytesRead);
            Content.Chunk chunk = Content.Chunk.from(dataBuffer, false);
            // With a wait, the chunk is held back. Returning null tells Jetty no content is ready,
            // so it calls demand, and the scheduled task satisfies that demand after the wait; the
            // next read then returns pendingChunk. Progress for a delayed chunk is counted only
            // when the wait ends.
            if (timeToWaitForNextChunkMs > 0)
            {
                pendingChunk = chunk;

                // delay until next read
                scheduler.schedule( () ->
                {
                    if (readProgress != null)
                        readProgress.incrementDone(bytesRead);

                    Runnable callback = null;
                    synchronized (this)
                    {
                        if (demandCallback != null)
                        {
                            callback = demandCallback;
                            demandCallback = null;
                        }
                        else
                        {
                            isReady = true;
                        }
                    }
                    if (callback != null)
                    {
                        callback.run();
                    }
                }, timeToWaitForNextChunkMs, TimeUnit.MILLISECONDS);
                return null;
            }

            if (readProgress != null)
                readProgress.incrementDone(bytesRead);
            return chunk;
        }
        catch (Throwable t)
        {
            // A read or limiter error is kept in failure, so later reads repeat it.
            LOG.error(t, "Error reading content");
            failure = t;
            return Content.Chunk.from(t, true);
        }
    }

    @Override
    public void demand(Runnable runnable)
    {
        boolean runIt = false;
        synchronized (this)
        {
            if (isReady)
            {
                isReady = false;
                runIt = true;
            }
            else
            {
                // Only one outstanding demand is allowed at a time, so a second registration is a
                // usage error.
                if (demandCallback != null)
                    throw new IllegalStateException("Already a pending demand callback");
                demandCallback = runnable;
            }
        }
        if (runIt)
            runnable.run();
    }

    @Override
    public void fail(Throwable throwable)
    {
        LOG.error(throwable, "Content source failed externally");
        failure = throwable;
        try
        {
            is.close();
        }
        catch (IOException e)
        {
            LOG.warn("Failed to close InputStream after external failure", e);
        }

        Runnable callback = null;
        synchronized (this)
        {
            if (demandCallback != null)
            {
                callback = demandCallback;
                demandCallback = null;
            }
        }
        if (callback != null)
            callback.run();
    }
}
