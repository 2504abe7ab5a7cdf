/*
 * Prepares the supplied socket factory with a host redirect and the SSL mode, then starts the RMI
 * client and looks up the server object by name. Any failure along the way is logged and turned
 * into a null result.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.service.PssServerRemote;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.rmi.NotBoundException;

public class RmiUiClient {
    private static final Log LOG = Log.makeLog();

    /**
     * Private so the class is used only through its static method.
     */
    private RmiUiClient() {
	}

	/**
	 * Connects to the PSS server over RMI and returns its remote object, or null if the connection fails.
	 */
	public static PssServerRemote connectToPssServer(ServerAddress address, RmiOverrideSocketFactory socketFactory, RmiHelper rmiHelper) {
		// When a host is given, earlier overrides are cleared so that only this port-to-host
		// redirect remains.
		if (address.host != null) {
			socketFactory.clearOverrides();
			socketFactory.addClientSocketRedirect(address.port, address.host);
		}
		try {
			// A failure here aborts before any connection attempt and returns null.
			socketFactory.setUseSsl(address.useSsl);
		} catch (Exception x) {
			LOG.error(x, "Error setting SSL mode for connecting to PssServer");
			return null;
		}
		LOG.info("Trying to connect to server");
		try {
			rmiHelper.startClient(0, address.host, address.port);
			LOG.info("Connected to Server on %s", address.host);
			// A failed cast lands in the Throwable branch below, so it also ends in null.
			PssServerRemote pssServer = (PssServerRemote) RmiHelper.locateServerObject("pss-server");
			LOG.info("Got logicServiceRemote");
			return pssServer;
		} catch (NotBoundException nbx) {
			LOG.error(nbx, "Error getting remote logic service.");
		} catch (IOException iox) {
			LOG.error("Error connecting to VDS server on %s - %s", address, iox);
		} catch (Throwable t) {
			LOG.error(t, "Some other problem:");
		}
		return null;
	}
}
