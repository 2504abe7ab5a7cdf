/*
 * Finds and moves application data left by an earlier installation. getPreviousAppDataPath reads a
 * legacy configuration file for its RootDir entry and returns that path only if it contains a
 * pgsql folder, otherwise null. upgradeFileSpacesFor32 takes a previous path stored in the
 * database and creates backups, reports and footage folders under it. It then moves every entry
 * whose name starts with "dev" into the footage folder and finally drops the updater info table.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.PssDbInitException;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

/**
 * Utility class designed to retrieve the application data from previous version
 */
public class VersionUpgrader {

    private static final Log LOG = Log.makeLog();

    private static final String PREVIOUS_VERSION_PATH_KEY = "RootDir";

    /**
     * See if there's a previous version available to retrieve the application data from.
     *
     * @return the app data path, if one is available, null otherwise
     */
    public static String getPreviousAppDataPath() {
        // A null file means no earlier configuration was found, so there is nothing to migrate.
        File propsFile = OsUtil.getAncientAppConfigFile();
        if (propsFile == null) {
            LOG.info("Version Upgrader: No previous property file found");
            return null;
        } else {
            LOG.info("Version Upgrader: Loading property file from %s", propsFile.getPath());
            try {
                TypedProperties props = new TypedProperties();
                FileInputStream fis = new FileInputStream(propsFile);
                try {
                    props.load(fis);
                } finally {
                    // Closed in finally so the stream is released even when load fails.
                    fis.close();
                }
                String previousAppDataPath = props.getProperty(PREVIOUS_VERSION_PATH_KEY);
                if (previousAppDataPath == null) {
                    LOG.warn("Version Upgrader: The property file does not contain key '%s'", PREVIOUS_VERSION_PATH_KEY);
                    return null;
                } else {
                    OsUtil.ensureFileRootExists(new File(previousAppDataPath).getAbsolutePath());
                    // The pgsql folder is taken as the sign that the path holds a previous
                    // database; a RootDir without it yields null.
                    File previousDbDir = new File(previousAppDataPath + File.separator + "pgsql");
                    if (!previousDbDir.exists()) {
                        LOG.warn("Version Upgrader: The previous app data path ('%s') does not contain the PGDATA folder", previousAppDataPath);
                        return null;
                    }
                    LOG.info("Version Upgrader: The previous version data located in '%s'", previousAppDataPath);
                    return previousAppDataPath;
                }
            } catch (IOException e) {
                LOG.error(e, "Version Upgrader: Error loading properties");
            }
        }
        return null;
    }

    public static void upgradeFileSpacesFor32(PssDatabase db) throws PssDbInitException {
        String previousAppDataPath = null;
        try {
            previousAppDataPath = db.fetchPreviousAppDataPath();
        } catch (Throwable t) {
            LOG.error(t, "Version Upgrade: Error on checking for previous app data path stored in database.");
            throw new PssDbInitException("Version Upgrade: Error on checking for previous app data path stored in database.", t);
        }
        // An empty result means no upgrade is pending, and the method returns without touching the
        // filesystem or the database.
        if (StringUtil.isEmpty(previousAppDataPath)) {
            LOG.info("Version Upgrade: Does not exist previous app data path stored in database.");
            return;
        }
        File previousAppData = new File(previousAppDataPath);
        File fsDir = null;
        // Folders that already exist are left alone, so a rerun after a partial failure passes
        // this step. Locale.ROOT keeps the lowercase names fixed whatever the default locale is.
        // After the loop fsDir holds the footage folder, the last category, and the move below
        // relies on that.
        for (Filesystem.FileSpaceCategory fsc : new Filesystem.FileSpaceCategory[]{Filesystem.FileSpaceCategory.BACKUPS, Filesystem.FileSpaceCategory.REPORTS, Filesystem.FileSpaceCategory.FOOTAGE}) {
            fsDir = new File(previousAppData, fsc.name().toLowerCase(Locale.ROOT));
            if (!fsDir.exists()) {
                LOG.info("Creating folder '%s'", fsDir.getPath());
                if (!fsDir.mkdirs()) {
                    throw new PssDbInitException(String.format("Version Upgrade: unable to create folder '%s'", fsDir.getPath()));
                }
            }
        }
        // The new category folders don't start with "dev", so they are never moved into
        // themselves.
        File[] dirs = IoUtil.listDir(previousAppData, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("dev");
            }
        });
        for (File dir : dirs) {
            // Each entry keeps its name: for example, <previous>/dev12 becomes
            // <previous>/footage/dev12.
            File newDir = new File(fsDir, dir.getName());
            LOG.info("Moving folder '%s' to '%s'", dir.getPath(), newDir);
            if (!IoUtil.moveFile(dir, newDir, true)) {
                throw new PssDbInitException(String.format("Version Upgrade: unable to rename the folder '%s' to '%s'", dir.getPath(), newDir.getPath()));
            }
        }
        // Dropped only after every folder has been created and moved; any exception before this
        // point leaves the table in place.
        try {
            db.dropUpdaterInfoTable();
        } catch (Throwable t) {
            LOG.error(t, "Version Upgrade: Error on checking for the previous app data path stored in database.");
            throw new PssDbInitException("Version Upgrade: Error on checking for previous app data path stored in database.", t);
        }
    }

}
