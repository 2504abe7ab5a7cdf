/*
 * Places one artefact made earlier in the job. It does nothing in a simulated run, and logs and
 * skips an optional artefact that is absent. Otherwise it hands the file to the offsite service
 * when the job has one, or copies it to a path below the output directory that resolve builds and
 * checks, then adds it to the job's export files with its copied size. The redaction, bytes and
 * file-space copy tasks also use resolve, so its path rules hold for the files they write too.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.model.ExportJobExportFile;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Copies a temp file made by another task into the export's output under a relative path (which
 * may name sub-directories), or into the offsite service the job's profile sends to, and records
 * it as a file of the export.
 */
public class CopyArtefactToExportDirTask extends ExportTask {

    private static final Log LOG = Log.makeLog();

    private final ExportTempFile artefact;
    private final String relativePath;
    private final boolean optional;
    private final ExportFileType fileType;
    private final ExportArtefactMetadata metadata;

    public CopyArtefactToExportDirTask(ExportTaskHelper helper, ExportTempFile artefact, String relativePath, ExportFileType fileType) {
        this(helper, artefact, relativePath, false, fileType, null);
    }

    /**
     * @param optional - true when the artefact may be missing (nothing is copied then)
     */
    public CopyArtefactToExportDirTask(ExportTaskHelper helper, ExportTempFile artefact, String relativePath, boolean optional,
            ExportFileType fileType) {
        this(helper, artefact, relativePath, optional, fileType, null);
    }

    public CopyArtefactToExportDirTask(ExportTaskHelper helper, ExportTempFile artefact, String relativePath, ExportFileType fileType,
            ExportArtefactMetadata metadata) {
        this(helper, artefact, relativePath, false, fileType, metadata);
    }

    private CopyArtefactToExportDirTask(ExportTaskHelper helper, ExportTempFile artefact, String relativePath, boolean optional,
            ExportFileType fileType, ExportArtefactMetadata metadata) {
        super(helper);
        this.artefact = artefact;
        this.relativePath = relativePath;
        this.optional = optional;
        this.fileType = fileType;
        this.metadata = metadata;
        addInput(artefact);
        // The second figure grows with the artefact's estimated size, one per 50,000 bytes with a
        // floor of 10: 5,000,000 bytes gives 100, and 100,000 bytes gives 10.
        addProgressStep("Copying " + relativePath, 100, Math.max(10, artefact.getEstimatedSize() / 50_000));
    }

    public ExportArtefactMetadata getMetadata() {
        return metadata;
    }

    public String getRelativePath() {
        return relativePath;
    }

    /**
     * The file at the relative path below the directory; ".." and absolute paths are refused.
     */
    static ExclusiveFileStoreFile resolve(ExclusiveFileStoreDir dir, String relativePath) throws IOException {
        // Backslashes count as separators, and Java's split drops trailing empty parts, so
        // "clips\a.mp4" gives [clips, a.mp4] and "a/" gives [a], which resolves to a file named a.
        String[] parts = relativePath.replace('\\', '/').split("/");
        ExclusiveFileStoreDir d = dir;
        for (int i = 0; i < parts.length - 1; i++) {
            // Empty and "." segments are skipped, so "x//./y.mp4" opens x and then the file y.mp4,
            // and a path with a leading slash still stays below dir.
            if (parts[i].isEmpty() || parts[i].equals(".")) {
                continue;
            }
            if (parts[i].equals("..")) {
                throw new IOException("Export path leaves the export directory: " + relativePath);
            }
            d = d.subdir(parts[i]);
        }
        String name = parts[parts.length - 1];
        // An empty path is stopped here: "" splits to one empty part and is refused as an invalid
        // name.
        if (name.isEmpty() || name.equals("..") || name.equals(".")) {
            throw new IOException("Invalid export file name: " + relativePath);
        }
        return d.file(name);
    }

    @Override
    protected void doRun() throws Throwable {
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }
        File source = artefact.getLocalFile();
        if (source == null || !source.exists()) {
            if (optional) {
                LOG.info("Export %s: nothing to copy to %s", helper.getJob().getSignature(), relativePath);
                advanceProgress();
                return;
            }
            throw new IOException("Export artefact " + artefact.getDescription() + " was not made");
        }
        // Offsite storage replaces the output directory, and this task does not add offsite files
        // to the job's export files.
        if (helper.getOffsiteService() != null) {
            helper.storeOffsite(source, relativePath, fileType, metadata);
            advanceProgress();
            return;
        }
        ExclusiveFileStoreFile target = resolve(helper.getOutputDir(), relativePath);
        long size = target.copyFrom(source).getSize();
        // The job's export files are added to while holding the job's lock, as the other copy
        // tasks do.
        synchronized (helper.getJob()) {
            helper.getJob().getExportFiles().add(new ExportJobExportFile(relativePath, fileType, size));
        }
        advanceProgress();
    }
}
