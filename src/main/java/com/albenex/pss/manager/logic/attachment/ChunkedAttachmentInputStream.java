/*
 * Presents the chunks of an uploaded attachment as one continuous input stream, reading each
 * chunk's file-store file in the iterator's order. Only one chunk is open at a time.
 * openNextChunkStream closes the current stream and its locked file before it opens the next one.
 * A null currentStream marks that every chunk has been read. Both read methods move on to the next
 * chunk when the current one returns -1.
 */
package com.albenex.pss.manager.logic.attachment;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.Logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class ChunkedAttachmentInputStream extends InputStream {
    private final Logic logic;
    private final Iterator<AttachmentChunk> chunkIterator;
    private InputStream currentStream;
    private LockedFileStoreFile currentFile;

    public ChunkedAttachmentInputStream(Logic logic, ChunkedAttachmentUploadFile uploadFile) throws IOException {
        this.logic = logic;
        chunkIterator = uploadFile.getChunks().iterator();
        // Because the first chunk is opened here, an upload with no chunks leaves currentStream
        // null, and the first read returns -1 at once.
        openNextChunkStream();
    }

    private void openNextChunkStream() throws IOException {
        if (currentStream != null) {
            currentStream.close();
            // The locked file is released after its stream is closed. The two fields are set
            // together, so currentFile is non-null whenever currentStream is.
            currentFile.close();
        }

        if (chunkIterator.hasNext()) {
            AttachmentChunk nextChunk = chunkIterator.next();
            currentFile = logic.getLockedFileStoreFile(nextChunk.getChunkAttachedFile());
            currentStream = currentFile.read();
        } else {
            currentStream = null;
        }
    }

    @Override
    public int read() throws IOException {
        if (currentStream == null) {
            return -1;
        }

        int b = currentStream.read();

        if (b == -1) {
            openNextChunkStream();
            // The recursive call continues in the next chunk. Each empty chunk in a row adds one
            // more level of recursion before a byte or -1 comes back.
            return read();
        } else {
            return b;
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (currentStream == null) {
            return -1;
        }

        int totalRead = 0;

        // Reading crosses chunk boundaries until the requested span is full. For example, with len
        // 10 and 4 bytes left in the current chunk, it reads 4 bytes and then 6 from the next
        // chunk.
        while (len > 0) {
            int bytesRead = currentStream.read(buf, off, len);

            if (bytesRead == -1) {
                openNextChunkStream();

                if (currentStream == null) {
                    break;
                }
            } else {
                totalRead += bytesRead;
                off += bytesRead;
                len -= bytesRead;
            }
        }

        // Returns -1 only when nothing was read and all chunks are exhausted. A partial read at the
        // end of the last chunk returns its byte count, and a request of zero length returns 0.
        return totalRead == 0 && currentStream == null ? -1 : totalRead;
    }

    @Override
    public void close() throws IOException {
        if (currentStream != null) {
            currentStream.close();
            currentFile.close();
        }

        super.close();
    }
}
