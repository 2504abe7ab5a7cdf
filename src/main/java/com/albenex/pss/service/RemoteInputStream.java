package com.albenex.pss.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A stream read remotely over RMI, chunk by chunk.
 */
public interface RemoteInputStream extends Remote {

    /** The next chunk of data, or null at the end of the stream. */
    byte[] readChunk() throws RemoteException;

    void close() throws RemoteException;
}
