package com.albenex.pss.service;

import com.albenex.pss.manager.clientserver.RmiResponse;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The RMI object ("pss-server") of the running service, through which local tools and the
 * service wrapper check, watch and stop it.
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
}
