package com.albenex.pss.importer;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.chunked.UploadFile;
import com.albenex.pss.importer.chunked.UploadSession;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ImportJobFilter;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The asset imports: makes and runs import jobs (see {@link ImportManager}), keeps track of the
 * running ones, re-runs failed automatic jobs for the monitors, deletes jobs, runs the automatic
 * import monitors of the import profiles ({@link AutoImportService}), and hands out the import
 * temp space that uploaded files wait in.
 */
public class ImportLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    private final Map<Long, ImportManager> runningJobs = new ConcurrentHashMap<>();
    private final Map<Path, FileSystem> zipFileSystems = new ConcurrentHashMap<>();
    private final Object jobLock = new Object();
    private AutoImportService autoImportService;
    private ExecutorService executor;
    private volatile boolean shutdown;

    public ImportLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public synchronized void start() {
        shutdown = false;
        executor = Executors.newFixedThreadPool(Math.max(1, getInitSettings().getMaxConcurrentImports()), r -> {
            Thread t = new Thread(r, "import-job");
            t.setDaemon(true);
            return t;
        });
        startAutoImports();
    }

    private void startAutoImports() {
        List<ImportProfile> profiles;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            profiles = ctxt.db.importProfiles.findAllSortedByName();
        }
        autoImportService = new AutoImportService(logic);
        autoImportService.start(profiles, profile -> path -> {
            try {
                return createImportJob(path.toString(), null, profile, ImportManager.ImportState.INIT, null,
                        AuditSession.SYSTEM, false);
            } catch (UiBundle.Exception e) {
                LOG.error(e, "Automatic import of %s failed: %s", path, e.getResourceKey());
                return null;
            }
        });
    }

    /**
     * Stops the monitors and starts them again over the current profiles.
     */
    public synchronized void restartAutoImports() {
        if (autoImportService != null) {
            autoImportService.shutdown();
        }
        if (!shutdown) {
            startAutoImports();
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
        if (autoImportService != null) {
            autoImportService.shutdown();
            autoImportService = null;
        }
        runningJobs.values().forEach(ImportManager::cancel);
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        for (FileSystem fs : zipFileSystems.values()) {
            try {
                fs.close();
            } catch (IOException e) {
                LOG.warn("Closing zip file system: %s", e.getMessage());
            }
        }
        zipFileSystems.clear();
    }

    /**
     * Makes an import job for the source and runs it.
     * @param sourcePath - directory, zip or file to import
     * @param owner - owner of the imported assets (may be null)
     * @param initialState - the stage the import starts in
     * @param metadata - extra metadata for the import (may be null; not used by the plain import)
     * @param async - true to run the job in the background and return at once; false to return
     *              once it has finished
     * @throws UiBundle.Exception when the job cannot be made or the source is not valid
     */
    public ImportJob createImportJob(String sourcePath, PssUserOrGroup owner, ImportProfile profile,
            ImportManager.ImportState initialState, Map<String, String> metadata, AuditSession auditSession, boolean async) {
        throwIfShuttingDown();
        if (sourcePath == null || !Files.exists(Path.of(sourcePath))) {
            throw new UiBundle.Exception(UiBundle.Key.AssetImportErrorSourceDirNotValid, sourcePath);
        }
        if (profile == null) {
            throw new UiBundle.Exception(UiBundle.Key.AssetImportErrorConfigurationProblem, sourcePath);
        }
        ImportJob job = new ImportJob(sourcePath, owner);
        job.setSignature(ImportJob.generateSignature());
        job.setProfile(profile);
        job.setProfileName(profile.getName());
        job.setAutomatic(profile.isAutomatic() && auditSession == AuditSession.SYSTEM);
        job.setState(ImportJob.ImportJobState.QUEUED);
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.importJobs.save(job);
            ctxt.commit();
        }
        listeners.fireImportJobAdded(job);
        return runJob(job, auditSession, initialState, async);
    }

    private ImportJob runJob(ImportJob job, AuditSession auditSession, ImportManager.ImportState initialState, boolean async) {
        ImportManager manager = new ImportManager(logic, job, auditSession, initialState);
        synchronized (jobLock) {
            if (runningJobs.putIfAbsent(job.getId(), manager) != null) {
                return job;
            }
        }
        Runnable run = () -> {
            try {
                manager.run(() -> saveJob(job));
            } catch (UiBundle.Exception e) {
                job.setState(ImportJob.ImportJobState.FAILED);
                job.setErrorMessage(String.valueOf(e.getResourceKey()));
                job.setLastFailedTimeStamp(DateUtil.getNow());
                if (!async) {
                    throw e;
                }
            } finally {
                runningJobs.remove(job.getId());
                job.setRunning(false);
                saveJob(job);
            }
        };
        if (async && executor != null) {
            executor.submit(run);
        } else {
            run.run();
        }
        return job;
    }

    /**
     * Stores the (detached) job with its files, unless it was deleted meanwhile.
     */
    private void saveJob(ImportJob job) {
        try {
            boolean deleted;
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                ImportJob stored = ctxt.db.importJobs.get(job.getId());
                deleted = stored == null || stored.isDeleted();
            }
            if (!deleted) {
                try (PssHibernateThreadContext ctxt = getContext()) {
                    ctxt.db.importJobs.save(job);
                    ctxt.commit();
                }
            }
        } catch (RuntimeException e) {
            LOG.error(e, "Cannot store import job %s", job.getSignature());
        }
        listeners.fireImportJobUpdated(job);
    }

    public ImportJob getImportJob(String signature) {
        if (signature == null) {
            return null;
        }
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.importJobs.findAll().stream()
                    .filter(j -> signature.equals(j.getSignature()))
                    .findFirst().orElse(null);
        }
    }

    public boolean isRunningJob(ImportJob job) {
        return job != null && job.getId() != null && runningJobs.containsKey(job.getId());
    }

    /**
     * The failed automatic jobs of the profile that are neither running nor deleted, oldest first.
     */
    public List<ImportJob> findAutomaticJobsForResurrection(ImportProfile importProfile) {
        List<ImportJob> result = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            for (ImportJob job : ctxt.db.importJobs.findAll()) {
                if (job.isAutomatic() && !job.isDeleted() && job.getProfile() != null
                        && Objects.equals(job.getProfile().getId(), importProfile.getId())
                        && (job.getState() == ImportJob.ImportJobState.FAILED
                            || job.getState() == ImportJob.ImportJobState.QUEUED
                            || job.getState() == ImportJob.ImportJobState.PROCESSING)) {
                    result.add(job);
                }
            }
        }
        result.sort((a, b) -> DateUtil.compare(a.getJobCreationTimeStamp(), b.getJobCreationTimeStamp()));
        return result;
    }

    /**
     * Gives up on an automatic job that failed too often: it stays failed and is no longer retried.
     */
    public void failJobMaxRetries(ImportJob job, Integer maxRetries) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            ImportJob stored = ctxt.db.importJobs.get(job.getId());
            if (stored != null) {
                stored.setState(ImportJob.ImportJobState.FAILED);
                stored.setAutomatic(false);
                stored.setErrorMessage("Failed after " + maxRetries + " retries"
                        + (stored.getErrorMessage() != null ? ": " + stored.getErrorMessage() : ""));
                ctxt.db.importJobs.update(stored);
                job.setAutomatic(false);
                job.setErrorMessage(stored.getErrorMessage());
            }
            ctxt.commit();
        }
        listeners.fireImportJobUpdated(job);
    }

    /**
     * Runs a failed job again (counting a retry) and returns it once it has finished.
     */
    public ImportJob resurrectImportJob(ImportJob job) {
        ImportJob stored;
        try (PssHibernateThreadContext ctxt = getContext()) {
            stored = ctxt.db.importJobs.findWithJoins(job.getId());
            if (stored == null) {
                ctxt.commit();
                return job;
            }
            stored.setRetries(stored.getRetries() + 1);
            stored.setState(ImportJob.ImportJobState.QUEUED);
            stored.getMediaFiles().size();
            ctxt.db.importJobs.update(stored);
            ctxt.commit();
        }
        LOG.info("Resurrecting import job %s (retry %s)", stored.getSignature(), stored.getRetries());
        try {
            return runJob(stored, AuditSession.SYSTEM, ImportManager.ImportState.INIT, false);
        } catch (UiBundle.Exception e) {
            if (e.getResourceKey() == UiBundle.Key.AssetImportErrorFailedToReserveSpace) {
                stored.setFailedSpaceReservation(true);
            }
            return stored;
        }
    }

    public void deleteJob(ImportJob job, AuditSession auditSession) {
        ImportManager running = runningJobs.get(job.getId());
        if (running != null) {
            running.cancel();
        }
        ImportJob stored;
        try (PssHibernateThreadContext ctxt = getContext()) {
            stored = ctxt.db.importJobs.get(job.getId());
            if (stored == null || stored.isDeleted()) {
                ctxt.commit();
                return;
            }
            stored.setState(ImportJob.ImportJobState.DELETED);
            stored.setJobDeletionTimeStamp(DateUtil.getNow());
            ctxt.db.importJobs.update(stored);
            ctxt.commit();
        }
        LOG.info("Import job %s deleted", stored.getSignature());
        listeners.fireImportJobDeleted(stored);
    }

    /**
     * Reserves import temp space and makes its directory.
     * @param fileCount - number of files to hold
     * @param bytes - space to reserve
     * @param forUpload - true when the files are uploaded by a client (logged only)
     * @throws UiBundle.Exception when the space cannot be reserved or the directory made
     */
    public ImportTemp createImportTempForImportFiles(int fileCount, long bytes, boolean forUpload) {
        ImportTemp importTemp = new ImportTemp(UUID.randomUUID().toString());
        try {
            logic.reserveSpaceForImportTemp(importTemp, Math.max(1, bytes));
        } catch (FileStoreUnavailableException | FilesystemFull e) {
            throw new UiBundle.Exception(e, UiBundle.Key.AssetImportErrorFailedToReserveSpace);
        }
        try {
            Files.createDirectories(importTemp.getTempPath());
        } catch (IOException | RuntimeException e) {
            logic.unreserveImportTempFileSpace(importTemp);
            throw new UiBundle.Exception(e, UiBundle.Key.AssetImportErrorCreatingTempDir);
        }
        LOG.info("Import temp %s for %s files (%s bytes)%s", importTemp.getPath(), fileCount, bytes, forUpload ? " for upload" : "");
        return importTemp;
    }

    /**
     * Deletes the temp directory and releases its space.
     */
    public void cleanupTempStorage(ImportTemp importTemp) {
        if (importTemp == null) {
            return;
        }
        try {
            if (importTemp.getFileSpace() != null) {
                ImportManager.deleteTree(importTemp.getTempPath());
            }
        } catch (IOException e) {
            LOG.error(e, "Cannot delete import temp %s", importTemp);
        } finally {
            logic.unreserveImportTempFileSpace(importTemp);
        }
    }

    /**
     * The file system of a zip that import resources are read from; opened once and kept.
     * @param zipPath - the zip, or the directory holding it
     * @param zipFilename - the zip's file name when zipPath is its directory
     */
    public FileSystem getFileSystemForResource(Path zipPath, String zipFilename) throws IOException {
        Path zip = zipFilename != null && Files.isDirectory(zipPath) ? zipPath.resolve(zipFilename) : zipPath;
        Path key = zip.toAbsolutePath().normalize();
        FileSystem fs = zipFileSystems.get(key);
        if (fs == null || !fs.isOpen()) {
            synchronized (zipFileSystems) {
                fs = zipFileSystems.get(key);
                if (fs == null || !fs.isOpen()) {
                    fs = ImportManager.openZip(key);
                    zipFileSystems.put(key, fs);
                }
            }
        }
        return fs;
    }

    /**
     * A file of a chunked upload has fully arrived: it is marked received in its import session.
     */
    public void updateImportFile(UploadSession session, UploadFile file) {
        com.albenex.pss.importer.ImportSession.ImportFile importFile = session.getImportFile(file.getFileId());
        if (importFile == null) {
            session.getImportSession().addFile(file.getFileId());
            importFile = session.getImportFile(file.getFileId());
        }
        importFile.path = session.getFilePath(file);
        session.getImportSession().keepAlive = true;
        LOG.info("Import %s: file %s received", session.getImportJobSignature(), file.getName());
    }

    /**
     * The first page of import jobs the filter lets through, newest first, with the number of all
     * jobs that match. The filter is an in-memory test, so the jobs are read and tested here.
     */
    public PagedSearchResults<ImportJob> findImportJobs(ImportJobFilter filter, int pageSize) {
        List<ImportJob> matching = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            if (filter.id != null) {
                ImportJob job = ctxt.db.importJobs.findWithJoins(filter.id);
                if (job != null && filter.matches(job)) {
                    matching.add(job);
                }
            } else {
                for (ImportJob job : ctxt.db.importJobs.findAll()) {
                    if (filter.matches(job)) {
                        matching.add(job);
                    }
                }
            }
        }
        matching.sort(Comparator.comparing(ImportJob::getJobCreationTimeStamp, Comparator.nullsLast(Comparator.reverseOrder())));
        List<ImportJob> page = pageSize > 0 && matching.size() > pageSize ? new ArrayList<>(matching.subList(0, pageSize)) : matching;
        return new PagedSearchResults<>(new PagedSearchSpec(0, pageSize), page, matching.size());
    }
}
