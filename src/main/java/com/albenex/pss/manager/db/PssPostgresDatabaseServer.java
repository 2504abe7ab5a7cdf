/*
 * Runs and maintains a local PostgreSQL server by launching its command-line tools (initdb,
 * postgres, pg_ctl, psql, pg_dump, pg_restore) as child processes and checking their exit codes.
 * initialise is the entry point: a missing data directory is created by initDb with a generated
 * password, while an existing one has its PG_VERSION read and, when it belongs to the supported
 * previous major version, is dumped from the old server and reloaded into a fresh cluster in a
 * temporary folder. That upgrade is left pending in upgradeFinalizer until the caller calls
 * finalizeUpgrade, which either swaps the new cluster into place or rolls back. stdConfig
 * describes the permanent install, and activeConfig names the config whose password file
 * getPassword reads. Static helpers also dump a database to a file and check over JDBC that a
 * target database is empty.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.logic.licence.UpgradeLicenceChecker;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.model.DirectoryPermissionException;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.util.DirPermissionCheckPolicy;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TeeOutputStream;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

/**
 * Instances carry state from one call to the next (upgradeFinalizer, activeConfig,
 * newlyInstalled), so callers must keep the order: initialise first, then finalizeUpgrade whenever
 * requiredUpgradeFinalization returns true.
 */
public class PssPostgresDatabaseServer implements PssDatabaseServer {
    private static final Log LOG = Log.makeLog();
    /**
     * Group 1 captures everything after "&password=" up to the next semicolon or the end of the
     * text, e.g. "...&password=abc;x=1" yields "abc".
     */
    public static final String PASSWORD_PATTERN = "&password=([^;]*)";

    /**
     * Tool names are appended directly to a config's commandPrefix, so the prefix has to carry any
     * trailing path separator itself.
     */
    private static final String CMD_INIT_DB = "initdb";
    private static final String CMD_POSTGRES = "postgres";
    private static final String CMD_PG_CTL = "pg_ctl";
    private static final String CMD_PSQL = "psql";
    private static final String CMD_DUMP = "pg_dump";
    private static final String CMD_RESTORE = "pg_restore";
    /**
     * Every client command and JDBC connection goes to the loopback address, so only a server
     * running on this machine is ever reached.
     */
    private static final String DB_HOST = "127.0.0.1";
    /**
     * The superuser role is given to initdb -U and to every client command built by getClientCmd.
     */
    private static final String DB_SUPERUSER = "postgres";
    private static final String DB_NAME_PSS = "pss";
    private static final String DB_USER = "pss";
    /**
     * Passed to StringUtil.generateSignature whenever a new password is generated for the pss and
     * postgres roles.
     */
    private static final int PASSWORD_LENGTH = 16;
    /**
     * Name of the password file placed inside a data directory; it is used for the old directory
     * and for the temporary cluster during an upgrade.
     */
    public static final String PASSWORD_FILE = "pss-pgpass.conf";

    /**
     * Describes the permanent install; the constructor fills it, and upgradePgData works on clones
     * of it rather than editing it.
     */
    private PssDatabaseServerConfig stdConfig = new PssDatabaseServerConfig();
    /**
     * Chooses whether the current binaries are started through pg_ctl or by running postgres
     * directly; the value comes from OsUtil for PgVersion.CURRENT.
     */
    private boolean currentStartWithPgCtl;
    private DirPermissionCheckPolicy permissionPolicy;
    /**
     * True unless the policy is IGNORE_ALL; it is passed to OsUtil.checkDbDir so that call may
     * repair directory permissions.
     */
    private boolean fixPermissions;
    /**
     * Set to true only when initDb completes, and back to false after a successful upgradePgData,
     * because upgraded data is carried over rather than new.
     */
    private boolean newlyInstalled;
    /**
     * Non-null from a successful upgradePgData until finalizeUpgrade or a failed initialise clears
     * it; requiredUpgradeFinalization reports whether it is set.
     */
    private DbServerUpgradeFinalizer upgradeFinalizer;
    /**
     * Config whose password file getPassword reads; initDb sets it to the config it created, and
     * startServerOrDie sets it to stdConfig after each successful start.
     */
    private PssDatabaseServerConfig activeConfig;

    /**
     * Known data-directory versions in declaration order; match returns the first constant whose
     * prefix begins the PG_VERSION text.
     */
    public enum PgVersion {
        PG_17("17"),
        PG_13("13"),
        PG_9_4("9.4"),
        PG_9_1("9.1"),
        PG_8_3("8.3");

        /**
         * Any version other than CURRENT needs an upgrade, and only PREVIOUS can be upgraded, so
         * PG_9_4, PG_9_1 and PG_8_3 are recognised but rejected by upgradePgData.
         */
        public static final PgVersion CURRENT = PG_17;
        public static final PgVersion PREVIOUS = PG_13;

        private String prefix;

        PgVersion(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }

        public boolean isUpgradeRequired() {
            return this != CURRENT;
        }

        public boolean isUpgradeSupported() {
            return this == PREVIOUS;
        }

        /**
         * Prefix test on the raw version text, e.g. "9.4" matches PG_9_4 and "17" matches PG_17.
         */
        private boolean matches(String pgVersion) {
            return pgVersion.startsWith(prefix);
        }

        @Override
        public String toString() {
            // Marks the current version in messages, e.g. PG_17 prints as "17 [current]" and PG_13
            // prints as "13"; the exception text in match lists all values this way.
            return isUpgradeRequired() ? prefix : (prefix + " [current]");
        }

        /**
         * Returns unsupported older versions too, after logging an error, so the caller decides
         * whether to refuse. It throws only when no prefix matches at all, e.g. for "16".
         */
        static PgVersion match(String pgVersion) throws PssDbInitException {
            for (PgVersion v : values()) {
                if (v.matches(pgVersion)) {
                    if (v.isUpgradeRequired()) {
                        String msg = "The PgData version " + pgVersion + " is not compatible with the current PostgreSQL version";
                        if (v.isUpgradeSupported()) {
                            LOG.warn(msg + ", but can be upgraded.");
                        } else {
                            LOG.error(msg + " and cannot be upgraded.");
                        }
                    }
                    return v;
                }
            }
            throw new PssDbInitException("The database version " + pgVersion +
                " is not compatible with the current or upgradable versions " +
                StringUtil.cList(values()));
        }
    }

    /**
     * Exactly one of the two methods is meant to be called once: success swaps the upgraded
     * cluster into place, and failure rolls everything back.
     */
    private interface DbServerUpgradeFinalizer {
        void finalizeUpgradeSuccess() throws PssDbInitException;
        void finalizeUpgradeFailure();
    }

    /**
     * Only gathers settings; no process is started and no file is touched. A blank port becomes
     * null after trimming, which later means no -p option is passed to any tool.
     */
    public PssPostgresDatabaseServer(Site site, InitSettings initSettings, File dbDir) throws FileNotFoundException {
        stdConfig.dbDir = dbDir;
        // default prefix
        stdConfig.commandPrefix = OsUtil.getPgBinDir(PgVersion.CURRENT);
        stdConfig.dbPort = StringUtil.trimToNull(initSettings.getDbPort());
        stdConfig.pgPass = PasswordFileHelper.getPgPassFile(initSettings);
        stdConfig.listenAddresses = initSettings.getDbListenAddresses();
        stdConfig.maxConnections = initSettings.getPostgresServerMaxServerConnections();
        stdConfig.additionalAcceptAddresses = initSettings.getDbAdditionalAcceptAddresses();
        stdConfig.suppressConfigFileUpdates = initSettings.getDbSuppressConfigFileUpdates();
        currentStartWithPgCtl = OsUtil.getPgStartWithPgCtl(PgVersion.CURRENT);
        // fixPermissions is false only for DirPermissionCheckPolicy.IGNORE_ALL; every other policy
        // lets checkDbDir repair permissions.
        permissionPolicy = initSettings.getDirPermissionCheckPolicy(site.preserveDbDirPermissions(),true);
        fixPermissions = permissionPolicy!=DirPermissionCheckPolicy.IGNORE_ALL;
    }

    /**
     * Initialises Postgres - creating / upgrading dbDir if necessary and starting the server.
     * @param previousAppDataPath the previous product's app data path for detecting the previous dbDir during first-time install
     * after an upgrade. May be null if this information is not available.
     * @throws PssDbInitException If there was a problem initialising Postgres.
     * @throws VersionUpgradeRequiredException thrown if an upgrade of this module is required before it can be initialised
     */
    @Override
    public void initialise(String previousAppDataPath) throws PssDbInitException, VersionUpgradeRequiredException, VersionUpgradeFailed {
        // Passing a null ECMS name means a fresh install creates only the pss database.
        initialise(previousAppDataPath, null);
    }

    /**
     * Brings the server up or leaves an upgrade pending. When anything throws after an upgrade was
     * prepared, the finally block rolls that upgrade back before the exception propagates.
     */
    public void initialise(String previousAppDataPath, String ecmDatabaseName) throws PssDbInitException, VersionUpgradeRequiredException, VersionUpgradeFailed {
        boolean success = false;
        try {
            // initDb leaves the new server running with authentication, so the isRunning check
            // below then skips a second start.
            if (!stdConfig.dbDir.exists()) {
                initDb(stdConfig, ecmDatabaseName);
            } else  {
                // For an existing directory, permissions are checked before PG_VERSION is read,
                // and an unknown or missing version throws here.
                OsUtil.checkDbDir(stdConfig.dbDir, fixPermissions);
                PgVersion pgDataVersion = getPgDataVersion(stdConfig.dbDir);
                if (pgDataVersion.isUpgradeRequired()) {
                    // The old directory is left in place, and the upgraded cluster is left running
                    // from the temporary folder; the returned finalizer owns the later swap.
                    upgradeFinalizer = upgradePgData(stdConfig.dbDir, pgDataVersion);
                }
                // A postmaster.pid holding a positive pid means a server may still own this
                // directory, so it is stopped through pg_ctl before the fresh start below.
                if (readPidFile(stdConfig.dbDir)) {
                    stopServer();
                }
            }

            // While an upgrade is pending, the standard server is deliberately not started here;
            // finalizeUpgradeSuccess starts it after the directories have been swapped.
            if (upgradeFinalizer == null) {
                if (!isRunning(stdConfig)) {
                    startServerAndSetPasswordIfRequired();
                }
                LOG.info("Database server init complete.");
            } else {
                LOG.info("Database server init complete (awaiting schema upgrade).");
            }

            success = true;
        } finally {
            // Rolling back here stops any server the upgrade started and removes the temporary
            // folder, so a failed initialise does not leave a half-finished upgrade behind.
            if (!success && upgradeFinalizer != null) {
                upgradeFinalizer.finalizeUpgradeFailure();
                upgradeFinalizer = null;
            }
        }
    }

    @Override
    public boolean requiredUpgradeFinalization() {
        return upgradeFinalizer != null;
    }

    @Override
    public void finalizeUpgrade(boolean success) throws PssDbInitException {
        // The field is cleared before the finalizer runs, so a second call does nothing and a
        // throwing finalizer is not left pending.
        DbServerUpgradeFinalizer finalizer = upgradeFinalizer;
        upgradeFinalizer = null;
        if (finalizer != null) {
            if (success) {
                finalizer.finalizeUpgradeSuccess();
            } else {
                finalizer.finalizeUpgradeFailure();
            }
        }
    }
    /**
     * When the password file already exists, the server starts with md5 authentication straight
     * away. Otherwise it starts in trust mode, gives both roles a new password, saves it, and
     * restarts with md5.
     */
    private void startServerAndSetPasswordIfRequired() throws PssDbInitException {
        boolean passwordSet = stdConfig.pgPass.exists();
        startServerOrDie(currentStartWithPgCtl, stdConfig, passwordSet,true);
        if (!passwordSet) {
            // The same generated password is given to both the pss and postgres roles and written
            // to a single password file.
            String password = StringUtil.generateSignature(PASSWORD_LENGTH);
            setPassword(password);
            savePassword(stdConfig.pgPass, password);
            // Restarting is needed because the authentication method in pg_hba.conf is only
            // rewritten inside startServerOrDie.
            restartServer(currentStartWithPgCtl, stdConfig, true,false);
        }
    }

    /**
     * Dump-and-reload migration: start the old server with its own binaries, check the licence,
     * dump the ECMS and pss databases, stop it, create a fresh cluster under the temporary folder
     * and load the dumps. The old data directory itself is not moved here.
     */
    public DbServerUpgradeFinalizer upgradePgData(File oldDBDir, PgVersion oldPgVerson) throws PssDbInitException {
        if (!oldPgVerson.isUpgradeSupported()) {
            throw new PssDbInitException("Upgrade no longer supported from database version " + oldPgVerson);
        }

        // Refused up front when the install is set to suppress config file updates, before any
        // server is started or any folder is created.
        if (stdConfig.suppressConfigFileUpdates) {
            throw new PssDbInitException("Config file updates suppressed; cannot perform postgres upgrade");
        }
        
        // Old binaries are selected for the old cluster, and the password file is looked for
        // inside the old data directory itself.
        PssDatabaseServerConfig oldTmpConfig = stdConfig.clone();
        oldTmpConfig.dbDir = oldDBDir;
        oldTmpConfig.commandPrefix = OsUtil.getPgBinDir(oldPgVerson);
        oldTmpConfig.pgPass = new File(oldDBDir, PASSWORD_FILE);
        boolean startOldWithPgCtl = OsUtil.getPgStartWithPgCtl(oldPgVerson);

        PssDatabaseServerConfig newTmpConfig = stdConfig.clone();
        boolean okSoFar = true;
        File tmpDir = null;
        try {
            OsUtil.checkDbDir(oldDBDir, fixPermissions);
            // When the old directory has a password file, the old server is started with md5 and
            // that file is handed to pg_dump; otherwise the old server is started in trust mode
            // and no password file is passed.
            boolean oldAuthenticated = oldTmpConfig.pgPass.exists();
            if (!isRunning(oldTmpConfig)) startServerOrDie(startOldWithPgCtl, oldTmpConfig, oldAuthenticated,true);

            // Connects over JDBC to the now-running old server; an unlicensed result throws and
            // triggers the rollback in the finally block.
            checkUpgradeIsLicensed();

            // Check if the ECMS database exists in the old database
            boolean ecmsDatabaseExists = false;
            // The name comes from the settings table through psql, so it can only be read while
            // the old server is running; a null result means only pss is migrated.
            String ecmsDbName = getEcmsDatabaseName();
            if (ecmsDbName != null) {
                ecmsDatabaseExists = databaseExists(ecmsDbName);
            }

            //dump old database
            DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
            // A sibling of the old directory named like "tmp.<dirname>.ver13.<yyyyMMdd-HHmmss>",
            // so repeated attempts in different seconds get separate folders.
            tmpDir = new File(oldDBDir.getParent() + File.separator + "tmp." + oldDBDir.getName() + ".ver" + oldPgVerson.getPrefix() + "." + df.format(new Date()));
            // File.mkdirs also returns false when the folder already exists, so a leftover folder
            // with the same timestamp aborts the upgrade here.
            if (!tmpDir.mkdirs())throw new PssDbInitException("Error creating PgData backup folder");
            File tmpDump = new File(tmpDir, "dump.sql");
            File tmpEcmsDump = new File(tmpDir, "ecms_dump.sql");

            // Dump the ECMS database first (if it exists)
            if (ecmsDatabaseExists) {
                if (tmpEcmsDump.exists()) {
                    LOG.warn("Old dump file exists for ECMS database");
                    if (!IoUtil.deleteFile(tmpEcmsDump))
                        throw new PssDbInitException("It is not possible to delete previous dump file " + tmpEcmsDump.getPath());
                }
                // getCmdDumpDb always uses the current version's pg_dump, not the old prefix, and
                // writes a full plain-SQL dump with no compression.
                if (!exportToFile(DB_HOST, oldTmpConfig.dbPort, oldAuthenticated ? oldTmpConfig.pgPass : null, tmpEcmsDump, false, false, ecmsDbName))
                    throw new PssDbInitException("Error export database for upgrading PgData");
            }

            // Dump the main database
            if (tmpDump.exists()) {
                LOG.warn("Old dump file exists");
                if (!IoUtil.deleteFile(tmpDump))
                    throw new PssDbInitException("It is not possible to delete previous dump file " + tmpDump.getPath());
            }
            if (!exportToFile(DB_HOST, oldTmpConfig.dbPort, oldAuthenticated ? oldTmpConfig.pgPass : null, tmpDump, false, false, DB_NAME_PSS))
                throw new PssDbInitException("Error export database for upgrading PgData");

            // The old server is stopped before the new cluster is created, so only one server is
            // running while the data is loaded.
            if (isRunning(oldTmpConfig)) stopServer(oldTmpConfig);

            //new installation with new postgresql
            File tmpNewPgsqlDir = new File(tmpDir, "tmp-pgsql");
            if (tmpNewPgsqlDir.exists()) {
                LOG.warn("Existing temporary database folder exists");
                if (!IoUtil.deleteFile(tmpNewPgsqlDir))
                    throw new PssDbInitException("Error deleting existing temporary database folder" + tmpNewPgsqlDir.getPath());
            }
            // The new cluster gets its own password file inside the temporary cluster folder,
            // which later moves with it into place.
            newTmpConfig.dbDir = tmpNewPgsqlDir;
            newTmpConfig.pgPass = new File(tmpNewPgsqlDir, PASSWORD_FILE);
            // The ECMS database is created empty by initDb first, because a plain pg_dump of one
            // database carries no CREATE DATABASE statement for the load to rely on.
            if (ecmsDbName != null && ecmsDatabaseExists) {
                initDb(newTmpConfig, ecmsDbName); // Create db with ECMS support
            } else {
                initDb(newTmpConfig, null); // Creating db without ECMS support
            }

            //importing dump file to new postgres db
            if (!executeScript(tmpDump, newTmpConfig.pgPass, false, DB_NAME_PSS)) {
                throw new PssDbInitException("Failed to migrate data to new database server");
            }

            // Import ECMS database if it exists because this was not created in the install.
            if (ecmsDatabaseExists && !executeScript(tmpEcmsDump, newTmpConfig.pgPass, false, ecmsDbName)) {
                throw new PssDbInitException("Failed to migrate ECMS data to new database server");
            }

            // Undoes the true that initDb just set, because the loaded data is an upgrade of
            // existing data rather than a new install.
            newlyInstalled = false;
            okSoFar = true;
            // The new server is left running from the temporary folder; the finalizer stops it
            // before moving directories.
            return new PgDbServerUpgradeFinalizer(tmpDir, oldDBDir, newTmpConfig);
        } catch (PssDbInitException t) {
            LOG.error(t, "Error upgrading PgData");
            okSoFar = false;
            throw t;
        } catch (Throwable t) {
            LOG.error(t, "Error upgrading PgData");
            okSoFar = false;
            throw new PssDbInitException("Error upgrading PgData: " + t.getMessage(), t);
        } finally {
            // Rollback runs only on failure: both servers are stopped, and the whole temporary
            // folder (dumps and new cluster) is deleted, leaving the old directory as it was.
            if (!okSoFar) {
                LOG.info("Rolling back");
                if (isRunning(oldTmpConfig)) stopServer(oldTmpConfig);
                if (isRunning(newTmpConfig)) stopServer(newTmpConfig);
                if (tmpDir != null && tmpDir.exists()) {
                    LOG.info("Removing database upgrade temporary folder");
                    IoUtil.deleteDir(tmpDir);
                }
            }
        }
    }

    /**
     * Returns the PGData version, throwing if the PG_VERSION file is missing or the version is unknown.
     */
    public PgVersion getPgDataVersion(File dbDir) throws PssDbInitException {
        // PG_VERSION holds the major version; the Scanner joins all whitespace-separated tokens,
        // so "13\n" becomes "13" before matching.
        File pg_version = new File(dbDir, "PG_VERSION");
        try{
            Scanner scanner = new Scanner(pg_version);

            StringBuilder sb = new StringBuilder();
            while (scanner.hasNext()) {
                sb.append(scanner.next());
            }
            scanner.close();

            String pgVersionContent =sb.toString().trim();

            return PgVersion.match(pgVersionContent);
        }catch (FileNotFoundException x){
            // A missing file is logged and rethrown as PssDbInitException; unknown contents make
            // PgVersion.match throw instead.
            LOG.error("The PG_VERSION file does not exist. (%s)",pg_version);
            throw new PssDbInitException("The PG_VERSION file does not exist. ( "+pg_version+" )",x);
        }
    }

    /**
     * Always built with stdConfig's prefix, so new clusters, including the temporary one in an
     * upgrade, are created with the current binaries. The options give the postgres superuser, no
     * locale, data checksums and UTF8 encoding.
     */
    private ProcessCommand getCmdInitDb(File dbDir) {
        String pathToDb = OsUtil.quoteCommandArgument(dbDir.getPath());
        return ProcessCommand.withArgs(stdConfig.commandPrefix + CMD_INIT_DB, "-D", pathToDb, "-U", DB_SUPERUSER, "--no-locale", "--data-checksums", "-E", "UTF8")
            .setDescription("initdb");
    }

    /**
     * Starts the server in the foreground of the launched process, so that process stays alive for
     * as long as the server runs.
     */
    private ProcessCommand getCmdStart(PssDatabaseServerConfig config) {
        String pathToDb = OsUtil.quoteCommandArgument(config.dbDir.getPath());
        String[] portParams = config.dbPort == null ? new String[0] : new String[]{"-p", config.dbPort};
        return ProcessCommand.withArgs(config.commandPrefix + CMD_POSTGRES, "-D", pathToDb).add(portParams)
            .setDescription("postgres");
    }

    private ProcessCommand getCmdPgCtlStart(PssDatabaseServerConfig config) {
        String pathToDb = OsUtil.quoteCommandArgument(config.dbDir.getPath());
        // pg_ctl forwards the port to the server through -o as a quoted option string, e.g. "-o"
        // "\"-p 5433\"".
        String[] portParams = config.dbPort == null ? new String[0] : new String[]{"-o", "\"-p " + config.dbPort + "\""};
        // With -W, pg_ctl returns soon after launching the server, which is why startServerOrDie
        // tolerates a clean exit from it and keeps polling.
        return ProcessCommand.withArgs(config.commandPrefix + CMD_PG_CTL, "start", "-W", "-D", pathToDb).add(portParams)
            .setDescription("pg_ctl:start");
    }

    /**
     * isRunning relies on pg_ctl status returning exit code 0 only when a server owns the
     * directory.
     */
    private ProcessCommand getCmdStatus(PssDatabaseServerConfig config) {
        String pathToDb = OsUtil.quoteCommandArgument(config.dbDir.getPath());
        return ProcessCommand.withArgs(config.commandPrefix + CMD_PG_CTL, "status", "-D", pathToDb)
            .setDescription("pg_ctl:status");
    }

    /**
     * Fast shutdown, waiting up to 60 seconds for the server to stop.
     */
    private ProcessCommand getCmdStop(PssDatabaseServerConfig config) {
        String pathToDb = OsUtil.quoteCommandArgument(config.dbDir.getPath());
        return ProcessCommand.withArgs(
            config.commandPrefix + CMD_PG_CTL, "stop", "-w", "-t", "60", "-m", "fast",
            "-D", pathToDb)
            .setDescription("pg_ctl:stop");
    }

    /**
     * Run only so that the server version appears in the output of the child process; the result
     * is ignored.
     */
    private ProcessCommand getCmdVersion(PssDatabaseServerConfig config) {
        return ProcessCommand.withArgs(config.commandPrefix + CMD_PG_CTL, "--version")
            .setDescription("pg_ctl:version");
    }

    /** Builds a postgres client command but does not append a database name. */
    private ProcessCommand getClientCmd(File pgPass, String desc, String command, String... args) {
        return getClientCmd(DB_HOST, stdConfig.dbPort, pgPass, desc, stdConfig.commandPrefix, command, args);
    }

    /** Builds a postgres client command but does not append a database name. */
    private static ProcessCommand getClientCmd(
        String host, String port, File pgPass, String desc, String commandPrefix, String command, String... args) {
        //note the -w is so pg won't prompt for a password
        ProcessCommand cmd = ProcessCommand.noArgs(commandPrefix + command);
        cmd.add("-h", host);
        if (port != null) {
            cmd.add("-p", port);
        }
        cmd.add("-U", DB_SUPERUSER);
        // With no password file, the command can only connect while pg_hba.conf is in trust mode,
        // which is how initDb's first start and the unauthenticated start are set up.
        if (pgPass != null) {
            cmd.setEnv("PGPASSFILE", pgPass.getAbsolutePath());
        }
        cmd.add("-w");
        cmd.add(args);
        cmd.setDescription(desc);
        return cmd;
    }

    /**
     * psql -l succeeds only once the server accepts logins, so startServerOrDie uses it as its
     * readiness probe.
     */
    private ProcessCommand getCmdTestDb(File pgPass) {
        return getClientCmd(pgPass, "psql:list", CMD_PSQL, "-l");
    }

    /**
     * The name is spliced into the SQL text as given.
     */
    private ProcessCommand getCmdCreateDb(String dbName) {
        return getClientCmd(null, "psql:create-db", CMD_PSQL, "-c" , "create database " + dbName + " encoding 'UTF8';");
    }

    /**
     * The password is inlined into the SQL, so callers run this through doOrDieStarOut, which
     * masks it in the log line and in error messages.
     */
    private ProcessCommand getCmdCreateUser(String password) {
        return getClientCmd(null, "psql:create-user", CMD_PSQL, "-c",
            "create role " + DB_USER + " nosuperuser nocreatedb nocreaterole login encrypted password '" + password + "';");
    }

    private ProcessCommand getCmdSetUserPassword(String user, String password) {
        return getClientCmd(null, "psql:set-pw", CMD_PSQL, "-c",
            "alter role " + user + " encrypted password '" + password + "';");
    }

    private ProcessCommand getCmdGrantUser(String dbName) {
        return getClientCmd(null, "psql:grant", CMD_PSQL, "-c",
            "grant create on database " + dbName + " to " + DB_USER + ";");
    }

    /**
     * Grant CREATE ON SCHEMA public TO public;
     * @return the command to run
     */
    private ProcessCommand getCmdGrantCreateOnSchemaPublic() {
        // Runs inside the pss database and lets every role create objects in its public schema,
        // which newer PostgreSQL versions no longer allow by default.
        return getClientCmd(null, "psql:grant", CMD_PSQL, "-c",
                "GRANT CREATE ON SCHEMA public TO public;").add("--dbname", DB_NAME_PSS);
    }

    /**
     * Checks if a specific PostgreSQL database exists by querying pg_database.
     * @param databaseName The name of the database to check
     * @return true if the database exists in PostgreSQL, false otherwise
     */
    private boolean databaseExists(String databaseName) {
        // Names with anything but letters, digits and underscores return false without a query,
        // e.g. "ecms-db" gives false while "ecms_db" is queried.
        if (databaseName == null || !databaseName.matches("[a-zA-Z0-9_]+")) return false;

        String result = executeQuery("SELECT 1 FROM pg_database WHERE datname = '"+databaseName+"';");
        // With --tuples-only and --no-align, a matching row prints just "1"; no row, or any error,
        // gives an empty string and therefore false.
        return !result.isEmpty() && result.trim().equals("1");
    }

    /**
     * Always uses the current binaries. Output is plain format, -Z5 is added when gzip is
     * requested, and schemaOnly limits the dump to the public schema without owners or privileges.
     */
    private static ProcessCommand getCmdDumpDb(String host, String port, File pgPass, File file, boolean useGzip, boolean schemaOnly, String dbname) {
        String outPath = OsUtil.quoteCommandArgument(file.getAbsolutePath());
        String[] compress = useGzip ? new String[]{"-Z5"} : new String[0];
        String[] outputOptions = schemaOnly ? new String[]{"--schema-only", "--no-owner", "--schema", "public", "--no-privileges"} :
                    new String[0];
        return getClientCmd(host, port, pgPass, "pg_dump", OsUtil.getPgBinDir(PgVersion.CURRENT), CMD_DUMP)
            .add("-Fp")
            .add(compress)
            .add(outputOptions)
            .add("-f" , outPath).add(dbname);
    }

    /**
     * --clean drops existing objects before recreating them, so the schema is rebuilt from the
     * file rather than merged into the existing one.
     */
    private ProcessCommand getCmdRestoreDbSchema(File pgPass, File restoreFile, boolean verbose, String dbName) {
        String inPath = OsUtil.quoteCommandArgument(restoreFile.getAbsolutePath());
        String[] verboseOption = verbose ? new String[]{"--verbose"} : new String[0];
        return getClientCmd(pgPass, "pg_restore:schema", CMD_RESTORE)
            .add("--dbname", dbName)
            .add("--clean")
            .add("--schema-only")
            .add(verboseOption)
            .add(inPath);
    }

    /**
     * Restores schema and data into the pss database, again dropping existing objects first.
     */
    private ProcessCommand getCmdRestoreDb(File pgPass, File restoreFile) {
        String inPath = OsUtil.quoteCommandArgument(restoreFile.getAbsolutePath());
        return getClientCmd(pgPass, "pg_restore", CMD_RESTORE)
            .add("--dbname", DB_NAME_PSS)
            .add("--clean")
            .add(inPath);
    }

    /**
     * ON_ERROR_STOP makes psql stop at the first error with a non-zero exit; --echo-queries is
     * added only in verbose mode.
     */
    private ProcessCommand getCmdExecuteScript(File pgPass, File scriptFile, boolean verbose, String dbName) {
        String scriptPath = OsUtil.quoteCommandArgument(scriptFile.getAbsolutePath());
        String[] echo = verbose ? new String[]{"--echo-queries"} : new String[0];
        return getClientCmd(pgPass, "psql:" + scriptFile.getName(), CMD_PSQL)
            .add("--dbname", dbName)
            .add("-f" , scriptPath)
            .add("--set", "ON_ERROR_STOP=true")
            .add(echo);
    }

    /**
     * Runs against the pss database; the query text also becomes the command description.
     */
    private ProcessCommand getCmdExecuteQuery(File pgPass, String query) {
        String sqlStatement = OsUtil.quoteCommandArgument(query);
        return getClientCmd(pgPass, "psql:" + query, CMD_PSQL)
                .add("--dbname", DB_NAME_PSS)
                .add("--command", sqlStatement)
                .add("--tuples-only")  // Removes headers and footers
                .add("--no-align")      // Removes column alignment
                .add("--set", "ON_ERROR_STOP=true");
    }

    /**
     *
     * @param config   Server configuration whose dbDir should not yet exist. It will be created by this method.
     * @param ecmsDbName Name of the ECMS database to create, or null if ECMS is not being used.
     * @throws PssDbInitException
     */
    private void initDb(PssDatabaseServerConfig config, String ecmsDbName) throws PssDbInitException {
        try {
            if (!config.dbDir.mkdir()) {
                throw new PssDbInitException("Cannot create directory " + config.dbDir);
            }
            OsUtil.checkPrivateDirPermissions(permissionPolicy,config.dbDir);
            // we don't care about the state of the config file at this point because it is a new indb.
            config.suppressConfigFileUpdates = false;
            doOrDie(getCmdInitDb(config.dbDir), 0, true);
            OsUtil.checkDbDir(config.dbDir, fixPermissions);

            // start the db without authentication in order to set up the password.
            startServerOrDie(currentStartWithPgCtl, config, false,false);
            // Tests get a fixed password; otherwise a random one of PASSWORD_LENGTH characters is
            // generated.
            String password = OsUtil.RUNNING_IN_JUNIT ? "test-password" : StringUtil.generateSignature(PASSWORD_LENGTH);
            createDatabaseEntries(password);

            // Create ECMS database if specified
            if (ecmsDbName != null) {
                createDatabaseAndGrantUserPrivileges(ecmsDbName);
            }

            // The file is written only after both roles have the password and before the md5
            // restart, because that restart's readiness probe logs in with this file.
            savePassword(config.pgPass, password);
            // we have created the new password: now start the db again, but require authentication.
            restartServer(currentStartWithPgCtl, config, true,false);
            // Makes getPassword read this cluster's password file, overriding the stdConfig value
            // that restartServer just set.
            activeConfig = config;
            newlyInstalled = true;
        } catch (PssDbInitException | DirectoryPermissionException dbx) {
            LOG.error(dbx, "Rolling back failed database install.");
            if (isRunning(config)) stopServer(config);
            try {
                IoUtil.deleteDir(config.dbDir);
            } catch (Throwable t) {
                LOG.error(t, "Error deleting database folder: %s", config.dbDir);
            }
            throw new PssDbInitException("There was a problem initialising the database server", dbx);
        }
    }

    /**
     * Initialises the databases once the db server is running.
     * @param password the password to set
     * @throws PssDbInitException in the case of an error
     */
    private void createDatabaseEntries(String password) throws PssDbInitException {
        doOrDieStarOut(getCmdCreateUser(password), password, 0, true);
        createDatabaseAndGrantUserPrivileges(DB_NAME_PSS);
        doOrDie(getCmdGrantCreateOnSchemaPublic(), 0, true);
        // set the postgres superuser password
        doOrDieStarOut(getCmdSetUserPassword("postgres", password), password, 0, true);
    }

    /**
     * Create database and grant current user privileges on the specified database.
     * @throws PssDbInitException in the case of an error.
     */
    private void createDatabaseAndGrantUserPrivileges(String dbName) throws PssDbInitException {
        // Grants the pss role CREATE on the new database right after creating it; either step
        // failing aborts initDb.
        doOrDie(getCmdCreateDb(dbName), 0, true);
        doOrDie(getCmdGrantUser(dbName), 0, true);
    }

    /**
     * Used when an existing cluster has no password file: both roles get the new password, which
     * only takes effect for logins once the server is restarted with md5.
     */
    private void setPassword(String password) throws PssDbInitException {
        // set the pss user password (restart needed)
        doOrDieStarOut(getCmdSetUserPassword(DB_USER, password), password, 0, true);
        // set the postgres superuser password
        doOrDieStarOut(getCmdSetUserPassword(DB_SUPERUSER, password), password, 0, true);
    }

    /**
     * The file is written and given its permissions under a "tmp-" name first, then moved, so a
     * half-written file never appears under the final name. Files.move without REPLACE_EXISTING
     * fails if the target already exists.
     */
    private void savePassword(File file, String password) throws PssDbInitException {
        try {
            File tmp = new File(file.getParent(), "tmp-" + file.getName());
            new PgPassConf(password).write(tmp);
            OsUtil.setPgPassPermissions(tmp);
            Files.move(tmp.toPath(), file.toPath());
        } catch (IOException e) {
            throw new PssDbInitException("Failed to store database password", e);
        }
    }

    /**
     * Returns true only when postmaster.pid's first line parses as a positive pid, e.g. "4821"; an
     * empty, unreadable or non-numeric file is deleted and false is returned. The pid is not
     * checked against live processes.
     */
    private boolean readPidFile(File dbDir) {
        File pidFile = new File(dbDir, "postmaster.pid");
        if (!pidFile.exists()) {
            return false;
        }

        int pid = -1;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(pidFile), StringUtil.ASCII));
            String l = r.readLine();
            if (l != null) {
                try {
                    // Integer.valueOf takes the whole line, so surrounding spaces make it fail and
                    // leave pid at -1.
                    pid = Integer.valueOf(l);
                } catch (NumberFormatException e) {

                }
            }

            if (pid <= 0) {
                LOG.error("Unexpected contents of %s", pidFile);
            }
        } catch (IOException e) {
            LOG.error(e, "Error reading %s", pidFile);
        } finally {
            IoUtil.close(r);
        }

        if (pid <= 0) {
            if (!pidFile.delete()) {
                LOG.error("Failed to delete %s", pidFile);
            }
            return false;
        }

        LOG.warn("%s exists with pid %s", pidFile, pid);
        return true;
    }

    /**
     * Treats exit code 0 from pg_ctl status as running; a non-zero code or any exception reports
     * not running.
     */
    public boolean isRunning(PssDatabaseServerConfig config) {
        int result = -1;
        try {
            result = ProcessUtils.execForeground(getCmdStatus(config));
        } catch (Exception x) {
            LOG.error(x, "Error checking if server is running.");
            if (x instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }


        if (result == 0) {
            LOG.info("Server is running");
            return true;
        } else {
            LOG.info("Server is not running.");
            return false;
        }
    }

    /**
     * Rewrites postgresql.conf and pg_hba.conf, launches the server in the background, then polls
     * with psql -l. A final pg_ctl status check decides success, and the server version is logged
     * last.
     */
    public void startServerOrDie(boolean usePgCtl, PssDatabaseServerConfig config, boolean authenticated,boolean checkConfig) throws PssDbInitException {
        // Version-independent configuration support
        try {
            // checkConfig is passed to both config writers; fresh clusters and the restarts inside
            // initDb pass false.
            PostgresqlConf.update(config,checkConfig);
        } catch (IOException e) {
            throw new PssDbInitException("Error updating postgresql.conf" , e);
        }
        // Authentication: we have to allow either "trust servers->local" or "md5 server->remote" otherwise the db refuses to start.
        try {
            // the versions of postgres that this has been tested on will all start fine if we enable "trust", but future
            // versions might not. If this function does not work under future versions of postgres, one way to fix it is to
            // set a default password at the installation stage which we are sure has a valid hash.In this case we will have
            // to make sure that the windows postgres package is not forcing its own password in form postgres SHA1 <randomstring>.
            PgHbaConf.update(config,
                authenticated ? PgHbaConf.Method.md5 : PgHbaConf.Method.trust,checkConfig);
        } catch (IOException e) {
            throw new PssDbInitException("Error updating pg_hba.conf" , e);
        }


        // The pg_ctl form exits soon after launching the server, while the direct form keeps the
        // launched process alive as the server.
        ProcessCommand cmdStart = usePgCtl ? getCmdPgCtlStart(config) : getCmdStart(config);
        LOG.info("Starting DB server: %s", cmdStart.toCommand());
        ProcessUtils.BackgroundProcess postmaster;
        try {
            postmaster = ProcessUtils.execBackground(cmdStart, null, null);
        } catch (IOException e) {
            throw new PssDbInitException("Error starting DB server: '" + cmdStart.toCommand() + "'", e);
        }

        // The probe logs in with the password file only when md5 is in force; in trust mode no
        // password is needed.
        File pgPass = authenticated ? config.pgPass : null;
        Exception lastException = null;
        // up to 80 attempts at 500ms intervals (about 40 seconds) for the server to accept connections
        for (int i = 0 ; i < 80; ++i) {
            try {
                Thread.sleep(500);
                doOrDie(getCmdTestDb(pgPass), 0, true);
                break;
            } catch (Exception e) {
                lastException = e;
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }

            // When the launched process has exited, startup is treated as failed at once, unless
            // pg_ctl exited cleanly after a normal detach; the isRunning check below is the
            // final test.
            if (postmaster != null && !postmaster.isRunning()) {
                // postmaster is set to null once its exit has been read, so a finished pg_ctl
                // launcher is only inspected once.
                int exitCode;
                try {
                    exitCode = postmaster.waitFor();
                    postmaster = null;
                    // A clean pg_ctl exit is normal with -W, since the server keeps running on its
                    // own; polling simply continues.
                    if (usePgCtl && exitCode == 0) {
                        continue;
                    }
                    //"pg_ctl: another server might be running; try "pg_ctl stop" first"
                    throw new PssDbInitException("DB server failed on start up with exit code " + exitCode);
                } catch (InterruptedException e) {
                    postmaster = null;
                    Thread.currentThread().interrupt();
                    throw new PssDbInitException("DB server failed on start up with unknown exit code (interrupted)");
                }
            }
        }

        // Only this status check decides success; the probe results are not consulted, so a server
        // that is running but never answered the probe still passes.
        if (!isRunning(config)) {
            LOG.error(lastException, "Error starting server");
            throw new PssDbInitException("Database server failed after startup (is there another instance running on the same port?)");
        }

        try {
            // The output is only logged; a failure here is logged and does not fail the start.
            ProcessUtils.execForeground(getCmdVersion(config));
        } catch (Exception x) {
            LOG.error(x, "Error getting PostgreSQL server version");
            if (x instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        // Set to stdConfig whichever config was started, so after an upgrade start getPassword
        // reads stdConfig's password file.
        activeConfig = stdConfig;
    }

    @Override
    public void stopServer() {
        stopServer(stdConfig);
    }

    /**
     * Errors are only logged, never thrown, so callers that need certainty check isRunning
     * afterwards, as restartServer does.
     */
    private void stopServer(PssDatabaseServerConfig config) {
        try {
            ProcessUtils.execForeground(getCmdStop(config));
        } catch (Exception x) {
            LOG.error(x, "Error stopping server");
            if (x instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Refuses to start again while the old server still reports running, which avoids two servers
     * competing for the same directory.
     */
    private void restartServer(boolean startWithPgCtl, PssDatabaseServerConfig config, boolean authenticated,boolean checkConfig) throws PssDbInitException {
        stopServer(config);
        if (isRunning(config)) {
            throw new PssDbInitException("Failed to stop database for restart");
        }
        startServerOrDie(startWithPgCtl, config, authenticated,checkConfig);
    }

    /**
     * Logs and reports logCmd rather than the real command, so masked text reaches the log. The
     * exit code must equal acceptableResult exactly.
     */
    private void doOrDie(ProcessCommand command, String logCmd, int acceptableResult, boolean waitForOutput) throws PssDbInitException {
        assert command != null;
        int result = 0;
        LOG.info("DoOrDie: %s", logCmd);
        try {
            result = ProcessUtils.execForeground(command, null, null, waitForOutput, waitForOutput, true);
        } catch (Exception x) {
            if (x instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new PssDbInitException("Exception running command: '" + logCmd + "'", x);
        }

        if (result != acceptableResult) {
            throw new PssDbInitException("Unexpected response: expected " + acceptableResult + ", got " + result +
                " for command '" + logCmd + "'");
        }

    }
    private void doOrDie(ProcessCommand command, int acceptableResult, boolean waitForOutput) throws PssDbInitException {
        doOrDie(command, command.toCommand(), acceptableResult, waitForOutput);
    }

    /**
     * StringUtil.starOut masks the given secret inside the command text used for logging and in
     * any exception message.
     */
    private void doOrDieStarOut(ProcessCommand command, String starOut, int acceptableResult, boolean waitForOutput) throws PssDbInitException {
        doOrDie(command, StringUtil.starOut(command.toCommand(), starOut), acceptableResult, waitForOutput);
    }

    /**
     * Export Postgres db (schema and data) to file.
     * @param pgPass
     * @param file
     * @param useGzip
     * @return true if successful
     */
    public static boolean exportToFile(String host, String port, File pgPass, File file, boolean useGzip, boolean schemaOnly, String dbname) {
        ProcessCommand export = getCmdDumpDb(host, port, pgPass, file, useGzip, schemaOnly, dbname);
        boolean ok = false;
        int result = -100;
        try {
            LOG.info("Exporting database with command: %s", export);
            result = ProcessUtils.execForeground(export);
            ok = result == 0;
        } catch (InterruptedException e) {
            LOG.warn("Export database interrupted");
            Thread.currentThread().interrupt();
            return false;
        } catch (Throwable t) {
            LOG.error(t, "Error exporting database with command: %s", export);
        }
        LOG.info("Export database attempt complete - result=%s", result);
        return ok;
    }

    /**
     *
     * @param restoreFile db dump file
     * @param verbose
     * @return true if restore was successful
     */
    public boolean restoreDb(File restoreFile, boolean verbose, String dbName) {
        // The schema-only pass is run first; its exit code is not checked, and only a thrown
        // exception stops the restore.
        ProcessCommand cmd = getCmdRestoreDbSchema(stdConfig.pgPass, restoreFile, verbose, dbName);
        try {
            ProcessUtils.execForeground(cmd);
        } catch (Throwable t) {
            LOG.error(t, "Schema restore threw an error: %s", cmd);
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return false;
        }
        // The boolean result reflects only this second pass, where -1 remains after an exception.
        cmd = getCmdRestoreDb(stdConfig.pgPass, restoreFile);
        int result = -1;
        try {
            LOG.info("Restoring database with command: %s", cmd);
            result = ProcessUtils.execForeground(cmd);
        } catch (Throwable t) {
            LOG.error(t, "Error restoring database with command: %s", cmd);
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return result == 0;
    }

    /**
     * Runs a sql script using Postgres's <code>psql</code> tool.
     * @param scriptFile sql script file
     * @param verbose display additional debug output if true
     * @return true if script was run successfully.
     */
    public boolean executeScript(File scriptFile, boolean verbose, String dbName) {
        // Uses the install's password file, so it needs the server to be running with
        // authentication.
        return executeScript(scriptFile, stdConfig.pgPass, verbose, dbName);
    }

    /**
     * Runs a sql script using Postgres's <code>psql</code> tool.
     * @param scriptFile sql script file
     * @param verbose display additional debug output if true
     * @return true if script was run successfully.
     */
    public boolean executeScript(File scriptFile, File pgPassFile, boolean verbose, String dbName) {
        // Returns false for a non-zero exit or an exception; -1 stays as the result when no code
        // was received.
        ProcessCommand cmd = getCmdExecuteScript(pgPassFile, scriptFile, verbose, dbName);
        int result = -1;
        try {
            LOG.info("Executing SQL script with command: %s", cmd);
            result = ProcessUtils.execForeground(cmd);
        } catch (Throwable t) {
            LOG.error(t, "Error executing script from file: %s", cmd);
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return result == 0;
    }

    /**
     *
     * Runs a sql query using Postgres's <code>psql</code> tool.
     * @param query string with a query to execute
     * @return query stdout or an empty string on error
     */
    public String executeQuery(String query) {
        // Standard output is copied through a tee into a buffer and returned as UTF-8 text. A
        // non-zero exit, an exception and a query with no rows all give an empty string, so
        // callers cannot tell these cases apart.
        File pgPass = stdConfig.pgPass;
        ProcessCommand cmd = getCmdExecuteQuery(pgPass, query);
        try {
            ByteArrayOutputStream copyOutput = new ByteArrayOutputStream();
            LOG.info("Executing SQL script with command: %s", cmd);
            int result = ProcessUtils.execForeground(cmd,
                new ProcessUtils.FilterFactory[] {
                    new ProcessUtils.FilterFactory() {
                        @Override
                        public FilterOutputStream createFilter(OutputStream os) {
                            // Each output stream the process helper creates is wrapped, so bytes
                            // still reach their normal destination while a copy goes to
                            // copyOutput.
                            return new TeeOutputStream(os, copyOutput, true, true);
                        }
                    }
                },
                null, true, true, true);
            if (result!=0) return "";
            return copyOutput.toString(StandardCharsets.UTF_8.name());  // Convert bytes to UTF-8 string

        } catch (Throwable t) {
            LOG.error(t, "Error executing script from file: %s", cmd);
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return "";
    }

    @Override
    public boolean isNewlyInstalled() {
        return newlyInstalled;
    }

    /**
     * Extracts parameters from JDBC connection string
     * e.g jdbc:postgresql://localhost:5432/ecms?user=username&password=password
     *
     * @param connectionString the jdbc connection string
     * @param props to add extracted parameters
     */
    static void extractParams(String connectionString, Properties props) {

        if (!connectionString.startsWith("jdbc:")) {
            return;
        }

        try {
            URI uri = new URI(connectionString.substring(5)); // Remove `jdbc:` prefix
            String[] queryParams = uri.getQuery().split("&");
            Map<String, String> params = new HashMap<>();

            for (String param : queryParams) {
                String[] pair = param.split("=");
                // Pairs that do not split into exactly two parts are dropped, e.g. a value that
                // itself contains "=" is lost.
                if (pair.length == 2) {
                    String key = pair[0];
                    String value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                    params.put(key, value);
                }
            }
            props.putAll(params);
        } catch (Throwable e) {
            LOG.warn("Unable to extract params from connection string : " + e.getMessage());
        }
    }

    /**
     * The extracted properties are passed alongside the URL, and the connection then has to pass
     * checkDatabaseSetup.
     */
    public static void testConnection(String connectionString) throws SQLException {
        Properties props = new Properties();
        extractParams(connectionString, props);

        try (Connection conn = DriverManager.getConnection(connectionString, props)) {

            // DriverManager.getConnection can return no connection at all, which is reported as an
            // SQLException with no message.
            if (conn == null) {
                throw new SQLException();
            }
            checkDatabaseSetup(conn, connectionString);
        }
    }

    public static void checkDatabaseSetup(Connection conn, String connectionString) throws SQLException {
            checkDatabaseEmpty(conn);
    }

    /**
     * Any ordinary table in the public schema makes this throw; finding a single table is enough.
     */
    private static void checkDatabaseEmpty(Connection conn) throws SQLException {
        DatabaseMetaData metaData = conn.getMetaData();
        ResultSet rs = metaData.getTables(null, "public", null, new String[]{"TABLE"});
        try {
            boolean schemaInfoTableExists = rs.next();
            if (schemaInfoTableExists) {
                throw new SQLException("The database is not empty. Multiple tables found.");
            }
        } finally {
            rs.close();
        }
    }

    @Override
    public String getPassword(InitSettings initSettings) throws IOException {
        if (activeConfig != null) {
            return PasswordFileHelper.readPasswordFromFile(activeConfig.pgPass);
        }
        return PssDatabaseServer.super.getPassword(initSettings);
    }

    /**
     * Checks if database upgrade is licensed
     * @throws PssDbInitException if upgrade is not allowed
     */
    private void checkUpgradeIsLicensed() throws Throwable {
        // Reads the install's password file; when it is missing or empty the licence check is
        // skipped with a warning instead of blocking the upgrade.
        String dbPassword = PasswordFileHelper.readPasswordFromFile(stdConfig.pgPass);
        if(StringUtil.isNotEmpty(dbPassword)) {
            Properties dbProps = new Properties();
            dbProps.put("user", DB_USER);
            dbProps.put("password", dbPassword);
            dbProps.put("time-zone", "GMT" );
            try(Connection connection = DriverManager.getConnection(stdConfig.dbPort == null
                ? String.format("jdbc:postgresql://%s/", DB_HOST)
                : String.format("jdbc:postgresql://%s:%s/", DB_HOST, stdConfig.dbPort), dbProps))
            {
                if (!new UpgradeLicenceChecker().checkIfUpgradeAllowed(connection, new Schema(connection, LOG, HibernateContext.getSchemaName()))) {
                    throw new PssDbInitException(Brand.getManagerName() + " cannot upgrade the database server - you are not licensed to upgrade the product.");
                }
            }
        } else{
            LOG.warn("Could not find default pg login from pass file, skipping pre upgrade licence check");
        }
    }

    /**
     * Reads one row of the settings table through psql; an empty result, from no row or any error,
     * gives null rather than a parsed config.
     */
    private UsbTransferConfig getUsbTransferConfig() {
        // Query to retrieve the JSON settings
        String query = "SELECT usb_transfer_config FROM settings LIMIT 1";
        String jsonSettings = executeQuery(query);

        if (StringUtil.isEmpty(jsonSettings)) {
            LOG.trace("No usb_transfer_config found in settings table");
            return null;
        }

        // Parse the JSON settings
        return  EcmsDatabaseConnectionUtil.parseConfig(jsonSettings);
    }

    /**
     * Retrieves the ECMS database name from the settings table
     * @return ECMS database name or null if not found
     */
    public String getEcmsDatabaseName()  {
        try {
            UsbTransferConfig usbTransferConfig =  getUsbTransferConfig();
            if (usbTransferConfig == null) return null;
            String host =  EcmsDatabaseConnectionUtil.extractHostFromConnectionString (usbTransferConfig.ecmsConnectionString);
            if (host == null){
                LOG.warn("Could not extract ECMS host from JSON settings");
                return null;
            }

            if (!EcmsDatabaseConnectionUtil.isLocalhost(host)) {
                LOG.info("ECMS database is on remote host '%s', not returning database name", host);
                return null;
            }

            String databaseName = EcmsDatabaseConnectionUtil.extractDatabaseFromConnectionString(usbTransferConfig.ecmsConnectionString);
            if (databaseName != null) return databaseName;
            LOG.warn("Could not extract ECMS database name from JSON settings");
        } catch (Throwable t) {
            LOG.error(t, "Error retrieving ECMS database name from settings");
        }
        return null;
    }

    /**
     * Also requires a matching row in pg_database, so a configured database that does not exist
     * yet gives null.
     */
    public String getEcmsDatabaseNameIfExists() {
        String ecmsDbName = getEcmsDatabaseName();
        if (ecmsDbName == null ) return null;
        return databaseExists(ecmsDbName) ? ecmsDbName : null;
    }

    /**
     * Holds what the upgrade produced and what the success path has already done; tmpOldDbDir and
     * dbDirHasBeenMoved tell the failure path how much must be undone.
     */
    private  class PgDbServerUpgradeFinalizer implements  DbServerUpgradeFinalizer {
        File tmpOldDbDir = null;
        boolean dbDirHasBeenMoved = false;
        File tmpDir;
        File oldDBDir;
        PssDatabaseServerConfig newTmpConfig;

        public PgDbServerUpgradeFinalizer(File tmpDir, File oldDBDir, PssDatabaseServerConfig newTmpConfig) {
            this.tmpDir = tmpDir;
            this.oldDBDir = oldDBDir;
            this.newTmpConfig = newTmpConfig;
        }

        @Override
        public void finalizeUpgradeSuccess() throws PssDbInitException {
            boolean success = false;
            try {
                // Stop the server running from the upgraded database
                stopServer(newTmpConfig);

                //Move our tmp-upgraded pgData version to pgData folder
                tmpOldDbDir = new File(tmpDir, oldDBDir.getName());
                // A leftover folder with the old directory's name inside the temporary folder has
                // to be deleted first, or the move would not have a free target.
                if (tmpOldDbDir.exists()) {
                    LOG.warn("Old PgData folder exists");
                    if (!IoUtil.deleteFile(tmpOldDbDir)){
                        throw new PssDbInitException("Error deleting old PgData folder" + tmpOldDbDir.getPath());
                    }
                }

                LOG.info("Moving the old database folder to: %s", tmpOldDbDir.getAbsolutePath());
                if (!IoUtil.moveFile(oldDBDir, tmpOldDbDir, false)) {
                    throw new PssDbInitException("Could not move the database directory from " + oldDBDir + " to "  + tmpOldDbDir.getPath());
                }
                // Set only after the first move succeeds, so the failure path knows to restore the
                // old directory from the temporary folder.
                dbDirHasBeenMoved = true;

                LOG.info("Moving the upgraded database folder to: %s", stdConfig.dbDir);
                if (!IoUtil.moveFile(newTmpConfig.dbDir, stdConfig.dbDir, false)) {
                    throw new PssDbInitException("Could not move the database directory from " + newTmpConfig.dbDir + " to "  + stdConfig.dbDir.getPath());
                }
                // In the initialise flow oldDBDir is stdConfig.dbDir, so the upgraded cluster now
                // sits at the standard path. A missing password file there leads to new passwords
                // being set and saved.
                startServerAndSetPasswordIfRequired();
                success = true;
            } finally {
                if (!success) {
                    finalizeUpgradeFailure();
                } else {
                    // remove the temporary upgrade folder
                    if (tmpDir != null && tmpDir.exists()) {
                        LOG.info("Removing database upgrade temporary folder");
                        IoUtil.deleteDir(tmpDir);
                    }
                }
            }
        }
        
        /**
         * Rolls back the upgrade, restoring the original database folder if it was moved.
         */
        @Override
        public void finalizeUpgradeFailure() {
            // Stopping running postgres servers
            LOG.info("Rolling back DB Server upgrade");
            if (isRunning(newTmpConfig)) stopServer(newTmpConfig);
            if (isRunning(stdConfig)) stopServer(stdConfig);

            if (dbDirHasBeenMoved) {
                // Deleting new database
                IoUtil.deleteDir(stdConfig.dbDir);

                if (tmpOldDbDir != null && tmpOldDbDir.exists()) {
                    // Moving back the old (pre-upgrade) database
                    LOG.info("Restoring the backed up database...");
                    // The temporary folder is deleted only after the old directory has been
                    // restored; if the move back fails, the folder is kept so the backup copy
                    // survives.
                    if (IoUtil.moveFile(tmpOldDbDir, oldDBDir, true)) {
                        LOG.info("Restored the backed up database");
                        IoUtil.deleteDir(tmpDir);
                    } else {
                        LOG.error("Unable to move the database backup back from %s to %s - this will have to be done manually.",
                            tmpOldDbDir, oldDBDir);
                    }
                }   // else we attempted to move the old db dir but the copy was interrupted before tmpOldDbDir existed.
            } else {
                // Nothing was moved, so the old directory is still in place and only the temporary
                // folder has to go.
                if (tmpDir != null && tmpDir.exists()) {
                    LOG.info("Removing database upgrade temporary folder");
                    IoUtil.deleteDir(tmpDir);
                }
            }
        }
    }

}
