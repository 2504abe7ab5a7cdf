/*
 * Imports each media file under a job's source path and records every file's outcome on the job's
 * own list of media files. A rerun can resume: entries already marked COMPLETED are skipped. The
 * volatile state field follows the stages as run moves through them, so other threads can read it
 * through getState. cancel only sets a flag, which is checked before each file, so a file already
 * being imported always finishes. The zip file system opened in run is closed before cleanup, and
 * again in the finally block if an early exit left it open.
 */
package com.albenex.pss.importer;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.importer.profile.ImportProfileAdto;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.ImportFileUtil;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Runs one import job over its source (a directory tree, a zip file or a single file): the media
 * files are listed, each is probed (ffprobe, see {@link FileProbeHandler}) and the ones understood
 * are stored through the download pipeline ({@link ImportFileUtil}); then the source is cleaned up
 * as the profile says. The job's progress, files and state are updated on the job object; the
 * caller stores it.
 * <p>
 * Imported assets are stored under a device with the id {@code "import-" + profile name} (made by
 * the device logic on first use).
 * Files of a zip are read in place through a zip file system.
 */
public class ImportManager {

    private static final Log LOG = Log.makeLog();

    /**
     * The stages of an import; a job is created in INIT.
     */
    public enum ImportState {
        INIT, SCANNING, PROBING, IMPORTING, CLEANUP, COMPLETE, FAILED, CANCELLED
    }

    private final Logic logic;
    private final ImportJob job;
    private final ImportProfileAdto profile;
    private final AuditSession auditSession;
    private volatile ImportState state;
    private volatile boolean cancelled;

    public ImportManager(Logic logic, ImportJob job, AuditSession auditSession, ImportState initialState) {
        this.logic = logic;
        this.job = job;
        // A job without a profile gets a default ImportProfileAdto, so later reads of profile
        // fields never meet a null profile; fields left null are read as off or NONE.
        this.profile = job.getProfile() != null && job.getProfile().getProfile() != null
                ? job.getProfile().getProfile() : new ImportProfileAdto();
        this.auditSession = auditSession;
        // A non-null initial state lets the manager report a stage other than INIT before run
        // starts.
        this.state = initialState == null ? ImportState.INIT : initialState;
    }

    public ImportState getState() {
        return state;
    }

    public ImportJob getJob() {
        return job;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs the import to its end; the job's state tells the outcome.
     * @param onProgress - run after each file, to store and announce the job's progress (may be null)
     */
    public void run(Runnable onProgress) {
        Path source = Paths.get(job.getSourcePath());
        if (!Files.exists(source)) {
            // This is thrown before the job is marked as processing or running, so the job's state
            // is left as it was.
            throw new UiBundle.Exception(UiBundle.Key.AssetImportErrorSourceDirNotValid, job.getSourcePath());
        }
        job.setState(ImportJob.ImportJobState.PROCESSING);
        job.setRunning(true);
        FileSystem zipFs = null;
        try {
            state = ImportState.SCANNING;
            Path root = source;
            // A zip is opened as a directory tree only when the profile does not treat the zip
            // itself as the asset; otherwise the zip is imported as one file.
            if (Files.isRegularFile(source) && source.getFileName().toString().toLowerCase().endsWith(".zip")
                    && !Boolean.TRUE.equals(profile.zipIsAsset)) {
                zipFs = FileSystems.newFileSystem(source);
                root = zipFs.getPath("/");
            }
            List<Path> files = listFiles(root);
            if (files.isEmpty()) {
                // This exception is unchecked and is not one of the caught types, so it leaves run
                // as is; the finally block still clears running and closes the zip.
                throw new UiBundle.Exception(UiBundle.Key.AssetImportErrorUnspecifiedFile, job.getSourcePath());
            }
            List<ImportMediaFile> mediaFiles = job.getMediaFiles();
            int done = 0;
            int failed = 0;
            for (Path file : files) {
                if (cancelled) {
                    state = ImportState.CANCELLED;
                    job.setState(ImportJob.ImportJobState.CANCELLED);
                    return;
                }
                // When the source is a single file, relativize would give an empty path, so the
                // file name is used instead; for example, source /in/a.mp4 gives "a.mp4".
                String rel = file.equals(root) ? file.getFileName().toString() : root.relativize(file).toString();
                ImportMediaFile mediaFile = findOrAdd(mediaFiles, rel);
                // Files already COMPLETED by an earlier run are skipped, but they still count
                // toward done, so progress reaches 100.
                if (mediaFile.getState() != ImportMediaFile.ImportMediaFileState.COMPLETED) {
                    if (!importFile(file, rel, mediaFile)) {
                        failed++;
                    }
                }
                done++;
                // The percentage uses integer division; with 3 files it reports 33, 66 and then
                // 100.
                job.updateProgress(rel, done * 100 / files.size(), done, files.size());
                if (onProgress != null) {
                    onProgress.run();
                }
            }
            // With failOnFileFailure set, the job fails and cleanup is skipped, so the source
            // stays in place for another run.
            if (failed > 0 && Boolean.TRUE.equals(profile.failOnFileFailure)) {
                fail(failed + " of " + files.size() + " files could not be imported");
                return;
            }
            state = ImportState.CLEANUP;
            if (zipFs != null) {
                // Closed here so the zip is no longer held open when cleanup moves or deletes it;
                // setting it to null stops the finally block from closing it twice.
                zipFs.close();
                zipFs = null;
            }
            cleanup(source);
            state = ImportState.COMPLETE;
            job.setState(ImportJob.ImportJobState.COMPLETED);
            job.setJobCompletionTimeStamp(new java.util.Date());
            // When there are no failures this writes null, which clears any message left by an
            // earlier failed run.
            job.setErrorMessage(failed > 0 ? failed + " of " + files.size() + " files could not be imported" : null);
        } catch (IOException e) {
            LOG.error(e, "Import %s failed", job.getSignature());
            fail(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail("interrupted");
        } finally {
            job.setRunning(false);
            if (zipFs != null) {
                try {
                    zipFs.close();
                } catch (IOException e) {
                    LOG.warn("Closing zip of import %s: %s", job.getSignature(), e.getMessage());
                }
            }
        }
    }

    private void fail(String message) {
        state = ImportState.FAILED;
        job.setState(ImportJob.ImportJobState.FAILED);
        job.setErrorMessage(message);
        // Records when the failure happened; state and message are set together so getState and
        // the job agree.
        job.setLastFailedTimeStamp(new java.util.Date());
    }

    /**
     * A linear search by relative path; matching by path is what lets a rerun find and reuse the
     * entries of an earlier run.
     */
    private static ImportMediaFile findOrAdd(List<ImportMediaFile> mediaFiles, String rel) {
        for (ImportMediaFile f : mediaFiles) {
            if (rel.equals(f.getPath())) {
                return f;
            }
        }
        ImportMediaFile f = new ImportMediaFile(rel, null);
        mediaFiles.add(f);
        return f;
    }

    static List<Path> listFiles(Path root) throws IOException {
        if (!Files.isDirectory(root)) {
            // A single file is its own list; a directory returns a mutable copy of the walk.
            return List.of(root);
        }
        try (Stream<Path> s = Files.walk(root)) {
            // Hidden entries (names starting with '.') are dropped, and sorting by path string
            // keeps the same order on every run.
            return new ArrayList<>(s.filter(Files::isRegularFile)
                    .filter(p -> !p.getFileName().toString().startsWith("."))
                    .sorted(Comparator.comparing(Path::toString)).toList());
        }
    }

    /**
     * Probes and stores one file.
     * @return false when the file was not imported
     */
    private boolean importFile(Path file, String rel, ImportMediaFile mediaFile) throws InterruptedException {
        state = ImportState.PROBING;
        InitSettings initSettings = logic.getInitSettings();
        Path local = file;
        Path tempCopy = null;
        try {
            // A path from the zip file system does not have the "file" URI scheme, so its entry is
            // copied out to a temp file first.
            if (!"file".equals(file.toUri().getScheme())) {
                // a zip entry: ffprobe needs a real file
                tempCopy = Files.createTempFile(logic.getAppTempDir().toPath(), "import", "_" + file.getFileName());
                Files.copy(file, tempCopy, StandardCopyOption.REPLACE_EXISTING);
                local = tempCopy;
            }
            // The profile's size and bitrate limits decide how the probe judges the file's
            // conversion needs.
            FileProbeCapability capability = new FileProbeCapability(profile.videoResolutionLimit,
                    profile.videoTranscodeBitRate, profile.bmpSizeLimit, profile.gifSizeLimit,
                    com.albenex.pss.mediaserver.video.Mp4FileVideoSource.Mp4BoxSearchDepth.SHORT.maxReads);
            MediaFileConversionInfo info = FileProbeHandler.probeFileType(initSettings.getFfprobeTool(),
                    local.getFileName().toString(), local.toString(), capability, initSettings.enableHeicLib());
            // A null result means the probe did not recognise the file, so the file is marked
            // failed and nothing is stored.
            if (info == null) {
                mediaFile.setState(ImportMediaFile.ImportMediaFileState.FAILED);
                mediaFile.setErrorMessage("File type not recognised");
                return false;
            }
            mediaFile.setConversionInfo(info);
            state = ImportState.IMPORTING;
            DeviceController device = logic.deviceLogic().findOrAddDeviceController(importDeviceId());
            DownloadImpl download;
            try (InputStream in = Files.newInputStream(local)) {
                // The original file name is passed rather than the temp copy's, while the size and
                // bytes are read from the local copy.
                download = ImportFileUtil.importFile(device, file.getFileName().toString(), Files.size(local), in, null,
                        auditSession, null);
            }
            // Any download state other than sDone counts as a failure, and the download's status
            // becomes the file's error message.
            if (download.getState() != DownloadState.sDone) {
                mediaFile.setState(ImportMediaFile.ImportMediaFileState.FAILED);
                mediaFile.setErrorMessage(String.valueOf(download.getStatus()));
                return false;
            }
            mediaFile.setVideoFile(download.getMediaFile());
            mediaFile.setState(ImportMediaFile.ImportMediaFileState.COMPLETED);
            mediaFile.setErrorMessage(null);
            return true;
        } catch (IOException | RuntimeException e) {
            LOG.error(e, "Import %s: file %s failed", job.getSignature(), rel);
            mediaFile.setState(ImportMediaFile.ImportMediaFileState.FAILED);
            mediaFile.setErrorMessage(e.getMessage());
            return false;
        } finally {
            // The temp copy of a zip entry is removed whether the import succeeded or not; a
            // failed delete is only logged.
            if (tempCopy != null) {
                try {
                    Files.deleteIfExists(tempCopy);
                } catch (IOException e) {
                    LOG.warn("Cannot delete %s: %s", tempCopy, e.getMessage());
                }
            }
        }
    }

    private String importDeviceId() {
        // For example, profile "cams" gives device id "import-cams", and a job without a profile
        // name uses "import-default".
        return "import-" + (job.getProfileName() != null ? job.getProfileName() : "default");
    }

    /**
     * Applies the profile's clean-up mode to the source once imported.
     */
    private void cleanup(Path source) throws IOException {
        // A null mode means the source is left untouched.
        ImportProfileAdto.ImportCleanupMode mode = profile.cleanupMode == null ? ImportProfileAdto.ImportCleanupMode.NONE
                : profile.cleanupMode;
        switch (mode) {
            case DELETE -> deleteTree(source);
            case MOVE -> {
                if (profile.archivePath == null) {
                    // This is thrown after every file has been imported, so the assets stay stored
                    // even though the source is not moved.
                    throw new UiBundle.Exception(UiBundle.Key.AssetImportErrorArchivePathNotSet, job.getSourcePath());
                }
                Path target = Paths.get(profile.archivePath).resolve(source.getFileName());
                Files.createDirectories(target.getParent());
                // The source keeps its name under archivePath; for example, /in/batch goes to
                // archivePath/batch, replacing anything already there.
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // /in/batch becomes /in/batch.imported; without REPLACE_EXISTING an existing target
            // makes the move throw, and run then marks the job failed.
            case RENAME -> Files.move(source, source.resolveSibling(source.getFileName() + ".imported"));
            default -> {
            }
        }
    }

    static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> s = Files.walk(path)) {
            // Reverse path order deletes children before their parents; for example, /a/b/c.mp4
            // goes before /a/b, and /a/b before /a.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    /**
     * A zip file system for a resource inside a zip; the caller closes it.
     */
    static FileSystem openZip(Path zip) throws IOException {
        return FileSystems.newFileSystem(URI.create("jar:" + zip.toUri()), Map.of());
    }
}
