/*
 * Presents a file read from an external agent as one continuous InputStream that survives broken
 * or short source streams. Each read loops on waitForInputStream, which, when no stream is
 * attached and no request is pending, creates a StreamManagerFileReadRequest at the current
 * readOffset and hands it to the DownloadInitiator; handleReadRequestResult later attaches the
 * delivered stream and wakes the waiter. bytesRead advances the offset and pushes the deadline
 * forward, and any failure drops the stream so the next pass requests a new one. All state is
 * guarded by the object's monitor, and fatalError ends the download for every waiter.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream providing bytes read from an ExternalAgent.
 */
public class ExternalAgentDownloadInputStream extends InputStream
{
    /**
     * The deadline is moved forward by this much whenever bytes arrive, so it limits time without
     * progress rather than total download time.
     */
    private static final long TIMEOUT_MS = 180_000;
    /**
     * Backoff grows per consecutive request: the first two go out at once, the third waits 500 ms,
     * the fourth 1000 ms; reading any byte resets the count.
     */
    private static final long BACKOFF_PER_ATTEMPT_MS = 500;

    public interface DownloadInitiator
    {
        void initiateFileRead(FileReadRequest request);
    }

    private static final Log LOG = Log.makeLog();

    private final ExternalAgentDownloadStreamManager streamManager;
    private final DownloadInitiator downloadInitiator;
    private long readOffset;
    private long expectedLength;
    private FileReadRequest readRequest;
    private InputStream stream;
    private boolean anyBytesReadWithThisStream;
    private Runnable streamFinishedCallback;
    private boolean done;
    private String error;
    private long timeout;
    private int attempts = 0;

    public ExternalAgentDownloadInputStream(ExternalAgentDownloadStreamManager streamManager,
            DownloadInitiator downloadInitiator, long readOffset, long expectedLength)
    {
        this.streamManager = streamManager;
        this.downloadInitiator = downloadInitiator;
        this.readOffset = readOffset;
        this.expectedLength = expectedLength;
        this.timeout = System.currentTimeMillis() + TIMEOUT_MS;
    }

    public synchronized void shutdown()
    {
        if (!done) fatalError("Shutting down");
    }

    /**
     * If the current stream fails or ends early, a new read is requested from the
     * current offset and reading continues on the new stream.
     */
    @Override
    public synchronized int read() throws IOException
    {
        while (waitForInputStream())
        {
            try
            {
                int result = stream.read();
                if (bytesRead(result == -1? -1 : 1)) return result;
            }
            catch (IOException e)
            {
                handleIoException(e);
            }
        }

        return -1;
    }

    @Override
    public synchronized int read(byte[] b) throws IOException
    {
        while (waitForInputStream())
        {
            try
            {
                int result = stream.read(b);
                if (bytesRead(result)) return result;
            }
            catch (IOException e)
            {
                handleIoException(e);
            }
        }

        return -1;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        while (waitForInputStream())
        {
            try
            {
                int result = stream.read(b, off, len);
                if (bytesRead(result)) return result;
            }
            catch (IOException e)
            {
                handleIoException(e);
            }
        }

        return -1;
    }

    @Override
    public synchronized void close()
    {
        if (!done) fatalError(null);
    }

    private boolean waitForInputStream() throws IOException
    {
        try
        {
            while (!done)
            {
                if (stream != null) return true;
                else if (readRequest != null)
                {
                    long now = System.currentTimeMillis();
                    // The extra 10 ms keeps the wait argument above zero, since wait(0) would
                    // block with no limit, and makes the next pass land past the deadline.
                    if (now > timeout) fatalError("No progress made in 180 seconds");
                    else wait(timeout - now + 10);
                }
                else
                {
                    if (attempts > 1)
                    {
                        wait((attempts -1) * BACKOFF_PER_ATTEMPT_MS);
                        // wait releases the monitor, so shutdown or close may have ended the
                        // download during the backoff; no new request is issued then.
                        if (done) continue;
                    }
                    attempts++;
                    // The request resumes at readOffset, so bytes already returned are not asked
                    // for again.
                    readRequest = new StreamManagerFileReadRequest(streamManager, readOffset, this::handleReadRequestResult);
                    downloadInitiator.initiateFileRead(readRequest);
                }
            }
        }
        catch (InterruptedException e)
        {
            fatalError("Read interrupted");
            Thread.currentThread().interrupt(); // the read is just gonna throw now and it's proper we keep the interrupt flag set
        }

        // Reaching this point means done is set; a normal end or close leaves error null, so the
        // caller's read returns -1 rather than throwing.
        if (error != null) throw new IOException(error);
        return false;
    }

    /* Called when bytes have been read OR when the end of stream has been reached */
    private boolean bytesRead(int read)
    {
        if (read == -1)
        {
            // we don't want to give up if file length is known and we have more to read,
            // the stream can restart.
            closeCurrentInputStream(false);
            // End of stream before the expected length causes a restart only if this stream gave
            // at least one byte, so a source that keeps sending nothing cannot loop forever; a stream
            // that gave nothing fails the short download.
            if (readOffset < expectedLength)
            {
                if (!anyBytesReadWithThisStream) fatalError("Stream ended after " + readOffset + " of " + expectedLength + " bytes");
                return false;
            }
            done = true;
            return true;
        }

        if (read > 0)
        {
            // Progress restarts the deadline and the backoff count.
            timeout = System.currentTimeMillis() + TIMEOUT_MS;
            attempts = 0;
            anyBytesReadWithThisStream = true;
        }
        // A zero-byte read leaves the offset unchanged but is still returned to the caller as a
        // result.
        readOffset += read;
        return true;
    }

    private void handleIoException(IOException e)
    {
        // The exception is not rethrown: dropping the stream without setting done makes the read
        // loop request a fresh stream from the current offset.
        closeCurrentInputStream(true);
    }

    private void closeCurrentInputStream(boolean killSocket)
    {
        IoUtil.close(stream);
        stream = null;

        if (streamFinishedCallback != null)
        {
            try
            {
                // The callback runs once per attached stream and is then cleared, so a later close
                // does not run it again.
                streamFinishedCallback.run();
            }
            catch (Throwable t)
            {
                LOG.error(t, "Error calling upload handler finishedCallback");
            }

            streamFinishedCallback = null;
        }
    }

    private void fatalError(String error)
    {
        closeCurrentInputStream(true);
        this.done = true;
        this.error = error;
        if (readRequest != null) readRequest.close(null);
        // Wakes threads blocked in waitForInputStream so they see done and stop.
        notifyAll();
    }

    private synchronized boolean handleReadRequestResult(FileReadRequest req, String fatalError,
                                       InputStream stream, Runnable finishedCallback)
    {
        // Only the request currently awaited is accepted; a result for a superseded request, or
        // after the download ended, returns false and changes nothing.
        if (readRequest == req && !done)
        {
            readRequest = null;
            // If neither an error nor a stream is supplied, readRequest is simply cleared and the
            // next wait pass issues a new request.
            if (fatalError != null)
            {
                this.error = fatalError;
                done = true;
            } else if (stream != null)
            {
                this.stream = stream;
                // Each new stream starts with no bytes read, so an immediate end of stream on it
                // fails a short download instead of looping.
                anyBytesReadWithThisStream = false;
                this.streamFinishedCallback = finishedCallback;
            }

            notifyAll();
            return true;
        } else return false;
    }
}
