package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.attachment.AttachmentChunk;
import com.albenex.pss.manager.logic.attachment.ChunkedAttachmentUploadFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Web API JSON telling a client how to upload an attachment in chunks: the id of the chunked
 * upload and, for each chunk, the ids to put in the chunk's upload path
 * (chunk/FILE_ID/CHUNK_ID/attachment/ATTACHMENT_ID), the part of the file it covers and its state.
 */
public class AttachedFileChunkedFileInfoAdto {

    /** One chunk of the upload. */
    public static class ChunkAdto {
        public String chunkId;
        /** Id of the attachment the chunk is stored in. */
        public Long attachmentId;
        /** Position of the chunk's first byte in the file. */
        public long offset;
        /** Number of bytes in the chunk. */
        public long length;
        public boolean complete;
    }

    public String fileId;
    public long size;
    public List<ChunkAdto> chunks = new ArrayList<>();

    public AttachedFileChunkedFileInfoAdto() {
    }

    public static AttachedFileChunkedFileInfoAdto from(ChunkedAttachmentUploadFile file) {
        AttachedFileChunkedFileInfoAdto result = new AttachedFileChunkedFileInfoAdto();
        result.fileId = file.getFileId();
        result.size = file.getSize();
        // Chunks are listed in file order, so each starts where the previous one ends.
        long offset = 0;
        for (AttachmentChunk chunk : file.getChunks()) {
            ChunkAdto c = new ChunkAdto();
            c.chunkId = chunk.getChunkId();
            c.attachmentId = chunk.getChunkAttachedFile() == null ? null : chunk.getChunkAttachedFile().getId();
            c.offset = offset;
            c.length = chunk.getSize();
            offset += c.length;
            c.complete = chunk.isComplete();
            result.chunks.add(c);
        }
        return result;
    }
}
