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
     * Replaces the web server's listen and public addresses (manage-service -configurewebserver,
     * -addaddress, -editaddress, -removeaddress, -resetwebserver, --update-ssl-cert), checked as the
     * web API checks them; fails with the reason.
     */
    void setWebServerConfig(WebServerConfig config) throws RemoteException;

    /** The addresses a new installation starts with (manage-service -resetwebserver). */
    WebServerConfig getDefaultWebServerConfig() throws RemoteException;

    /**
     * The users' TOTP keys and password hashes as CSV lines (username,totpKey,passwordHash), of
     * one user or of the users of one role when given (manage-service --export-totp-keys).
     */
    String exportTotpKeys(String username, String role) throws RemoteException;

    /**
     * Sets the TOTP keys and password hashes of the CSV lines that --export-totp-keys writes; fails,
     * importing nothing, on an unknown user or a bad key. Returns the number of users updated.
     */
    int importTotpKeys(String csv) throws RemoteException;

    /**
     * Makes this server a grid worker of the core at the address (host or ws:// URL) with the grid
     * password, or with a null address no longer one; applies at the next start.
     */
    void configureGridWorker(String coreAddress, String password) throws RemoteException;

    /** Turns login by e-mail off (manage-service --disable-login-email). */
    void disableLoginByEmail() throws RemoteException;

    /** The user's current login-by-email link; fails when the user has none. */
    String getLoginByEmailUrl(String username) throws RemoteException;

    /** Stores a help file (a zip of the help pages) as the help of the locale's language pack. */
    void uploadHelpFile(String locale, String fileName, byte[] content) throws RemoteException;

    /** The locale's language pack no longer has a help file of its own. */
    void deleteHelpFile(String locale) throws RemoteException;

    /** Turns FIPS mode on (needs the FIPS licence) or off. */
    void setFipsEnabled(boolean enabled) throws RemoteException;

    /** The vehicle admin password, decrypted (manage-service --read-vehicle-admin-password). */
    String getVehicleAdminPassword() throws RemoteException;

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
