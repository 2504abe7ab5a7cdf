/*
 * The upgrade of the database server's data to a newer server version failed.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

public class VersionUpgradeFailed extends ServerConnectionException {

    private static final long serialVersionUID = 1L;

    public VersionUpgradeFailed(String message, Throwable cause) {
        super(ConErr.VERSION_UPGRADE, message, cause);
    }
}
