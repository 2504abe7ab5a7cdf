/*
 * Packs the job's export files found under an output directory into a single zip, then deletes the
 * originals. Every relative path is resolved against the directory, and one that cannot be
 * resolved aborts the task before anything is written. Missing files are skipped with a warning.
 * Progress has two steps, zipping and removal. Runs the helper marks as not to be run do no work.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.ExportJobExportFile;
import com.albenex.pss.util.FileNameResolveException;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CreateZipExportDirTask extends ExportTask {

    private static final Log LOG = Log.makeLog();

    private Path zipOutputFile;
    private Path outputDir;

    public CreateZipExportDirTask(ExportTaskHelper helper, Path outputDir, Path zipOutputFile) {
        super(helper);
        this.zipOutputFile = zipOutputFile;
        // Normalised once so the startsWith checks and relativize calls below compare like with
        // like.
        this.outputDir = outputDir.toAbsolutePath().normalize();
        addProgressStep("Creating zip file", 1000);
        addProgressStep("Removing files", 1000);
    }

    @Override
    protected void doRun() throws Throwable {
        List<ExportJobExportFile> exportFiles = helper.getJob().getExportFiles();
        // Only one progress step is advanced here and nothing is zipped or deleted.
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }

        LOG.info("Zipping the following files : %s", exportFiles);
        List<Path> files = new ArrayList<>();
        for (ExportJobExportFile exportFile : exportFiles) {
            Path file;
            try {
                // Resolution failure throws IOException, so no zip is created and no file is
                // deleted.
                file = FileUtil.safeResolveFileName(outputDir, exportFile.getRelativePath());
            } catch (FileNameResolveException | IllegalArgumentException e) {
                LOG.error("Path traversal attempt detected in export file: %s", exportFile.getRelativePath());
                throw new IOException("Export file path is outside output directory: " + exportFile.getRelativePath(), e);
            }
            if (Files.exists(file)) {
                files.add(file);
            } else {
                LOG.warn("File %s does not exist", file);
            }
        }

        if (files.isEmpty()) {
            LOG.warn("No files to zip");
            advanceProgress();
            return;
        }
        createAndPopulateZipFile(files, zipOutputFile);
        // Deletion starts only after the zip stream has been closed successfully.
        advanceProgress();

        // Only delete files that lie strictly inside the export directory
        for (Path file: files) {
            Path normalisedFile = file.toAbsolutePath().normalize();
            // The equality test stops the output directory itself from being deleted even though
            // it starts with itself.
            if (normalisedFile.startsWith(outputDir) && !normalisedFile.equals(outputDir)) {
                LOG.info("Deleting zipped file : %s", file);
                Files.delete(file);
            } else {
                throw new IOException("Attempted to delete file outside export directory: " + file);
            }
        }
    }

    void createAndPopulateZipFile(List<Path> files, Path zipFilePath) throws IOException {
        try(ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFilePath))) {
            for (Path file: files) {
                // Entry names are paths relative to the output directory with forward slashes,
                // e.g. sub\a.mp4 becomes sub/a.mp4.
                String zipEntryName = outputDir.relativize(file).toString().replace('\\', '/');
                ZipEntry entry = new ZipEntry(zipEntryName);
                zos.putNextEntry(entry);
                Files.copy(file, zos);
                zos.closeEntry();
            }
        }
    }
}
