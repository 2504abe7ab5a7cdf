/*
 * Command-line tool that replaces the local Postgres data directory with databases restored from
 * backup files. main parses options and positional paths, then restoreDatabase validates and
 * ungzips the files, initialises the filesystem from the infrastructure directory, asks for
 * confirmation, moves the existing database directory aside, starts a server and restores the pss
 * database followed by an optional ECM database. Success is carried in an okSoFar flag, so each
 * step after a failure is skipped. The finally block stops the server, rolls back by restoring the
 * moved directory when allowed, shuts down the filesystem, releases the session lock and logs the
 * outcome. Failures surface as TaskFailure, which main turns into exit status -1.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.SessionLock;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class RestoreDatabase {
    
    /**
     * Shared by every static method here, including the failure banner in failAndExit.
     */
    private static final Log LOG = Log.makeLog();

    
    /**
     * restoreMethod stays BEST_GUESS because no option changes it. For example, "--pss-backup
     * a.sql.gz b.sql.gz" sets the PSS path from the option and then takes b.sql.gz as the ECM path
     * through the positional branch, because ecmFilePath is still null.
     */
    public static final void main(final String... args) {
        LOG.info("Starting in folder: %s", new File(".").getAbsolutePath());
        
        String pssFilePath = null;
        String ecmFilePath = null;
        String ecmsDbName = null;
        
        RestoreMethod restoreMethod = RestoreMethod.BEST_GUESS;
        boolean confirmed = false;
        boolean verbose = false;
        boolean rollbackOnErr = true;
        
        Site site = new Site();
        InitSettings initSettings = new InitSettings(false);
        
        for (int argIndex = 0; argIndex < args.length; argIndex++) {
            String arg = args[argIndex];
            
            if ("--help".equals(arg) ||
                    "-h".equals(arg) ||
                    "-?".equals(arg)) {
                showUseAndExit();
            } else if ("--verbose".equals(arg) || "-v".equals(arg)) {
                verbose = true;
            } else if ("--noconfirm".equals(arg) ||
                    "--no-confirm".equals(arg)) {
                confirmed = true;
            } else if ("--no-rollback".equals(arg)) {
                rollbackOnErr = false;
            } else if ("--pss-backup".equals(arg)) {
                // The increment skips the consumed value so the next pass does not parse it again
                // as a positional path.
                pssFilePath = getRequiredArgValue(arg, args, argIndex);
                argIndex++;
            } else if ("--ecms-backup".equals(arg)) {
                ecmFilePath = getRequiredArgValue(arg, args, argIndex);
                argIndex++;
            } else if ("--ecms-db-name".equals(arg)) {
                ecmsDbName = getRequiredArgValue(arg, args, argIndex);
                argIndex++;
            } else if (pssFilePath == null) {
                // Legacy support: first positional argument is PSS file
                pssFilePath = arg;
            } else if (ecmFilePath == null) {
                // Legacy support: second positional argument is ECM file
                ecmFilePath = arg;
            } else {
                // Any token not matched above, even one starting with dashes, fills the first free
                // positional slot. Only once both paths are set does an extra token print the
                // usage text and exit.
                showUseAndExit();
            }
        }
        
        if (pssFilePath == null) {
            showUseAndExit();
        }
        
        // The default ECM name is applied only when an ECM file was given. Otherwise ecmsDbName
        // stays null and is passed as null to the server's initialise call.
        if (ecmFilePath != null && ecmsDbName == null) {
            ecmsDbName = DEFAULT_DB_NAME_ECMS;
        }
        
        // A TaskFailure is logged here and the process exits with a failure status when the
        // restore fails.
        try {
            // Usage errors never reach this catch, because showUseAndExit calls System.exit
            // itself.
            restoreDatabase(pssFilePath, ecmFilePath, ecmsDbName, site, initSettings, restoreMethod, confirmed, verbose, rollbackOnErr);
        } catch (TaskFailure failure) {
            LOG.error(failure, "The restore task failed.");
            System.exit(-1);
        }
    }

    /**
     * Returns the token after the option. For args ["--pss-backup"] at index 0, 0 + 1 >= 1 holds,
     * so usage is printed and the process exits before the array is read.
     */
    private static String getRequiredArgValue(final String argName, final String[] args, final int currentIndex) {
        if (currentIndex + 1 >= args.length) {
            System.err.println("Error: " + argName + " requires an argument");
            showUseAndExit();
        }
        return args[currentIndex + 1];
    }

    
    /**
     * Ends the process with status -1 after printing, so callers never continue past it.
     */
    private static void showUseAndExit() {
        System.out.println("Use: restoreDb [OPTIONS] --pss-backup <pssRestoreFile.sql.gz> [--ecms-backup <ecmRestoreFile.sql.gz> --ecms-db-name <dbName>]");
        System.out.println("  or: restoreDb [OPTIONS] <pssRestoreFile.sql.gz> [<ecmRestoreFile.sql.gz>]  (legacy format)");
        System.out.println();
        System.out.println("OPTIONS:");
        System.out.println("  --pss-backup < file>        Path to gzipped SQL backup file for PSS database (required)");
        System.out.println("  --ecms-backup < file>        Path to gzipped SQL backup file for ECM database (optional)");
        System.out.println("  --ecms-db-name <name>      Name of the ECM database to create");
        System.out.println("  --verbose, -v              Output extra logging.");
        System.out.println("  --no-confirm               Avoid the 'confirm' prompt");
        System.out.println("  --no-rollback              Do not rollback even if there is an error");
        System.out.println("  --help, -h, -?             Show this help message");
        System.exit(-1);
    }
    

    /**
     * Runs the whole restore. Steps that call failAndExit inside the try set aborted but leave
     * okSoFar true, so the finally block still cleans up but does not roll back. Only server or
     * restore errors clear okSoFar and trigger rollback.
     */
    private static void restoreDatabase(final String pssFilePath, final String ecmFilePath, final String ecmsDbName, final Site site, final InitSettings initSettings,
            final RestoreMethod restoreMethod,
            final boolean confirmed, final boolean verbose, final boolean rollbackOnErr)
            throws TaskFailure {
        
        // Both files are checked and ungzipped before the confirmation prompt, so the unpacked
        // copies exist even if the user then cancels.
        final File pssRestoreFile = getAndValidateRestoreFile(pssFilePath);
        
        File ecmRestoreFile = null;
        if (ecmFilePath != null) {
            ecmRestoreFile = getAndValidateRestoreFile(ecmFilePath);
        }


        String infrastructurePath = null;
        try {
            // The checked FileNotFoundException is turned into TaskFailure, so main reports it and
            // exits with -1.
            infrastructurePath = initSettings.getInfrastructureDir().getPath();
        } catch (FileNotFoundException fx) {
            System.out.println("Error - cannot find the infrastructure dir.");
            throw new TaskFailure("Cannot find the infrastructure dir");
        }
        
        LOG.info("Infrastructure path is '%s'", infrastructurePath);

        final Filesystem filesystem = new Filesystem();
        LOG.info("Initialising filesystem");

        ValidationResult result = filesystem.initialise(new File(infrastructurePath), null, null);

        // This failure happens before the try, so the finally cleanup below, which includes the
        // filesystem shutdown and the lock release, does not run for it.
        if (result.isFail()) {
            LOG.error("Filesystem init failed with this error: %s", result.getResultMessage());
            failAndExit("File initialisation failed");
        }
        
        // aborted marks a user cancel or a failed directory move. okSoFar marks a server or
        // restore error, and only okSoFar drives rollback and the final TaskFailure.
        boolean okSoFar = true;
        boolean aborted = false;
        File dbDir = null;
        File bkpDBDir = null;
        PssPostgresDatabaseServer dbServer = null;
        try {
            dbDir = filesystem.getPostgresDatabaseDir();
            LOG.info("The database directory is: %s", dbDir.getAbsolutePath());

            if (!confirmed) {
                System.out.println("############################################################################");
                System.out.println("##\n##  RESTORE DATABASE FROM BACKUP\n##");
                System.out.println("############################################################################");
                System.out.println("\nRestore PSS database from backup file: '" + pssRestoreFile.getName() + "'");
                System.out.println("\nRestore ECM database from backup file: '" + (ecmRestoreFile != null ? ecmRestoreFile.getName() : "no ECM database") + "'");
                System.out.println("\nECM database name: '" + ecmsDbName + "'");
                System.out.println("\nReplacing database in app data folder: '" + infrastructurePath + "'");
                System.out.println("\nThis will DESTROY THE EXISTING DATABASE.");
                System.out.println("\nPlease confirm you want to do this by typing yes and pressing return:");

                // Only "yes" is accepted, in any letter case and ignoring surrounding spaces.
                // Closing the Scanner also closes System.in.
                try (Scanner scanner = new Scanner(System.in);) {
                    String confirm = scanner.nextLine().trim();
                    if (!"yes".equalsIgnoreCase(confirm)) {
                        aborted = true;
                        failAndExit("User cancelled the restore operation");
                    }
                }
            }

            // The old directory is kept beside dbDir under a name of the form bkp.<dir
            // name>.<yyyyMMdd-HHmmss>, so the rollback can move it back.
            if (dbDir.exists()) {
                DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
                String newName = "bkp." + dbDir.getName() + "." + df.format(new Date());
                bkpDBDir = new File(dbDir.getParentFile(), newName);
                LOG.info("Moving the existing database folder to: %s", bkpDBDir.getAbsolutePath());

                // A false result aborts before any server is created, so dbServer stays null and
                // the finally block skips stopping it.
                boolean moved = IoUtil.moveFile(dbDir, bkpDBDir, false);
                if (!moved) {
                    aborted = true;
                    failAndExit("Sorry - could not move the database directory.  Check that the " + Brand.getManagerName()
                            + " service is not running.");
                }
            } else {
                LOG.info("The database directory does not exist.");
            }
            
            // Any Throwable here only clears okSoFar. The restore calls that follow then return
            // false at once, and the finally block rolls back.
            try {
                dbServer = new PssPostgresDatabaseServer(site, initSettings, dbDir);
                dbServer.initialise(null, ecmsDbName);
            } catch (Throwable t) {
                LOG.error(t, "Error initialising database");
                okSoFar = false;
            }

            // Restore PSS database
            okSoFar = restoreDbFromFile(restoreMethod, verbose, okSoFar, pssRestoreFile, dbServer, DB_NAME_PSS);
            
            // Restore ECM database if provided
            if (ecmRestoreFile != null) {
                // The ECM restore is attempted only if the PSS restore left okSoFar true, because
                // restoreDbFromFile passes a false value straight through.
                okSoFar = restoreDbFromFile(restoreMethod, verbose, okSoFar, ecmRestoreFile, dbServer, ecmsDbName);
            }
        } finally {
            // dbServer is non-null only once its constructor succeeded. The four-second pause
            // comes before the rollback below deletes or replaces dbDir, and an interrupt re-sets
            // the thread's interrupt flag rather than being lost.
            if (dbServer != null) {
                LOG.info("Stopping the database server");
                dbServer.stopServer();
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException ix) {
                    Thread.currentThread().interrupt();
                }
            }
            
            // Rollback deletes the partly restored dbDir and, when a backup was made, moves it
            // back. If no directory existed before, the deletion alone is the rollback.
            if (!okSoFar) {
                if (rollbackOnErr) {
                    IoUtil.deleteDir(dbDir);
                    if ((bkpDBDir != null) && bkpDBDir.exists()) {
                        LOG.info("Restoring the backed up database...");
                        if (IoUtil.moveFile(bkpDBDir, dbDir, true)) {
                            LOG.info("Restored the backed up database");
                        } else {
                            LOG.error("Unable to move the database backup back to %s - you will have to do this by hand.", dbDir);
                        }
                    }
                } else {
                    LOG.warn("Restore failed but Rollback-on-error was disabled - leaving this mess as is.");
                }
            }
            
            // Runs on every path that entered the try, including a cancel, so the session lock on
            // the infrastructure directory is released.
            filesystem.shutdown();
            SessionLock.release(new File(infrastructurePath));

            LOG.info("################################################################################");
            LOG.info("##");
            // The banner reports SUCCEEDED only when no error occurred and the run was not
            // aborted.
            LOG.info("## Database restore %s", (okSoFar && !aborted) ? "SUCCEEDED" : "FAILED");
            if (okSoFar && !aborted) {
                LOG.info("##");
                LOG.info("## The restore operation is complete.  You can now restart the service.");
            }
            LOG.info("##");
            LOG.info("################################################################################");
        }
        // Aborted runs already carry the TaskFailure from failAndExit out of the finally block.
        // This line covers server and restore errors.
        if (!okSoFar) {
            throw new TaskFailure("The database restore failed");
        }
    }

    /**
     * A missing file raises TaskFailure. A ".gz" file is unpacked next to itself without its last
     * suffix, and the unpacked file is returned. For example, pss.sql.gz becomes pss.sql, which
     * BEST_GUESS later restores as PG_SQL. Other files are returned unchanged.
     */
    private static File getAndValidateRestoreFile(final String fileName) throws TaskFailure {
        File restoreFile = new File(fileName);

        if (!restoreFile.exists()) {
            failAndExit("RestoreFile doesn't exist: '%s'", fileName);
        }
        
        if (FileUtil.hasFileSuffix(restoreFile.getName(), "gz")) {
            final String newName = FileUtil.stripFileSuffix(restoreFile.getName());
            final File ungzippedFile = new File(restoreFile.getParentFile(), newName);
            LOG.info("Unpacking this gzipped RestoreFile to here: %s", ungzippedFile);
            if (FileUtil.ungzipFile(restoreFile, ungzippedFile)) {
                LOG.info("Unzipped the restoreFile: %s to: %s", restoreFile.getName(), ungzippedFile.getName());
                restoreFile = ungzippedFile;
            } else {
                failAndExit("Cannot ungzip the restore file: %s", restoreFile.getAbsolutePath());;
            }
        }
        return restoreFile;
    }

    /**
     * Returns okSoFar unchanged when it is already false. Otherwise it returns the server call's
     * result, or false if anything is thrown.
     */
    private static boolean restoreDbFromFile(final RestoreMethod restoreMethod, final boolean verbose, boolean okSoFar,
            final File restoreFile, final PssPostgresDatabaseServer dbServer, final String dbName) {
        if (okSoFar) {
            try {
                RestoreMethod rm = restoreMethod;
                if (rm == RestoreMethod.BEST_GUESS) {
                    // Upper-casing with Locale.ROOT matches ".sql" in any letter case regardless
                    // of the default locale. Any other name, such as pss.dump, is sent to
                    // PG_RESTORE.
                    if (restoreFile.getName().toUpperCase(Locale.ROOT).endsWith(".SQL")) {
                        rm = RestoreMethod.PG_SQL;
                    } else {
                        rm = RestoreMethod.PG_RESTORE;
                    }
                    LOG.info("Restore Method - guessing on %s for database '%s' from file: %s", rm, dbName, restoreFile.getName());
                }
                
                switch (rm) {
                case PG_RESTORE:
                    okSoFar = dbServer.restoreDb(restoreFile, verbose, dbName);
                    break;
                case PG_SQL:
                    okSoFar = dbServer.executeScript(restoreFile, verbose, dbName);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported Restore method: " + rm);
                }
                
                if (okSoFar) {
                    LOG.info("SUCCESS - The restore operation has succeeded for database '%s' from file: %s", dbName, restoreFile.getName());
                } else {
                    LOG.error("The restore operation failed for database '%s' from file: %s", dbName, restoreFile.getName());
                }
            } catch (Throwable t) {
                LOG.error(t, "Error restoring database '%s' from file: %s", dbName, restoreFile.getName());
                okSoFar = false;
            }
        }
        return okSoFar;
    }

    
    /**
     * Logs the formatted message with a banner and always throws TaskFailure, so the declared
     * Object is never returned. The process is not ended here; main exits after catching the
     * exception. The message goes through String.format, so a literal % must be escaped.
     */
    @SuppressWarnings("nls")
    private static Object failAndExit(final String errorMessage, final Object... args) throws TaskFailure {
        String msg = String.format(errorMessage, args);
        
        LOG.error(msg);
        LOG.error("################################################################################");
        LOG.error("##");
        LOG.error("## Database restore failed");
        LOG.error("##");
        LOG.error("## Cause: " + msg);
        LOG.error("##");
        LOG.error("################################################################################");
        
        throw new TaskFailure(msg);
    }
    
    /**
     * The PSS database name is fixed, while the ECM name can be set with --ecms-db-name.
     */
    private static final String DB_NAME_PSS = "pss";
    private static final String DEFAULT_DB_NAME_ECMS = "ecms";
    
    /**
     * BEST_GUESS is resolved per file to one of the other two values, based on the file suffix.
     */
    private enum RestoreMethod {
        PG_RESTORE,
        PG_SQL,
        BEST_GUESS;
    }

    /**
     * A checked exception, so each step that can abort must declare it up to main, where it
     * becomes exit status -1.
     */
    private static class TaskFailure extends Exception {
        private static final long serialVersionUID = -929567039400039950L;

        public TaskFailure(final String reason) {
            super(reason);
        }
    }
}
