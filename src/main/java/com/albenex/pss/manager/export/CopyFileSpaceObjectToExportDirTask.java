/*
 * Copies a stored device file to one of two places. When the job has an offsite service, it sends
 * a temporary local copy obtained while the store file is locked. Otherwise it copies the file
 * through the file storage logic to a resolved path below the output directory and records the
 * copied size as a media file of the job.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.ExportJobExportFile;
import com.albenex.pss.manager.model.FileSpaceObject;

/**
 * Copies a stored file (e.g. a video's original) from its file space into the export's output
 * (or the offsite service the job's profile sends to) under a relative path, and records it as a
 * media file of the export.
 */
public class CopyFileSpaceObjectToExportDirTask extends ExportTask {

    private final FileSpaceObject source;
    private final String relativePath;
    private final ExportArtefactMetadata metadata;

    public CopyFileSpaceObjectToExportDirTask(ExportTaskHelper helper, DeviceFile source, String relativePath,
            ExportArtefactMetadata metadata) {
        super(helper);
        this.source = source;
        this.relativePath = relativePath;
        this.metadata = metadata;
        // This uses the same sizing as the other copy tasks: one per 50,000 bytes of the file's
        // size, and at least 10.
        addProgressStep("Copying " + relativePath, 100, Math.max(10, source.safeGetSize() / 50_000));
    }

    public ExportArtefactMetadata getMetadata() {
        return metadata;
    }

    @Override
    protected void doRun() throws Throwable {
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }
        if (helper.getOffsiteService() != null) {
            // Resources close in reverse order, so the temp access is released before the store
            // file's lock, and the local file is used only inside this block.
            try (LockedFileStoreFile file = helper.getLogic().fileStorageLogic().getLockedStoreFile(source, false);
                 FileStoreTempAccess local = file.getTempAccess()) {
                helper.storeOffsite(local.getLocalFile(), relativePath, ExportFileType.MEDIA, metadata);
            }
            advanceProgress();
            return;
        }
        ExclusiveFileStoreFile target = CopyArtefactToExportDirTask.resolve(helper.getOutputDir(), relativePath);
        long size;
        try (LockedFileStoreFile file = helper.getLogic().fileStorageLogic().getLockedStoreFile(source, false)) {
            size = helper.getLogic().fileStorageLogic().copyFile(file, target).getSize();
        }
        // The lock on the stored file is already released here; only the job's list needs
        // guarding.
        synchronized (helper.getJob()) {
            helper.getJob().getExportFiles().add(new ExportJobExportFile(relativePath, ExportFileType.MEDIA, size));
        }
        advanceProgress();
    }
}
