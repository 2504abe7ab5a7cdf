/*
 * Copies the original file of each incident video not stored as a directory, or the video itself
 * when it has none, into an ORIGINAL directory of an already built DVD file structure. The
 * constructor sizes the output as the input estimate plus every video's size and registers one
 * progress step. doRun then hands on the input directory as the output.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Adds the incident's original footage (the recorded files, or the stored videos when there is no
 * original) to a DVD file structure, in an ORIGINAL directory beside VIDEO_TS.
 */
public class AddOriginalFootageToDvdStructureTask extends ExportTask {

    private final ExportTempFile input;
    private final ExportTempFile fileStructure;

    public AddOriginalFootageToDvdStructureTask(ExportTaskHelper helper, ExportTempFile input) {
        super(helper);
        this.input = input;
        addInput(input);
        long size = input.getEstimatedSize();
        for (VideoFile v : helper.getIncident().getAllVideoFiles(true)) {
            size += v.safeGetSize();
        }
        this.fileStructure = new ExportTempFile(this, true, "DVD file structure with originals", size, true);
        // The step weight is one unit per 50,000 bytes, with a minimum of 10; for example,
        // 2,000,000 bytes gives 40.
        addProgressStep("Adding original footage", 100, Math.max(10, size / 50_000));
    }

    public ExportTempFile getFileStructure() {
        return fileStructure;
    }

    @Override
    protected void doRun() throws Throwable {
        File dir = input.getLocalFile();
        if (dir == null) {
            throw new IOException("DVD file structure was not made");
        }
        // The structure is extended in place and handed on under the new temp file.
        fileStructure.setLocalFile(dir);
        // Simulated runs still hand on the directory, so later tasks see an output, but nothing is
        // copied.
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }
        File originals = new File(dir, "ORIGINAL");
        Files.createDirectories(originals.toPath());
        Set<String> names = new HashSet<>();
        for (VideoFile video : helper.getIncident().getAllVideoFiles(true)) {
            if (video.isStoredAsDirectory()) {
                continue;
            }
            OriginalFile original = helper.getOriginalFile(video);
            DeviceFile file = original != null ? original : video;
            String name = ExportFilenameSanitiser.sanitiseFileName(file.getName());
            // Clashing names get a counter prefix on the sanitised name: a second clip.mp4 becomes
            // 1_clip.mp4, and a third becomes 2_clip.mp4.
            for (int i = 1; !names.add(name); i++) {
                name = i + "_" + ExportFilenameSanitiser.sanitiseFileName(file.getName());
            }
            // The store file stays locked only during the copy, and try-with-resources releases it
            // even when the copy fails.
            try (LockedFileStoreFile stored = helper.getLogic().fileStorageLogic().getLockedStoreFile(file, false)) {
                stored.copyTo(new File(originals, name));
            }
            // Cancellation is checked after each file, so a cancel takes effect between copies.
            helper.checkCancelled();
        }
        advanceProgress();
    }
}
