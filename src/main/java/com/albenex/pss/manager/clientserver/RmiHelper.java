package com.albenex.pss.manager.clientserver;

import com.albenex.pss.util.Log;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Holds the RMI registry connection of this process: a client connects to the service's registry
 * and looks objects up in it; objects handed to the other side are exported through the same
 * socket factory.
 */
public class RmiHelper {

    private static final Log LOG = Log.makeLog();

    private static RmiOverrideSocketFactory socketFactory;
    private static Registry registry;
    private static int exportPort;

    public RmiHelper(RmiOverrideSocketFactory socketFactory) {
        synchronized (RmiHelper.class) {
            RmiHelper.socketFactory = socketFactory;
        }
    }

    /**
     * Connects to the registry on host:port and checks that it answers. localPort is the port
     * objects exported by this client listen on (0 for any free port).
     */
    public void startClient(int localPort, String host, int port) throws IOException {
        Registry found = LocateRegistry.getRegistry(host, port, socketFactory);
        // a registry stub is made without contacting the host: list() proves it is there
        found.list();
        synchronized (RmiHelper.class) {
            registry = found;
            exportPort = localPort;
        }
    }

    /**
     * The object bound under the name in the registry the client is connected to.
     */
    public static Remote locateServerObject(String name) throws NotBoundException, RemoteException {
        Registry current;
        synchronized (RmiHelper.class) {
            current = registry;
        }
        if (current == null) {
            throw new RemoteException("Not connected to an RMI registry");
        }
        return current.lookup(name);
    }

    /**
     * Drops the client's registry connection.
     */
    public static void stopClient() {
        synchronized (RmiHelper.class) {
            registry = null;
        }
    }

    /**
     * Exports the object so the other side can call it, and binds it under the name in the
     * registry when a name is given.
     */
    public static void exportServerObject(Remote object, String name) {
        RmiOverrideSocketFactory factory;
        Registry current;
        int port;
        synchronized (RmiHelper.class) {
            factory = socketFactory;
            current = registry;
            port = exportPort;
        }
        if (name != null && current == null) {
            throw new IllegalStateException("No RMI registry to bind " + name + " in");
        }
        try {
            Remote stub = factory == null ? UnicastRemoteObject.exportObject(object, port)
                    : UnicastRemoteObject.exportObject(object, port, factory, factory);
            if (name != null) {
                current.rebind(name, stub);
            }
        } catch (RemoteException e) {
            LOG.error(e, "Cannot export RMI object %s", name == null ? object.getClass().getSimpleName() : name);
            try {
                UnicastRemoteObject.unexportObject(object, true);
            } catch (NoSuchObjectException ignored) {
                // was never exported
            }
            throw new IllegalStateException("Cannot export RMI object", e);
        }
    }
}
