package com.albenex.pss.manager.logic.attachment;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps track of attachments uploaded in chunks. {@link #createFile} splits an attachment into
 * chunks, each with its own FILE_CHUNK attached file (its space reserved here) that the upload
 * servlet writes it into; once all chunks are in, the servlet joins them into the attachment and calls
 * {@link #cleanupChunkedFile}. Uploads left unfinished are forgotten after a while. The chunk
 * records themselves are never attached to anything, so the purge of old unattached files
 * removes them.
 */
public class AttachmentUploadLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * Chunk size. No setting names one for attachments; this is the asset import upload's default
     * (asset.import.upload.max.chunk.size).
     */
    static final long CHUNK_SIZE = 10L * 1024 * 1024;

    /**
     * An upload idle this long is forgotten (a plain choice: a day covers slow links and paused
     * clients).
     */
    static final long STALE_UPLOAD_MS = TimeUnit.HOURS.toMillis(24);

    private final Map<String, ChunkedAttachmentUploadFile> files = new ConcurrentHashMap<>();
    private ScheduledExecutorService executor;

    public AttachmentUploadLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void initialise() {
        executor = ThreadUtil.newSingleThreadScheduledExecutor("attachmentUploads", 0, true, false);
        executor.scheduleWithFixedDelay(this::forgetStaleUploads, 1, 1, TimeUnit.HOURS);
    }

    public void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        files.clear();
    }

    /**
     * Sets up the chunked upload of an attachment (already saved), saving a chunk file for each
     * chunk.
     * @param sha256 - checksum of the whole file, hex
     * @param size - size of the whole file in bytes
     * @param attachedFile - the attachment the chunks will be joined into
     */
    public ChunkedAttachmentUploadFile createFile(String sha256, long size, AttachedFile attachedFile) throws FilesystemFull, FileStoreUnavailableException {
        if (size < 0) {
            throw new IllegalArgumentException("Negative attachment size " + size);
        }
        List<AttachmentChunk> chunks = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = getContext()) {
            long offset = 0;
            int index = 0;
            do {
                long chunkSize = Math.min(CHUNK_SIZE, size - offset);
                AttachedFile chunkFile = new AttachedFile(attachedFile.getOriginalFileName(), AttachedFile.AttachmentType.FILE_CHUNK);
                ctxt.db.attachedFiles.save(chunkFile);
                logic.reservationHelper().doReserveSpace(ctxt, chunkFile, chunkSize, true, null);
                chunks.add(new AttachmentChunk(String.valueOf(index++), chunkSize, chunkFile));
                offset += chunkSize;
            } while (offset < size);
            ctxt.commit();
        }
        ChunkedAttachmentUploadFile file = new ChunkedAttachmentUploadFile(UUID.randomUUID().toString(), attachedFile, sha256, size, chunks);
        files.put(file.getFileId(), file);
        LOG.info("Chunked upload %s of attachment %s: %d bytes in %d chunks", file.getFileId(), attachedFile.getIdentifier(), size, chunks.size());
        return file;
    }

    /**
     * @return the upload with the id, or null when unknown (or finished)
     */
    public ChunkedAttachmentUploadFile getFile(String fileId) {
        return fileId == null ? null : files.get(fileId);
    }

    /**
     * Forgets a finished (or failed) upload.
     */
    public void cleanupChunkedFile(ChunkedAttachmentUploadFile file) {
        if (file != null && files.remove(file.getFileId()) != null) {
            LOG.info("Chunked upload %s finished", file.getFileId());
        }
    }

    private void forgetStaleUploads() {
        long now = System.currentTimeMillis();
        files.values().removeIf(file -> {
            boolean stale = now - file.getCreatedMs() > STALE_UPLOAD_MS;
            if (stale) {
                LOG.info("Forgetting unfinished chunked upload %s", file.getFileId());
            }
            return stale;
        });
    }
}
