package com.albenex.pss.manager;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Flags of this installation, read from the site config files that
 * {@link OsUtil#getAppDevConfigFiles()} lists (properties files; a later file overrides an
 * earlier one). A missing file or flag gives the default.
 */
public class Site {

    private static final Log LOG = Log.makeLog();

    private final TypedProperties properties = new TypedProperties();

    public Site() {
        for (File f : OsUtil.getAppDevConfigFiles()) {
            if (f.isFile()) {
                LOG.info("Loading site config from %s", f.getPath());
                try (InputStream is = new FileInputStream(f)) {
                    properties.load(is);
                } catch (IOException e) {
                    LOG.error(e, "Can't read site config %s", f.getPath());
                }
            }
        }
    }

    /** Production mode as set for the site; Logic combines it with the settings file, so ask Logic. */
    public boolean productionMode_dontUseThisUseTheOneInLogicInstead() {
        return properties.getProperty("productionMode", false);
    }

    /** Whether this is a development installation. */
    public boolean developmentMode() {
        return properties.getProperty("developmentMode", false);
    }

    /** Whether the JVM's own time zone data is used instead of the system's. */
    public boolean isNoSystemTzDb() {
        return properties.getProperty("noSystemTzDb", false);
    }

    /** Whether the permissions of the database folders are left as they are. */
    public boolean preserveDbDirPermissions() {
        return properties.getProperty("preserveDbDirPermissions", false);
    }

    /** Whether the initial setup (agreement and first administrator) is skipped. */
    public boolean autoAcceptAgreement() {
        return properties.getProperty("autoAcceptAgreement", false);
    }

    /** Whether a new installation starts as a central manager. */
    public boolean getDefaultCentralManager() {
        return properties.getProperty("defaultCentralManager", false);
    }

    /** The thread pool size of device sessions, or null for the default. */
    public Integer getDeviceSessionThreadPoolSize() {
        return properties.getIntegerProperty("deviceSessionThreadPoolSize", null);
    }

    /** The IVR platform name, or null if not set. */
    public String getIvrPlatform() {
        return properties.getProperty("ivrPlatform", null, true);
    }

    /** Whether file storage is configured automatically, so that none has to be set up by hand. */
    public boolean isAutoConfigureStorage() {
        return properties.getProperty("autoConfigureStorage", false);
    }

    /** Whether VREC devices are associated automatically. */
    public boolean isVrecAutoAssociate() {
        return properties.getProperty("vrec.autoAssociate", false);
    }

    /** Whether VREC devices are assigned automatically to the VREC operator. */
    public boolean isVrecAutoAssign() {
        return properties.getProperty("vrec.autoAssign", false);
    }

    /** Whether an automatic VREC assignment replaces an existing one. */
    public boolean isVrecAutoReassign() {
        return properties.getProperty("vrec.autoReassign", false);
    }

    /** Whether VREC devices are returned automatically. */
    public boolean isVrecAutoReturn() {
        return properties.getProperty("vrec.autoReturn", false);
    }

    /** The operator name that VREC devices are assigned to. */
    public String getVrecDeviceOperator() {
        return properties.getProperty("vrec.deviceOperator", null, true);
    }
}
