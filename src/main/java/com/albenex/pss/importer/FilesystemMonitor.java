/*
 * Finds import work in one configured directory and hands each qualifying subdirectory to the
 * import process. A qualifying subdirectory is non-empty, matches the optional detection pattern,
 * is absent from the inherited skip set and holds any required file in its tree. A scan first
 * needs an unfrozen file store and a true result from resurrectImports. It then walks the listing
 * until it ends, a shutdown is flagged, or a job reports a failed space reservation.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FilesystemMonitor extends Monitor
{
    private static final Log           LOG = Log.makeLog();
    private final Path                 watchDir;
    private final Pattern              directoryDetectionPattern;
    private final String               requiresFilename;

    public FilesystemMonitor(Logic logic, ImportProfile importProfile)
    {
        super(logic, importProfile, "filesystem");
        // A missing monitorPath is rejected here, and a nonexistent, non-directory or unreadable
        // path just below, so watchDir is a readable directory when construction completes.
        if (this.importProfile.getProfile().monitorPath == null)
            throw new IllegalArgumentException("monitorPath not configured for profile : " + importProfile.getName());
        Path watchDir = Paths.get(this.importProfile.getProfile().monitorPath);
        if (watchDir == null || !Files.exists(watchDir) || !Files.isDirectory(watchDir) || !Files.isReadable(watchDir))
            throw new IllegalArgumentException("Invalid monitorPath (" + watchDir + ") for profile : " + importProfile.getName());
        this.watchDir = watchDir;
        if (this.importProfile.getProfile().monitorDetectionPattern != null)
            this.directoryDetectionPattern = Pattern.compile(this.importProfile.getProfile().monitorDetectionPattern);
        else
            this.directoryDetectionPattern = null;
        this.requiresFilename = this.importProfile.getProfile().requires;
    }

    @Override
    void scan(AutoImportService.ImportProcess importProcess)
    {
        try
        {
            try
            {
                // A FileStoreUnavailableException pauses only this scan; it is logged and the
                // directory is not listed.
                logic.checkNotFrozen();
            }
            catch (FileStoreUnavailableException e1)
            {
                LOG.info("Scanning of '%s' is paused. Reason : %s", watchDir, e1.getMessage());
                return;
            }
            if (!resurrectImports())
                return;
            LOG.info("Scanning: %s", watchDir);
            try (Stream<Path> s = Files.list(watchDir))
            {
                // Collecting first takes a snapshot, so directories created while imports run are
                // seen only by a later scan.
                for (Path filePath : s.collect(Collectors.toList()))
                {
                    if (isShutdown)
                        return;
                    if (!Files.isDirectory(filePath) || IoUtil.isDirEmpty(filePath))
                        continue;
                    String file = filePath.getFileName().toString();
                    // matches() needs the whole name to match, so a pattern job accepts job but
                    // not job1; a null pattern accepts every name.
                    if ((directoryDetectionPattern == null || directoryDetectionPattern.matcher(file).matches()) &&
                            !pathsToSkipDuringScan.contains(filePath.toString()))
                    {
                        LOG.info("Found import for processing : %s", file);
                        // The directory is not put in the skip set when the required file is
                        // missing, so the next scan checks it again.
                        if (requiresFilename != null && !foundInDir(filePath, requiresFilename))
                        {
                            LOG.info("Required import file ( %s ) is not yet present in directory tree. Skipping.", requiresFilename);
                            continue;
                        }
                        LOG.info("Processing : %s", file);
                        // Added before processing, so this and later scans pass over the directory
                        // while it stays in the set, whatever process returns.
                        pathsToSkipDuringScan.add(filePath.toString());
                        
                        ImportJob importJob = importProcess.process(filePath);
                        // A null job counts as success; a failed space reservation ends the scan
                        // and leaves the remaining directories for a later one.
                        if (importJob != null && importJob.hasFailedSpaceReservation())
                        {
                            LOG.info("Scan stopped. There may be filespace problems: %s", watchDir);
                            return;
                        }
                    }
                }
            }
            LOG.info("Scan complete: %s", watchDir);
        }
        catch (IOException ex)
        {
            LOG.error(ex, "Failed to scan: %s", watchDir);
        }
    }

    /**
     * Searches depth first: a non-directory matches when its trailing name elements equal
     * requiresFilename, so root/a/done.flag matches done.flag, and anyMatch stops at the first
     * hit. A listing error is logged and that subtree counts as not found.
     */
    static boolean foundInDir(Path rootPath, String requiresFilename)
    {
        if (!Files.isDirectory(rootPath))
            return rootPath.endsWith(requiresFilename);
        try (Stream<Path> stream = Files.list(rootPath))
        {
            return stream.anyMatch(sub -> foundInDir(sub, requiresFilename));
        }
        catch (IOException e)
        {
            LOG.error(e, "Error searching tree for %s at level %s: %s", requiresFilename, rootPath, e.getMessage());
        }
        return false;
    }
}
