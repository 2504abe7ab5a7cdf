/*
 * Lists the kinds of objects held in a file space. createInstance maps each kind to a new instance
 * of its class made with its no-argument constructor, so VIDEO_FILE gives a new VideoFile.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.transcription.TranscriptFile;

/**
 * Different types of file space objects.
 *
 */
public enum FileSpaceObjectType {

    ATTACHED_FILE, DEVICE_AUX_FILE, EXPORT_JOB, MOVING_FILE_SPACE_OBJECT, REPORT_JOB, VIDEO_FILE, BACKUP_FILE, ORIGINAL_FILE, TRANSCRIPT_FILE;

    /**
     * Every constant has a case; a constant added without one falls to the default and throws an
     * Error instead of returning null.
     */
    public FileSpaceObject createInstance() {
        switch (this) {
            case ATTACHED_FILE:             return new AttachedFile();
            case DEVICE_AUX_FILE:           return new DeviceAuxFile();
            case EXPORT_JOB:                return new ExportJob();
            case MOVING_FILE_SPACE_OBJECT:  return new MovingFileSpaceObject();
            case REPORT_JOB:                return new ReportJob();
            case VIDEO_FILE:                return new VideoFile();
            case BACKUP_FILE:               return new BackupFile();
            case ORIGINAL_FILE:             return new OriginalFile();
            case TRANSCRIPT_FILE:           return new TranscriptFile();
            default:                        throw new Error("Unknown FSO type: " + this);
        }
    }
}
