package com.albenex.pss.manager.logic.evidencecom;

import com.albenex.pss.manager.export.ExportArtefactMetadata;

import java.io.File;
import java.io.InputStream;

/**
 * One file to upload as an evidence item: read from a file, or else from a stream that the caller
 * owns, with its size, the name it gets at the service and the export metadata it came from.
 */
public class EvidenceComUpload {
    public final File file;
    public final InputStream stream;
    public final long size;
    public final String targetFileName;
    public final ExportArtefactMetadata metadata;

    public EvidenceComUpload(File file, InputStream stream, long size, String targetFileName, ExportArtefactMetadata metadata) {
        this.file = file;
        this.stream = stream;
        this.size = size;
        this.targetFileName = targetFileName;
        this.metadata = metadata;
    }

    public boolean hasMetadata() {
        return metadata != null;
    }

    @Override
    public String toString() {
        return "EvidenceComUpload [targetFileName=" + targetFileName + ", size=" + size + "]";
    }
}
