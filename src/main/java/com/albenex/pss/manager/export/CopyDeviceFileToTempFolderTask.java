package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.DeviceFile;

import java.io.File;

/**
 * Copies a stored file (a video or its original) into the export's temp directory, under its own
 * name, for tasks that upload or package it. {@link #makeOutput()} declares the temp files; the
 * copy is made when the task runs.
 */
public class CopyDeviceFileToTempFolderTask extends ExportTask {

    protected final DeviceFile file;
    private ExportTempFile singleFile;

    public CopyDeviceFileToTempFolderTask(ExportTaskHelper helper, DeviceFile file) {
        super(helper);
        this.file = file;
        addProgressStep("Copying " + file.getName(), 100, Math.max(10, file.safeGetSize() / 50_000));
    }

    /** Declares the temp file(s) the task makes. */
    public void makeOutput() {
        if (singleFile == null) {
            singleFile = new ExportTempFile(this, false, file.getName(), file.safeGetSize(), true);
        }
    }

    /** The copy of the file; null before {@link #makeOutput()}. */
    public ExportTempFile getSingleFile() {
        return singleFile;
    }

    @Override
    protected void doRun() throws Throwable {
        if (singleFile != null && helper.shouldRunTaskEvenForSimulatedRun()) {
            File target = singleFile.getNamedTargetFile(file.getName(), true);
            try (LockedFileStoreFile stored = helper.getLogic().fileStorageLogic().getLockedStoreFile(file, false)) {
                stored.copyTo(target);
            }
        }
        advanceProgress();
    }
}
