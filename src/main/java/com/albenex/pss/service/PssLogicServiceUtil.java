package com.albenex.pss.service;

import com.albenex.pss.manager.clientserver.RmiHelper;
import com.albenex.pss.manager.clientserver.RmiOverrideSocketFactory;
import com.albenex.pss.manager.clientserver.RmiResponse;
import com.albenex.pss.manager.clientserver.RmiUiClient;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4ParseUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Locale;

/**
 * Helpers for initialising, finding, checking, keeping alive and shutting down
 * the logic service.
 */
public class PssLogicServiceUtil {
	private static final Log LOG = Log.makeLog();

	/**
	 * We allow the server this many seconds to start the Logic Server before trying to
	 * restart it.
	 */
	public static final int SERVER_INIT_RESTART_DELAY = 120;

	/**
	 * Disable expensive assertions and initialise other system JVM-wide
	 * dependencies that we need - i.e dependencies that <b>don't</b> depend on
	 * knowing what type of application we are (UI, Server, etc) or what account
	 * we're running as.
	 * @throws Exception When there's a problem initialising dependencies.
	 */
	public static void initialiseSystemDependencies() throws Exception {
		// Sets the JVM default locale for everything that follows, so formatting and parsing that
		// rely on the default use UK conventions.
		Locale.setDefault(Locale.UK);
		LOG.info("ClassLoader=%s", PssLogicServiceUtil.class.getClassLoader());
		Thread current = Thread.currentThread();
		// Only filled when missing, so a class loader set by the host environment is kept.
		if( current.getContextClassLoader() == null ) {
			current.setContextClassLoader(PssLogicServiceUtil.class.getClassLoader());
		}

		disableExpensiveAssertions();
		LOG.info("RMI Security dependencies initialised");

		// An explicitly supplied codebase property wins; otherwise it points at pss.jar resolved
		// against the current working directory.
		if( System.getProperty("java.rmi.server.codebase") == null ) {
			//
			// Set the java.rmi.server.codebase to the pss.jar location.
			//
			File here = new File("pss.jar");
			try {
				URL url = here.toURI().toURL();
				LOG.info("Setting RMI codebase to %s", url.toString());
				System.setProperty("java.rmi.server.codebase", url.toString());
			} catch (MalformedURLException e) {
				// A bad URL is logged and startup continues without a codebase.
				LOG.error(e, "Error converting file '%s' into URL", here.getAbsolutePath());
			}
		}
	}

	private static void disableExpensiveAssertions() {
		Mp4ParseUtil.setupAndCheckAssertions();
	}
	/**
	 * See if logic service is up and running ok
	 * @return true if logic service is up and running ok, otherwise false
	 */
	public static boolean isLogicServiceReady() {
		boolean ok = false;
		// Returns null when the service cannot be reached or fails its check, in which case this
		// reports false.
		PssServerRemote pssServer = PssLogicServiceUtil.findRmiService();
		if( pssServer != null ) {
			ok = false;
			LOG.info("Checking status...");
			try {
				RmiResponse response = pssServer.getStatus();
				if( response.isOk() ) {
					LOG.info("PssService is running, accessible and ready to receive connections.");
					ok = true;
				}
				else {
					LOG.info("PssService is running but not ready to receive connections - try again in a minute.");
				}
			} catch (Throwable t) {
				LOG.error(t, "Error checking service's Logic status");
			}
			finally {
				// Runs whether or not the status call succeeded, so the client connection is
				// always torn down after the check.
				RmiHelper.stopClient();
			}
		}
		return ok;
	}

	/**
	 * Attempts to find the PssServerRemote RMI service.
	 * If at any point the service can't be found or accessed, <code>null</code>
	 * is returned.
	 * @return a valid PssServerRemote, or <code>null</code> if there is any
	 *         connection problem with it.
	 */
	public static PssServerRemote findRmiService() {
		RmiOverrideSocketFactory socketFactory;
		RmiHelper rmiHelper;
		try {
			// Failure here means the local RMI plumbing is broken, so it is raised as an Error
			// instead of returning null.
			socketFactory = new RmiOverrideSocketFactory(null);
			rmiHelper = new RmiHelper(socketFactory);
		} catch (Throwable t) {
			LOG.error(t, "Error creating SocketFactory or RmiHelper - bailing.");
			throw new Error("Error creating SocketFactory or RmiHelper", t);
		}

		ServerAddress address = new RmiSettings().getRmiServiceAddress();
		boolean ok = false;
		//
		// Do a quick preliminary check to see if the service is running and is a
		// valid Logic Server. If not, return null.
		//
		LOG.info("Checking for RMI server on %s...", address);
		PssServerRemote pssServerRemote = null;
		try {
			// A null result and an exception are both treated as not found.
			pssServerRemote = RmiUiClient.connectToPssServer(address, socketFactory, rmiHelper);
			ok = pssServerRemote != null;
		} catch (Throwable t) {
			LOG.error(t, "Error connecting to %s", address);
		}
		if (ok) {
			//
			// Do a quick test to make sure the server is going to be OK to work with...
			//
			LOG.info("Found RMI server on %s - checking...", address);
			ok = false;
			try {
				// A reachable server that throws on check is still reported as unavailable.
				pssServerRemote.check();
				ok = true; // OK, it didn't throw an Exception, so fine.
			} catch (Throwable t) {
				LOG.error(t, "Error on basic check to service");
			}
		}
		return ok ? pssServerRemote : null;
	}

	/**
	 * Polls every 5 s while healthy and every 1 s otherwise. After failed startup, each 1 s poll
	 * counts; at 120 counts (about two minutes) startup is retried and the count restarts. Once
	 * the server says it is externally managed, retries stop. Exits only when the server is gone
	 * or reports shutdown complete.
	 */
	public static void keepAlive(final RestartableService service) throws RemoteException {
		int restartCounter = 0;
		boolean externallyManaged = false;
		while (true) {
			if( service.server() == null ) {
				LOG.info("logicServer.pssServer has gone away - stop");
				break;
			}
			RmiResponse response = service.server().getStatus();
			if( response.isShutdownComplete() ) {
				LOG.info("Server shut down complete - stop this thread.");
				break;
			}
			long sleepMs;
			if( response.isOk() ) {
				sleepMs = 5000;
			} else {
				sleepMs = 1000;
				if( !externallyManaged && response.hasStartupFailed() ) {
					// Stop retrying startup once the server reports it is externally managed.
					externallyManaged = service.server().isExternallyManaged();
					restartCounter++;
					// With the 1 s sleep, 120 failed polls means roughly SERVER_INIT_RESTART_DELAY
					// seconds.
					if( restartCounter >= SERVER_INIT_RESTART_DELAY ) {
						restartCounter = 0;
						service.retryServerStartup();
					}
				}
			}
			LOG.trace("keepAlive: response=%s, sleep=%s", response, sleepMs);
			try {
				Thread.sleep(sleepMs);
			} catch (InterruptedException ie) {
			}
		}
	}

	public static void shutdownServer() {
		try {
			PssServerRemote serverRemote = findRmiService();
			if( serverRemote != null ) {
				LOG.info("serverRemote not null - closing it.");
				//
				// Break the client connection to the service before shutting it down.
				//
				RmiHelper.stopClient();
				serverRemote.shutdown();
				serverRemote = null;
				System.gc();
			}
		}
		catch (Throwable t) {
			LOG.error(t, "Error shutting down");
		}
	}


	public static void logState(PssServerRemote pssServer) {
		if (pssServer == null) {
			LOG.warn("No pssServer to log current state");
			return;
		}
		
		LOG.info("Asking pssServer to log current state");
		try {
			pssServer.logState();
		}
		catch (RemoteException re) {
			LOG.error(re, "Error asking pssServer to log current state");
		}
	}

	/**
	 * Supports "--log-state" to ask the running service to log its current state.
	 */
	public static void main(String[] args) {
		try {
			boolean logState = false;
			for (String arg : args) {
				if (arg.equals("--log-state")) {
					logState = true;
				}
				else {
					// Any argument other than --log-state aborts before anything is sent; the
					// error is only logged.
					throw new Exception("Unrecognised argument: " + arg);
				}
			}
			
			if (logState) { 
				logState(findRmiService());
			}
		}
		catch (Throwable e) {
			LOG.error(e, "Error");
		}
	}
}
