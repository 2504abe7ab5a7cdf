package com.albenex.pss.service;

import com.albenex.pss.manager.clientserver.ServiceResource;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Fetches the data of a service resource (such as the service's log files) from the side that
 * holds it, chunk by chunk; the same call as the server logic's getServiceResourceChunk.
 */
public interface PssServiceResourceFetchRemote extends Remote {

    /** At most length bytes of the resource, starting at offset. */
    ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource resource, int offset, int length) throws RemoteException;
}
