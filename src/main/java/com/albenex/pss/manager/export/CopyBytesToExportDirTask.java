package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.model.ExportJobExportFile;

import java.io.ByteArrayInputStream;

/**
 * Writes the given bytes (e.g. a confirmation or commit file) to the export's output (or the
 * offsite service the job's profile sends to) under a relative path and records it as a text
 * file of the export.
 */
public class CopyBytesToExportDirTask extends ExportTask {

    private final String relativePath;
    private final byte[] content;

    public CopyBytesToExportDirTask(ExportTaskHelper helper, String relativePath, byte[] content) {
        super(helper);
        this.relativePath = relativePath;
        this.content = content;
        addProgressStep("Writing " + relativePath, 1, 10);
    }

    @Override
    protected void doRun() throws Throwable {
        if (helper.shouldRunTaskEvenForSimulatedRun() && helper.getOffsiteService() != null) {
            helper.storeOffsite(content, relativePath);
        } else if (helper.shouldRunTaskEvenForSimulatedRun()) {
            ExclusiveFileStoreFile target = CopyArtefactToExportDirTask.resolve(helper.getOutputDir(), relativePath);
            long size = target.copyFrom(new ByteArrayInputStream(content)).getSize();
            synchronized (helper.getJob()) {
                helper.getJob().getExportFiles().add(new ExportJobExportFile(relativePath, ExportFileType.TEXT, size));
            }
        }
        advanceProgress();
    }
}
