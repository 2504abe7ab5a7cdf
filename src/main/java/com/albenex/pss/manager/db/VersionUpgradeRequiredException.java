/*
 * The database server's data must be upgraded to a newer server version before it can be used.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

public class VersionUpgradeRequiredException extends ServerConnectionException {

    private static final long serialVersionUID = 1L;

    public VersionUpgradeRequiredException(String message) {
        super(ConErr.PGDATA_UPGRADE_REQUIRED, message);
    }
}
