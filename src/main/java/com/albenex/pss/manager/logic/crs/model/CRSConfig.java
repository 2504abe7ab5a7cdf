package com.albenex.pss.manager.logic.crs.model;

import com.albenex.pss.importer.model.CRSPollerConfig;
import com.albenex.pss.importer.model.ImportProfile;

/**
 * What one CRS client needs: the import profile the calls are imported with, its CRS poller
 * settings, and the login (user and the decrypted password).
 */
public class CRSConfig {
    private final ImportProfile importProfile;
    private final CRSPollerConfig crsPollerConfig;
    private final String user;
    private final String password;

    public CRSConfig(ImportProfile importProfile, CRSPollerConfig crsPollerConfig, String user, String password) {
        this.importProfile = importProfile;
        this.crsPollerConfig = crsPollerConfig;
        this.user = user;
        this.password = password;
    }

    public ImportProfile getImportProfile() {
        return importProfile;
    }

    public CRSPollerConfig getCrsPollerConfig() {
        return crsPollerConfig;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
