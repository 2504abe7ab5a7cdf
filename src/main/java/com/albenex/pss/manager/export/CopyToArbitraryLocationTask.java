/*
 * Copies either a stored video or another task's temp output to a path outside the export temp
 * area. The constructor used sets exactly one of video and artefact, and the artefact constructor
 * registers it as an input so its producing task runs first. doRun creates missing parent
 * directories, copies, then completes its single progress step; in a simulated run it only
 * advances progress.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.VideoFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a stored video, or a temp file made by another task, to a file outside the file spaces
 * (e.g. an automatic export's output path); the directories are made as needed.
 */
public class CopyToArbitraryLocationTask extends ExportTask {

    private final VideoFile video;
    private final ExportTempFile artefact;
    private final File target;

    public CopyToArbitraryLocationTask(ExportTaskHelper helper, VideoFile video, File target) {
        super(helper);
        this.video = video;
        this.artefact = null;
        this.target = target;
        // Progress weight is one unit per 50,000 bytes with a floor of 10: a 2,000,000-byte video
        // gives 40, a 100,000-byte one gives 10.
        addProgressStep("Copying " + video.getName(), 100, Math.max(10, video.safeGetSize() / 50_000));
    }

    public CopyToArbitraryLocationTask(ExportTaskHelper helper, ExportTempFile artefact, File target) {
        super(helper);
        this.video = null;
        this.artefact = artefact;
        this.target = target;
        addInput(artefact);
        addProgressStep("Copying " + target.getName(), 100, Math.max(10, artefact.getEstimatedSize() / 50_000));
    }

    @Override
    protected void doRun() throws Throwable {
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }
        // A bare file name has no parent, so no directories are made for it.
        if (target.getParentFile() != null) {
            Files.createDirectories(target.getParentFile().toPath());
        }
        if (video != null) {
            // try-with-resources releases the store file lock as soon as the copy ends or fails.
            try (LockedFileStoreFile file = helper.getLogic().fileStorageLogic().getLockedStoreFile(video, false)) {
                file.copyTo(target);
            }
        } else {
            File source = artefact.getLocalFile();
            // By now the artefact's producer should have written it; if the file is absent, the
            // task ends with an IOException.
            if (source == null || !source.exists()) {
                throw new IOException("Export artefact " + artefact.getDescription() + " was not made");
            }
            // REPLACE_EXISTING overwrites a file already at the target instead of failing.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        advanceProgress();
    }
}
