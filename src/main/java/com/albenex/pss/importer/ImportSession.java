package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportTemp;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An import being uploaded by a client: its id (also the name of its directory in the import
 * temp space), the temp space reserved for it, the import job once made, the files expected and
 * which of them have arrived. keepAlive is set while uploads are active.
 */
public class ImportSession {

    public final String id;
    public ImportTemp importTemp;
    public ImportJob importJob;
    public volatile boolean keepAlive;

    private final Map<String, ImportFile> files = new LinkedHashMap<>();

    /**
     * A file expected in the import; its path is set once it has fully arrived.
     */
    public static class ImportFile {
        public final String fileId;
        public volatile Path path;

        public ImportFile(String fileId) {
            this.fileId = fileId;
        }

        public boolean isReceived() {
            return path != null;
        }
    }

    public ImportSession(String id, ImportTemp importTemp) {
        this.id = id;
        this.importTemp = importTemp;
    }

    public synchronized void addFile(String fileId) {
        files.putIfAbsent(fileId, new ImportFile(fileId));
    }

    public synchronized ImportFile get(String fileId) {
        return files.get(fileId);
    }

    public synchronized Collection<ImportFile> getFiles() {
        return Collections.unmodifiableCollection(files.values());
    }

    /**
     * True when every expected file has arrived.
     */
    public synchronized boolean allFilesReceived() {
        return files.values().stream().allMatch(ImportFile::isReceived);
    }
}
