package com.albenex.pss.manager.logic.certificates.connectioninfo;

/**
 * Gives the signed connection info for an address this server is reached at.
 */
public interface ConnectionInfoService {

    /** The connection info for the base URL, or null if it cannot be signed now. */
    ConnectionInfo getConnectionInfo(String baseUrl);

    /** Drops the cached connection infos, after the certificates they were signed with changed. */
    void clearConnectionInfoCache();
}
