package com.albenex.pss.importer.task;

import com.albenex.pss.manager.logic.PssFileType;

/**
 * Which file of an import job a {@link FileProbeImportTask} probes, as the core sends it to a
 * worker: a file on disk at path, or, when zipPath is set, the entry path inside the zip file
 * zipFilename in the folder zipPath.
 */
public class FileProbeDetails {
    public String path;
    public String zipPath;
    public String zipFilename;
    public String filename;
    public PssFileType fileType;

    public FileProbeDetails() {
    }

    public FileProbeDetails(String path, String zipPath, String zipFilename, String filename, PssFileType fileType) {
        this.path = path;
        this.zipPath = zipPath;
        this.zipFilename = zipFilename;
        this.filename = filename;
        this.fileType = fileType;
    }
}
