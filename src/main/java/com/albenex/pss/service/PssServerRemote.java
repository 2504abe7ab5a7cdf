package com.albenex.pss.service;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.RmiResponse;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The RMI object ("pss-server") of the running service, through which local tools and the
 * service wrapper check, watch and stop it, and the admin console logs in.
 */
public interface PssServerRemote extends Remote {

    /** The state of the server's logic. */
    RmiResponse getStatus() throws RemoteException;

    /** Returns if the server is reachable and working; throws otherwise. */
    void check() throws RemoteException;

    /** True if the server's restarts are managed outside the service wrapper. */
    boolean isExternallyManaged() throws RemoteException;

    void shutdown() throws RemoteException;

    /** Asks the server to write its current state to its log. */
    void logState() throws RemoteException;

    /**
     * The initial setup (manage-service -bootstrap): accepts the agreement and creates the first
     * administrator and the file spaces; fails unless the server waits for its initial setup.
     * The sizes are in megabytes per category; null or empty for the defaults.
     */
    void bootstrap(String username, String password, boolean encryptFileSpaces, String storageLocation,
            Map<Filesystem.FileSpaceCategory, Long> fileSpaceCategorySizes) throws RemoteException;

    /**
     * Before the initial setup, switches the server to an external database given by its
     * connection string; the server then restarts.
     */
    void setupDatabaseServer(String connectionString, DatabaseType databaseType) throws RemoteException;

    /** Creates another administrator (manage-service -createadminuser). */
    void createAdminUser(String username, String password) throws RemoteException;

    /**
     * Changes the web server's default web listen address (manage-service -configurewebserver);
     * a null value leaves that part as it is.
     */
    void configureWebServer(Integer port, String host, Boolean useSsl) throws RemoteException;

    /** The machine info as the licensing page shows it (JSON), for the customer name. */
    String getMachineInfo(String customerName) throws RemoteException;

    /**
     * Imports a licence file's content through the server's licence import; fails with the reason
     * when the licence can't be imported.
     */
    String addLicence(String licenceEnvelope, String customerName) throws RemoteException;

    /** The web server's configured listen and public addresses (manage-service -listaddresses). */
    WebServerConfig getWebServerConfig() throws RemoteException;

    /** Logs the admin console in: its session with the server (Logic.getServerSession). */
    PssServerSession getServerSession(Credentials credentials, ClientConnectInfo connectInfo) throws RemoteException, PssLoginException;
}
