/*
 * Gives unlocked access to one stored file by passing each operation, with the file's path, to the
 * file space's controller. Existence, length and direct-file lookups turn plain I/O errors into
 * FileStoreUnavailableException with reason BROKEN, while an unavailable error from the controller
 * passes through unchanged. Streaming reads open a media stream, forward its data to the caller's
 * receiver and close it when the read ends. Slices and parent directories are built from the path
 * alone, without touching the store.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file in a file space, accessed without a lock.
 */
public class FileStoreFile extends FileStoreNode implements FileStoreReadable {

    public FileStoreFile(FileStoreController store, String name) {
        super(store, name);
    }

    public boolean exists() throws FileStoreUnavailableException {
        try {
            return store.exists(name);
        } catch (FileStoreUnavailableException e) {
            // Kept as thrown, so the controller's own reason is not replaced by BROKEN.
            throw e;
        } catch (IOException e) {
            throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, e.getMessage(), e);
        }
    }

    @Override
    public long getLength() throws FileStoreUnavailableException, FileNotFoundException {
        try {
            return store.getLength(name);
        } catch (FileStoreUnavailableException | FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, e.getMessage(), e);
        }
    }

    @Override
    public InputStream read() throws IOException, FileStoreUnavailableException {
        // Offset 0 with a null length reads from the start to the end of the file.
        return store.read(name, 0, null);
    }

    public InputStream read(long offset, Long length) throws IOException {
        return store.read(name, offset, length);
    }

    public MediaServerStream readMedia() throws IOException {
        return store.readMedia(name);
    }

    @Override
    public void readStream(StreamReadReceiver receiver) throws FileStoreUnavailableException {
        MediaServerStream stream;
        try {
            stream = store.readMedia(name);
        } catch (FileStoreUnavailableException e) {
            throw e;
        } catch (IOException e) {
            // A failure to open is reported through the receiver, as neither at end nor stopped
            // and with the message, instead of being thrown; only unavailability reaches the
            // caller.
            receiver.finished(false, false, e.getMessage());
            return;
        }
        // Start 0 and a null end stream the whole file.
        stream.streamRead(0, null, new StreamReadReceiver() {
            @Override
            public void receiveData(long fileOffset, java.nio.ByteBuffer data, ReceiveDataCompleteCallback callback) {
                receiver.receiveData(fileOffset, data, callback);
            }

            @Override
            public void finished(boolean eof, boolean stopped, String error) {
                // The media stream is closed on every outcome, since this wrapper holds the only
                // reference to it.
                stream.close();
                receiver.finished(eof, stopped, error);
            }
        }, null);
    }

    @Override
    public FileStoreFileSlice unsafeSlice(long offset, long length) {
        // No bounds check against the file length here; the slice clamps its length when it is
        // read.
        return new FileStoreFileSlice(this, offset, length);
    }

    /**
     * The local file, or null when the store has none (object stores, encrypted file spaces).
     */
    public File getDirectAccessFile() throws FileStoreUnavailableException {
        try {
            return store.getDirectAccessFile(name);
        } catch (FileStoreUnavailableException e) {
            throw e;
        } catch (IOException e) {
            throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, e.getMessage(), e);
        }
    }

    /**
     * The last path element.
     */
    public String nameWithoutPath() {
        int slash = name.lastIndexOf('/');
        // Example: "a/b/c.mp4" gives "c.mp4"; a name with no slash is returned as it is.
        return slash < 0 ? name : name.substring(slash + 1);
    }

    /**
     * The directory holding this file.
     */
    public FileStoreDir parent() {
        int slash = name.lastIndexOf('/');
        // Example: "a/b/c.mp4" gives directory "a/b", and "c.mp4" gives "", the file space root.
        return new FileStoreDir(store, slash < 0 ? "" : name.substring(0, slash));
    }
}
