package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.VideoFile;

import java.util.Date;

/**
 * A file an export uploads to an offsite service: a stored video, or a temp file another task
 * makes, the name it is uploaded under, the time it covers and an optional side file (location
 * track, metadata).
 */
public class OffsiteUploadExportFile {
    public final VideoFile videoFile;
    public final ExportTempFile artefact;
    public final String name;
    public final Date start;
    public final Date end;
    public final ExportTempFile sideFile;

    public OffsiteUploadExportFile(VideoFile videoFile, ExportTempFile artefact, String name, Date start, Date end, ExportTempFile sideFile) {
        this.videoFile = videoFile;
        this.artefact = artefact;
        this.name = name;
        this.start = start;
        this.end = end;
        this.sideFile = sideFile;
    }

    /** Declares the temp files of the export file as inputs of the task that uploads it. */
    void addInputsTo(ExportTask task) {
        task.addInput(artefact);
        task.addInput(sideFile);
    }

    @Override
    public String toString() {
        return name;
    }
}
