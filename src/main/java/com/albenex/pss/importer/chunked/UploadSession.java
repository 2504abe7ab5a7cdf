/*
 * Tracks one chunked upload tied to an ImportSession. The constructor builds an UploadFile for
 * each requested file, keyed by file id, and registers each id with the import session. Each
 * update() refreshes the idle timestamp that isExpired() checks, and logs progress counted from
 * completed chunks. Chunk and file paths are resolved inside the session's temp directory. After
 * cancel(), getFile returns null and update does nothing.
 */
package com.albenex.pss.importer.chunked;

import com.albenex.pss.importer.AssetImportChunkedRequestAdto;
import com.albenex.pss.importer.AssetImportChunkedResponseAdto;
import com.albenex.pss.importer.ImportSession;
import com.albenex.pss.util.Log;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UploadSession {
    private static final Log LOG = Log.makeLog();
    private final ImportSession importSession;
    private final Map<String, UploadFile> files = new HashMap<>();
    private final long maxChunkSize;
    /**
     * Set only by update(); isExpired() measures idle time from this value.
     */
    private long lastModified;
    /**
     * lastLogged and lastProgress together limit how often progress is logged.
     */
    private long lastLogged;
    private int lastProgress;
    private boolean cancelled;

    public UploadSession(ImportSession importSession, AssetImportChunkedRequestAdto requestAdto, long maxChunkSize) {
        this.importSession = importSession;
        this.maxChunkSize = maxChunkSize;
        configure(requestAdto);
        // Without this call lastModified would stay 0, and isExpired() would report a new session
        // as expired at once.
        this.update();
    }

    private void configure(AssetImportChunkedRequestAdto requestAdto) {
        if (requestAdto.files != null) {
            for (var file : requestAdto.files) {
                var uploadFile = UploadFile.createFile(file.id, file.name, Checksum.from(file.checksum), file.size, file.lastModified, maxChunkSize);
                // A repeated id replaces the earlier entry in the map, but addFile is still called
                // for both.
                files.put(uploadFile.getFileId(), uploadFile);
                importSession.addFile(uploadFile.getFileId());
            }
        }
    }

    public UploadFile getFile(String fileId) {
        if (cancelled) return null;
        return files.get(fileId);
    }

    public long getTotalSize() {
        return files.values().stream().mapToLong(UploadFile::getSize).sum();
    }

    public int getFileCount() {
        return files.size();
    }

    public Collection<UploadFile> getFiles() {
        return files.values();
    }

    public boolean isComplete() {
        return files.values().stream().allMatch(UploadFile::isComplete);
    }

    public final void update() {
        if (cancelled) return;
        var time = System.currentTimeMillis();
        lastModified = time;
        // Every update marks the import session to be kept alive.
        getImportSession().keepAlive = true;
        int progress = progress();
        // Logs at most once per 10 seconds, and only when the percentage has changed. Since
        // lastLogged starts at 0, the first eligible call always passes the time check.
        if (time - lastLogged > 10 * 1000 && lastProgress != progress) {
            lastLogged = time;
            lastProgress = progress;
            LOG.info("Chunked upload session progress for import %s : %s - %d%%", getImportJobSignature(), getSessionId(), progress);
        }
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - lastModified > ChunkedFileUploadService.IDLE_SESSION_TIMEOUT_MS;
    }

    public final ImportSession getImportSession() {
        return importSession;
    }

    public AssetImportChunkedResponseAdto toResponseAdto() {
        var responseAdto = new AssetImportChunkedResponseAdto(importSession.id);
        for (var file : files.values()) {
            responseAdto.addFile(file.toResponseFileInfoAdto());
        }
        return responseAdto;
    }

    public Path getChunkDir(String fileId) {
        return resolveInSessionDir(fileId + "_chunks");
    }

    public Path getFilePath(UploadFile file) {
        return resolveInSessionDir(file.getMappedName());
    }

    private Path resolveInSessionDir(String name) {
        // Both paths are normalized so that names with ".." are judged by where they actually
        // land.
        Path base = importSession.importTemp.getTempPath().resolve(importSession.id).normalize();
        Path resolved = base.resolve(name).normalize();
        // For example, "../x" resolves outside base and is rejected, and "." resolves to base
        // itself and is also rejected.
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalArgumentException("Invalid file path in chunked session: " + name);
        }
        return resolved;
    }

    final public String getSessionId() {
        return importSession.id;
    }

    final public String getImportJobSignature() {
        // Falls back to the session id when no import job is attached.
        if (importSession.importJob != null) {
            return importSession.importJob.getSignature();
        }
        return getSessionId();
    }

    public ImportSession.ImportFile getImportFile(String fileId) {
        return importSession.get(fileId);
    }

    final public int progress() {
        long totalChunkCount = files.values().stream().mapToLong(UploadFile::getChunkCount).sum();
        // With no files, or files with no chunks, this returns 0 and avoids division by zero.
        if (totalChunkCount == 0) {
            return 0;
        }
        long completedChunkCount = files.values().stream().flatMap(file -> file.getChunks().stream()).filter(FileChunk::isComplete).count();
        // Integer division rounds down, so 2 of 3 chunks done gives 66.
        return (int) (completedChunkCount * 100 / totalChunkCount);
    }

    public void cancel() {
        cancelled = true;
    }
}
