/*
 * Daemon thread that periodically dumps the main database, and optionally an ECMS database, into
 * backup files held in file-space storage, then prunes older backups. Each pass of run clears the
 * earlier failure warning and decides whether a backup is due, either because the interval since
 * timeOfPreviousBackup has passed or because one was forced. It then runs purgeIncompleteBackups,
 * doBackup and purgeOldBackups in that order and publishes status clones to the listeners. Between
 * passes it waits up to a minute on mutex; requestEarlyBackup wakes that wait, and shutdown clears
 * running, interrupts and joins. Build it with create, then start it.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.backups.EcmsDatabaseNameProvider;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreTempWriteAccess;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.monitor.BackupThreadFailWarning;
import com.albenex.pss.manager.webserver.api.dto.BackupStatusAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;

public class BackupThread extends Thread
{
    private static final Log LOG = Log.makeLog();
    
    /**
     * Longest sleep between passes; this also sets how quickly a postponed or failed backup is
     * retried.
     */
    private static final long WAKEUP_INTERVAL = 60 * 1000; // 1 minute
    private static final String DB_FILENAME_FORMAT = "pss-db-%s.sql.gz";
    private static final String ECMS_DB_FILENAME_FORMAT = "ecms-db-%s-%s.sql.gz";
    private static final String DATE_FORMAT = "yyyyMMdd";
    private static final String DATETIME_FORMAT = "yyyyMMdd-HHmmss";

    private static final String PSS_DB_NAME = "pss";

    private Logic logic;
    private PssServerListenerSet listeners;
    private EcmsDatabaseNameProvider ecmsDatabaseNameProvider;
    /**
     * Monitor for the wait/notify handshake between requestEarlyBackup and the sleep at the end of
     * each pass.
     */
    private Object mutex = new Object();
    /**
     * Start time in epoch milliseconds of the last successful backup. It stays 0 when no
     * main-database backup record exists, which makes the first check due at once for any ordinary
     * interval.
     */
    private long timeOfPreviousBackup = 0;
    private AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Mutated only by this thread; callers and listeners receive clones, never this instance.
     */
    private BackupStatusAdto status = new BackupStatusAdto();
    private AtomicBoolean forceBackup = new AtomicBoolean(false);

    public static final class BackupFailure extends Exception
    {
        private static final long serialVersionUID = -1861277087265302447L;
        /**
         * Null when the failure happened before a store file was obtained. Marked transient so
         * serialising the exception skips it.
         */
        private final transient FileStoreFile backupFile;

        public BackupFailure(FileStoreFile backupFile, String reason)
        {
            this(backupFile, reason, null);
        }

        public BackupFailure(FileStoreFile backupFile, String reason, Throwable cause)
        {
            super(reason, cause);
            this.backupFile = backupFile;
        }

        public FileStoreFile getBackupFile()
        {
            return backupFile;
        }
    }

    private BackupThread(Logic logic, PssServerListenerSet listeners,
                         EcmsDatabaseNameProvider ecmsDatabaseNameProvider)
    {
        super("backup");

        this.logic = logic;
        this.listeners = listeners;
        this.ecmsDatabaseNameProvider = ecmsDatabaseNameProvider;

        // Seeds the schedule from the newest main-database backup on record, so a restart does not
        // trigger an immediate backup if one ran recently.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            BackupFile bf = ctxt.db.backupFiles.getMostRecentBackup(BackupFile.BackupFileType.POSTGRES_DATABASE);
            if (bf != null) timeOfPreviousBackup = bf.getCreationTimeStamp().getTime();
        }
    }

    public static BackupThread create(Logic logic, PssServerListenerSet listeners,
                                      EcmsDatabaseNameProvider ecmsDatabaseNameProvider)
    {
        BackupThread backupThread = new BackupThread(logic, listeners, ecmsDatabaseNameProvider);
        // Daemon, so this thread alone never keeps the JVM alive.
        backupThread.setDaemon(true);
        return backupThread;
    }

    public BackupStatusAdto getStatus()
    {
        return status.clone();
    }
    
    public void requestEarlyBackup()
    {
        // Setting the flag inside the same lock the loop holds while checking it before wait means
        // a request cannot slip in between that check and the wait and be missed.
        synchronized (mutex)
        {
            forceBackup.set(true);
            mutex.notifyAll();
        }
    }

    @Override
    public void run()
    {
        while (running.get())
        {
            // Drops any earlier backup failure warning at the start of each pass; a failure later
            // in the same pass adds it again.
            logic.clearWarning(BackupThreadFailWarning.create(null, null, null));
            
            try
            {
                if (!logic.isShuttingDown())
                {
                    BackupSettings settings = logic.getSettings().backupSettings();
                    
                    // A forced request runs even when scheduled backups are disabled.
                    if (settings.getBackupMode() == Settings.BackupMode.ENABLED || forceBackup.get())
                    {
                        long backupInterval = settings.getBackupInterval();
                        
                        long timeOfNextBackup = timeOfPreviousBackup + backupInterval;
                        long startTime = System.currentTimeMillis();
                        
                        // Example: previous start 10:00 and interval 3600000 ms give a next time
                        // of 11:00, so a pass waking at 11:00:30 finds a backup due.
                        boolean backupRequired = forceBackup.get() || startTime >= timeOfNextBackup;

                        // Only scheduled backups are postponed for live downloads; forced ones
                        // always run. timeOfPreviousBackup is unchanged, so the backup is still
                        // due on the next pass about a minute later.
                        if (backupRequired && 
                           !forceBackup.get() &&
                            settings.getBackupAvoidBusyTimes() &&
                            logic.hasLiveDownloads())
                        {
                            LOG.warn("Autobackup postponed due to current live downloads");

                            status.completeBackup(BackupStatusAdto.BackupResult.SKIPPED, null);
                            listeners.fireBackupStatusUpdated(status.clone());

                            backupRequired = false;
                        }
                        
                        if (backupRequired)
                        {
                            LOG.info("Database autobackup starting...");
                            // Cleared before the work starts, so a request made while this backup
                            // runs causes another pass rather than being lost.
                            forceBackup.set(false);
                            status.startBackup();
                            listeners.fireBackupStatusUpdated(status.clone());
                            
                            // Throwing here routes a frozen server through the normal failure
                            // path, so it shows up as a FAILED status and a warning with this
                            // message.
                            if (logic.isServerFrozen()) throw new FileStoreUnavailableException(
                                    FileStoreUnavailableException.Reason.BROKEN, 
                                    "one or more filespaces are unavailable");
                            
                            // Incomplete records left by an earlier failed or interrupted attempt
                            // are removed before new space is reserved.
                            this.purgeIncompleteBackups();
                            doBackup();
                            LOG.info("Database autobackup complete");

                            status.completeBackup(BackupStatusAdto.BackupResult.SUCCEEDED, null);
                            listeners.fireBackupStatusUpdated(status.clone());

                            // Set only after success and to the start time, so intervals run start
                            // to start, and a failed backup stays due and is retried on the next
                            // pass.
                            timeOfPreviousBackup = startTime;
                            purgeOldBackups(settings.getBackupRetainDays(), settings.getBackupRetainHours());
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // During shutdown the interrupt can surface directly or wrapped in a
                // BackupFailure; either way the thread exits without logging or raising a warning.
                if ((t instanceof InterruptedException || t instanceof BackupFailure) && !running.get())
                {
                    // most probably the InterruptedException we get when the server is shutting down - just return
                    return;
                }
                
                LOG.error(t, "Error trying to carry out backup task.");
                BackupThreadFailWarning warning;
                // BackupFailure supplies its own file and reason; an unavailable file store shows
                // its own message; anything else gets a generic message.
                if (t instanceof BackupFailure)
                {
                    warning = BackupThreadFailWarning.create((BackupFailure) t);
                }
                else if (t instanceof FileStoreUnavailableException)
                {
                    warning = BackupThreadFailWarning.create(null, t, t.getMessage());
                }
                else
                {
                    warning = BackupThreadFailWarning.create(
                        null, 
                        t, 
                        "There was a problem attempting the automatic backup.");
                }

                status.completeBackup(BackupStatusAdto.BackupResult.FAILED, t.getMessage());
                listeners.fireBackupStatusUpdated(status.clone());

                logic.addWarning(warning);
            }

            if (!running.get()) return;
            
            try
            {
                synchronized (mutex)
                {
                    // Skips the sleep if a forced backup was requested during the pass. The wait
                    // ends on notify, on timeout or on interrupt.
                    if (!forceBackup.get()) mutex.wait(WAKEUP_INTERVAL);
                }
            }
            catch (InterruptedException ie)
            {
                // An interrupt while still running is logged and the loop continues with another
                // pass.
                if (running.get()) LOG.error(ie, "Interrupted during BackupThread sleep");
            }
        }
    }

    /**
     * Backs up the main database and then, when a name is provided, the ECMS database. If initial
     * setup is still required it returns quietly, and the caller then records the pass as
     * SUCCEEDED.
     */
    private void doBackup() throws BackupFailure
    {
        // One Date is shared so both file names carry the same timestamp.
        Date date = new Date();

        if (logic.getInitialSetupRequired() != null)
        {
            LOG.warn("Backup file space is not initialised.");
            return;
        }

        doDbBackup(getDbBackupFilename(date), PSS_DB_NAME, BackupFile.BackupFileType.POSTGRES_DATABASE);

        // A null provider or a null name means only the main database is backed up.
        final String ecmsDbName = ecmsDatabaseNameProvider != null ? ecmsDatabaseNameProvider.get() : null;

        if (ecmsDbName != null) // ECMS Db backup option is enabled, so lets back up the ECMS database.
        {
            doDbBackup(getEcmsDbBackupFilename(date, ecmsDbName), ecmsDbName, BackupFile.BackupFileType.ECMS_POSTGRES_DATABASE);
        }
    }

    /**
     * Saves the record and reserves its space, locks the store file exclusively, exports into a
     * temporary local file, then commits it and marks the record complete with its size. On any
     * failure the record stays incomplete for purgeIncompleteBackups to remove on a later pass.
     */
    private void doDbBackup(String filename, String dbName, BackupFile.BackupFileType backupFileType) throws BackupFailure
    {
        final BackupFile backupFile = new BackupFile(filename, backupFileType);

        try
        {
            logic.backupsLogic().saveAndReserveSpaceForBackup(backupFile);
        }
        catch (FileStoreUnavailableException | FilesystemFull e)
        {
            // No store file exists yet at this point, so the failure carries a null file.
            throw new BackupFailure(null, "No available filespace for backup database '" + dbName + "'", e);
        }

        try (ExclusiveFileStoreFile file = logic.fileStorageLogic().getExclusiveStoreFile(backupFile))
        {
            try (FileStoreTempWriteAccess access = file.getTempAccessForWrite())
            {
                final File outFile = access.getLocalFile();

                final boolean ok;
                try { ok = logic.exportDatabase(outFile, dbName); }
                catch (Throwable t)
                {
                    throw new BackupFailure(file, "There was an error attempting to back up database '" + dbName + "' to '" + outFile + "'", t);
                }

                if (! ok)
                {
                    throw new BackupFailure(file, "Could not complete the backup for database '" + dbName + "' to '" + outFile + "'");
                }

                // Committed before the record is marked complete, so a record is only flagged
                // complete once its file has been committed.
                access.commit();
                logic.backupsLogic().completedBackup(backupFile, access.getLocalFile().length());
                LOG.info("Backup complete: saved to %s", access.getLocalFile().getAbsolutePath());
            }
            catch (IOException e)
            {
                throw new BackupFailure(file, "Could not setup access to the backup file '" + backupFile.getName() + "' for database '" + dbName + "'", e);
            }
        }
        catch (FileStoreLockException e)
        {
            throw new BackupFailure(null, "Could not lock the backup file '" + backupFile.getName() + "' for database '" + dbName + "'", e);
        }
    }
    
    /**
     * The list is read in a read-only context that is closed before deleting. A backup whose file
     * cannot be locked is logged and skipped, so it stays for a later pass.
     */
    public void purgeIncompleteBackups() throws BackupFailure
    {
        List<BackupFile> incompleteBackups;
        
        try (PssHibernateThreadContext ctx = logic.getReadOnlyContext())
        {
            incompleteBackups = ctx.db.backupFiles.getIncompleteBackups();
        }
        
        incompleteBackups.forEach(bk -> 
        {
            try
            {
                logic.backupsLogic().deleteBackup(bk);
            }
            catch (FileStoreLockException e)
            {
                LOG.info("Failed to delete backup %s", bk.getName());
            }
        });
    }
    
    private static BackupFile.BackupFileType getBackupGroupKey(BackupFile bf)
    {
        return bf.getBackupFileType();
    }
    
    /**
     * Per backup type, keeps the newest backupRetainHours backups, plus the newest backup of each
     * calendar day for the newest backupRetainDays days; every other completed backup is deleted.
     * Example with hours=2 and days=3, newest first: A and B on day 3 are kept by count. C, first
     * of day 2, is daily number 2 and kept. D, also on day 2, is deleted. E, first of day 1, is
     * daily number 3 and kept. F on day 0 is daily number 4 and deleted.
     */
    public void purgeOldBackups(int backupRetainDays, int backupRetainHours) throws BackupFailure
    {
        List<BackupFile> completedBackups;
        
        try (PssHibernateThreadContext ctx = logic.getReadOnlyContext())
        {
            completedBackups = ctx.db.backupFiles.getCompletedBackups();
        }
        
        Map<BackupFile.BackupFileType, Integer> recentBackupCount = new HashMap<>();
        Map<BackupFile.BackupFileType, Integer> dailyBackupCount = new HashMap<>();
        
        HashSet<Pair<Date, BackupFile.BackupFileType>> daysAlreadyCovered = new HashSet<>();
        
        // this relies on list being retrieved in chronological creation order with most recent first.
        for(BackupFile bf : completedBackups)
        {
            BackupFile.BackupFileType groupKey = getBackupGroupKey(bf);
            
            // Running count of backups of this type seen so far, newest first, including the
            // current one.
            int total = recentBackupCount.compute(groupKey, (t, c) -> c == null ? 1 : c + 1);
            
            boolean delete = total > backupRetainHours;
            
            // Day key plus type: the first backup met for a given day and type is the newest of
            // that day, since the list is newest first.
            Pair<Date, BackupFile.BackupFileType> p = Pair.of(DateUtil.startOfDay(bf.getCreationTimeStamp()), groupKey);
            if (daysAlreadyCovered.add(p))
            {
                // Days are counted even when their newest backup is already kept by the hourly
                // count, so those days use up part of the daily allowance.
                int totalDailyBackups = dailyBackupCount.compute(groupKey, (t, c) -> c == null ? 1 : c + 1);

                if (delete) delete = totalDailyBackups > backupRetainDays;
            }
            
            if (delete)
            {
                try
                {
                    logic.backupsLogic().deleteBackup(bf);
                }
                catch (Throwable t)
                {
                    // The first failed deletion aborts the loop, leaving the remaining old backups
                    // for the next successful run.
                    throw new BackupFailure(null, "There was a problem deleting old backup: " + bf.getName(), t);
                }
            }
        }
    }
    
    
    public void shutdown()
    {
        // Cleared before the interrupt, so the interrupted loop sees running false and returns
        // instead of logging an error.
        running.set(false);
        this.interrupt();
        
        try
        {
            this.join();
        }
        catch (InterruptedException e)
        {
            LOG.error(e, "Interrupted while joining database backup thread");
        }
    }

    protected static String getDbBackupFilename(Date date)
    {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses the
        // default time zone. The result has the form pss-db-yyyyMMdd-HHmmss.sql.gz.
        final DateFormat df = new SimpleDateFormat(DATETIME_FORMAT);
        return String.format(DB_FILENAME_FORMAT, df.format(date));
    }

    protected static String getEcmsDbBackupFilename(Date date, String ecmsDbName)
    {
        final DateFormat df = new SimpleDateFormat(DATETIME_FORMAT);
        // The ECMS database name goes before the timestamp, giving
        // ecms-db-<name>-yyyyMMdd-HHmmss.sql.gz.
        return String.format(ECMS_DB_FILENAME_FORMAT, ecmsDbName, df.format(date));
    }
}
