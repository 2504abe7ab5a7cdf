package com.albenex.pss.manager.logic.ccvault2;

import com.albenex.pss.manager.logic.ccvault.upload.FileUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.logic.ccvault2.upload.FileUploadResponse;

import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.model.evidence.UploadLinksResponseAdto;
import com.albenex.pss.manager.model.evidence.UploadResponseWrapperAdto;

import org.eclipse.jetty.http.HttpMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An upload answer of either vault version mapped to one form: the files to send, each with its
 * chunks. A version 1 answer describes one file.
 */
public class FileMappedUpload {
    public final List<FileData> files;
    /** The recording group of an evidence upload; null for the vault versions. */
    public String groupId;
    /** The path under which the upload is completed and verified (relative to the vault host). */
    public String path;

    public FileMappedUpload(FileUpload upload) {
        FileData file = new FileData();
        file.name = upload.fileName;
        file.chunks = upload.chunks != null ? upload.chunks : new ArrayList<>();
        for (var c : file.chunks) {
            file.fileSize = Math.max(file.fileSize, c.chunkStart + c.length);
        }
        this.files = Collections.singletonList(file);
        this.path = upload.path;
    }

    public FileMappedUpload(FileUploadResponse response) {
        this.files = response.files != null ? response.files : Collections.emptyList();
        this.path = response.path;
    }

    /**
     * The evidence service's upload answer: each file with the links its chunks are sent to (PUT;
     * the upload is completed under uploads/{uploadId}, as a version 1 upload under its path).
     * groupId is the recording group the files belong to, or null.
     */
    public FileMappedUpload(UploadLinksResponseAdto links, String groupId) {
        this.groupId = groupId;
        this.path = links != null && links.uploadId != null ? "uploads/" + links.uploadId : null;
        List<FileData> mapped = new ArrayList<>();
        if (links != null && links.files != null) {
            for (UploadLinksResponseAdto.FileUploadLinksAdto f : links.files) {
                FileData file = new FileData();
                file.name = f.name;
                file.chunks = new ArrayList<>();
                if (f.chunks != null) {
                    for (UploadLinksResponseAdto.ChunkUploadLinkAdto c : f.chunks) {
                        Chunk chunk = new Chunk();
                        chunk.method = HttpMethod.PUT;
                        chunk.url = c.url;
                        chunk.chunkStart = c.offset;
                        chunk.length = c.size;
                        file.chunks.add(chunk);
                        file.fileSize = Math.max(file.fileSize, c.offset + c.size);
                    }
                }
                mapped.add(file);
            }
        }
        this.files = mapped;
    }

    /** The evidence service's upload answer in its envelope; an empty envelope gives no files. */
    public FileMappedUpload(UploadResponseWrapperAdto wrapper) {
        this(wrapper != null ? wrapper.upload : null, null);
    }
}
