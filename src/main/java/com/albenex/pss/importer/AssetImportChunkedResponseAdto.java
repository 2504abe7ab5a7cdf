package com.albenex.pss.importer;

import com.albenex.pss.importer.chunked.UploadStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a chunked upload session for the client: the session id and, for each file, its
 * status and the chunks it is to be sent in.
 */
public class AssetImportChunkedResponseAdto {

    public String sessionId;
    public List<FileInfoAdto> files = new ArrayList<>();

    /**
     * A file of the session and its chunks.
     */
    public static class FileInfoAdto {
        public String id;
        public String name;
        public UploadStatus status;
        public List<ChunkInfoAdto> chunks = new ArrayList<>();
    }

    /**
     * A chunk: its id, size in bytes and status.
     */
    public static class ChunkInfoAdto {
        public String id;
        public long size;
        public UploadStatus status;

        public ChunkInfoAdto(String id, long size, UploadStatus status) {
            this.id = id;
            this.size = size;
            this.status = status;
        }
    }

    public AssetImportChunkedResponseAdto(String sessionId) {
        this.sessionId = sessionId;
    }

    public void addFile(FileInfoAdto file) {
        files.add(file);
    }
}
