package com.albenex.pss.manager.httpresource;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.jetty.io.EofException;

/**
 * Streams one locked file of a file space to a GET response as it is, and releases the lock
 * once it has been sent (or the client went away).
 */
public class StreamingFileOutput implements StreamingOutput, Closeable {
    private static final Log LOG = Log.makeLog();

    private final LockedFileStoreFile file;

    public StreamingFileOutput(LockedFileStoreFile file) {
        this.file = file;
    }

    @Override
    public void write(OutputStream output) throws IOException, WebApplicationException {
        try (InputStream is = file.read()) {
            IoUtil.copyInputStreamToOutputStream(is, output, 4096);
        } catch (EofException e) {
            LOG.error("Error sending file: %s", e.getMessage());
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        IoUtil.close(file);
    }
}
