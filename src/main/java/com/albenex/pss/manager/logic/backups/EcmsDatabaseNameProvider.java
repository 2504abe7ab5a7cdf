package com.albenex.pss.manager.logic.backups;

import com.albenex.pss.manager.db.PssPostgresDatabaseServer;

/**
 * Looks the name up on every call rather than caching it, so a database created later is seen.
 */
public class EcmsDatabaseNameProvider {
    private final PssPostgresDatabaseServer dbServer;

    public EcmsDatabaseNameProvider(PssPostgresDatabaseServer dbServer) {
        this.dbServer = dbServer;
    }

    /**
     * @return database name or null if no db exists
     */
    public String get() {
        return dbServer.getEcmsDatabaseNameIfExists();
    }
}
