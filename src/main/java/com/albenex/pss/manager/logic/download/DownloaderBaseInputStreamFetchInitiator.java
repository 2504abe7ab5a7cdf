package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.UploadInitiation;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Base for fetches that this server reads itself from a stream (a device's HTTP or SSH service, a
 * local file): the stream is opened at the resume point and handed to the pipe that waits for the
 * request, as an agent's upload would be. Such sources give no signatures.
 */
public abstract class DownloaderBaseInputStreamFetchInitiator implements DownloaderFileFetchInitiator {
    private static final Log LOG = Log.makeLog();

    protected final Logic logic;
    protected final String taskName;

    protected DownloaderBaseInputStreamFetchInitiator(Logic logic, String taskName) {
        this.logic = logic;
        this.taskName = taskName;
    }

    /** Opens the source so that its first byte is the one at startOffset. */
    protected abstract InputStream openInputStream(long startOffset) throws IOException;

    protected void closeInputStream(InputStream is) throws IOException {
        if (is != null) {
            is.close();
        }
    }

    @Override
    public void initiateUploadAsync(UploadInitiation initiation, Consumer<String> closed) {
        Thread t = new Thread(() -> transfer(initiation, closed), "fetch-" + taskName);
        t.setDaemon(true);
        t.start();
    }

    private void transfer(UploadInitiation initiation, Consumer<String> closed) {
        InputStream is;
        try {
            is = openInputStream(initiation.getResumePoint());
        }
        catch (IOException e) {
            LOG.warn("Could not open %s for %s: %s", initiation.getElement(), taskName, e.getMessage());
            closeQuietly(null);
            closed.accept("Could not open source: " + e.getMessage());
            return;
        }
        try {
            // Read synchronously, so the callback has run when this returns.
            logic.getDownloadManager().getMasterDownloadRequestRegistry().incomingStream(initiation.getRequestId(), is,
                    false, false, allBytesRead -> {
                        closeQuietly(is);
                        // A stream not read to the end is a premature close, which pauses the pipe
                        // for a retry rather than failing it.
                        closed.accept(null);
                    });
        }
        catch (RuntimeException e) {
            LOG.error(e, "Transfer failed for %s", taskName);
            closeQuietly(is);
            closed.accept("Transfer failed: " + e.getMessage());
        }
    }

    private void closeQuietly(InputStream is) {
        try {
            closeInputStream(is);
        }
        catch (IOException e) {
            LOG.warn("Error closing source of %s: %s", taskName, e.getMessage());
        }
    }

    @Override
    public void retrieveSignature(Consumer<DownloadSignatureRetrievalResult> signatureConsumer) {
        signatureConsumer.accept(DownloadSignatureRetrievalResult.unsupported());
    }
}
