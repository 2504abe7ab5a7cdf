package com.albenex.pss.service;

import java.rmi.RemoteException;

/**
 * The service wrapper around the server, which {@link PssLogicServiceUtil#keepAlive} watches.
 */
public interface RestartableService {

    /** The server, or null once it has gone. */
    PssServerRemote server();

    /** Tries to start the server's logic again after a failed start. */
    void retryServerStartup() throws RemoteException;
}
