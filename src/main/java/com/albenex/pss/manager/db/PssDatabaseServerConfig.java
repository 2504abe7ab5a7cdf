/*
 * The settings of one managed PostgreSQL server instance: its data directory, the prefix of its
 * binaries, port, password file, listen and accepted addresses, connection limit, and whether the
 * server's configuration files may be rewritten. Cloned to describe temporary servers during a data
 * upgrade.
 */
package com.albenex.pss.manager.db;

import java.io.File;

public class PssDatabaseServerConfig implements Cloneable {
    /** The data directory (PGDATA). */
    public File dbDir;
    /** The path prefix of the server binaries (the bin directory with a trailing separator). */
    public String commandPrefix;
    /** The port, or null for the server default. */
    public String dbPort;
    /** The PGPASSFILE-style file holding the password. */
    public File pgPass;
    /** The postgresql.conf listen_addresses value. */
    public String listenAddresses;
    public int maxConnections;
    /** Addresses (comma separated, CIDR or host) allowed to connect from elsewhere, or null. */
    public String additionalAcceptAddresses;
    /** When set, postgresql.conf and pg_hba.conf are left as they are. */
    public boolean suppressConfigFileUpdates;

    @Override
    public PssDatabaseServerConfig clone() {
        try {
            return (PssDatabaseServerConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
