/*
 * Lifecycle of a database server: initialise from a path, upgrade finalisation, stop; the password
 * comes from the password file helper by default.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.model.InitSettings;

import java.io.IOException;

public interface PssDatabaseServer {

    void initialise(String path) throws PssDbInitException, VersionUpgradeRequiredException, VersionUpgradeFailed;
    void stopServer();
    boolean requiredUpgradeFinalization();
    void finalizeUpgrade(boolean success) throws PssDbInitException;
    boolean isNewlyInstalled();

    default String getPassword(InitSettings initSettings) throws IOException {
        return PasswordFileHelper.getPassword(initSettings);
    }
}
