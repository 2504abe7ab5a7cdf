package com.albenex.pss.service;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.RmiHelper;
import com.albenex.pss.manager.clientserver.RmiOverrideSocketFactory;
import com.albenex.pss.manager.clientserver.RmiResponse;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.logic.licence.PssLicenceStatus;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitialSetupMode;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.model.SecureProtocolPolicy;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.ThreadUtil;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The server's start class (the logic service): starts logging, serves the "pss-server" RMI
 * object on the loopback address given by {@link RmiSettings}, creates the server logic
 * ({@link LogicImpl}) and runs it until it is shut down, through RMI, by the logic itself
 * (restart) or by the JVM's shutdown. A failed start is retried by
 * {@link PssLogicServiceUtil#keepAlive} unless restarts are managed by the system's service
 * manager; then the process ends with a non-zero exit code.
 */
public class PssService implements PssServerRemote, RestartableService {

	private static final Log LOG = Log.makeLog();

	private final Site site;
	private final AtomicBoolean quitDone = new AtomicBoolean();
	private Registry registry;
	private volatile LogicImpl logic;
	private volatile boolean running;
	private volatile boolean startupFailed;
	private volatile boolean shuttingDown;
	private volatile boolean shutdownComplete;
	private volatile String message = "starting";

	public PssService(Site site) {
		this.site = site;
	}

	public static void main(String[] args) {
		int exitCode;
		try {
			PssLogicServiceUtil.initialiseSystemDependencies();
			PssLog.initialiseLogging();
			PssService service = new PssService(new Site());
			service.exportRmiService();
			Runtime.getRuntime().addShutdownHook(new Thread(service::quitLogic, "pss-service-shutdown"));
			service.startLogic();
			PssLogicServiceUtil.keepAlive(service);
			exitCode = service.startupFailed ? 1 : 0;
		} catch (Throwable t) {
			LOG.error(t, "The service failed");
			exitCode = 1;
		}
		LOG.info("The service ends (exit code %s)", exitCode);
		PssLog.shutdown();
		System.exit(exitCode);
	}

	/**
	 * Creates the RMI registry on the loopback address and binds this object in it as
	 * "pss-server".
	 */
	private void exportRmiService() throws Exception {
		ServerAddress address = new RmiSettings().getRmiServiceAddress();
		// the stubs handed out must name the address the registry and objects listen on
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		}
		RmiOverrideSocketFactory socketFactory = new RmiOverrideSocketFactory("127.0.0.1");
		socketFactory.setUseSsl(address.useSsl);
		registry = LocateRegistry.createRegistry(address.port, socketFactory, socketFactory);
		// objects this process hands out later are exported through the same factory
		new RmiHelper(socketFactory);
		// bound on the registry object itself: the registry refuses a stub sent to it that
		// carries this socket factory (its map is outside the registry's serial filter)
		registry.rebind("pss-server", UnicastRemoteObject.exportObject(this, 0, socketFactory, socketFactory));
		LOG.info("RMI service pss-server bound on 127.0.0.1:%s", address.port);
	}

	/**
	 * Creates and initialises a new server logic. On failure the logic has already quit; the
	 * failure is reported by getStatus, and ends the process where the service manager restarts it.
	 */
	private void startLogic() {
		startupFailed = false;
		message = "starting";
		quitDone.set(false);
		try {
			LogicImpl newLogic = new LogicImpl(site, this);
			logic = newLogic;
			running = newLogic.initialiseLogic(null, false, false);
			message = running ? "running" : "not initialised";
			startupFailed = !running;
		} catch (Throwable t) {
			LOG.error(t, "Server logic failed to start");
			running = false;
			startupFailed = true;
			message = "startup failed: " + t;
		}
		if (startupFailed) {
			// a logic that got as far as initialiseLogic has quit itself
			quitDone.set(true);
			if (isExternallyManaged()) {
				shutdown();
			}
		}
	}

	/**
	 * Quits the server logic once.
	 */
	private void quitLogic() {
		LogicImpl current = logic;
		if (current != null && quitDone.compareAndSet(false, true)) {
			running = false;
			LOG.info("Quitting the server logic");
			try {
				current.quit();
			} catch (Throwable t) {
				LOG.error(t, "Error quitting the server logic");
			}
		}
	}

	private Logic runningLogic() throws RemoteException {
		LogicImpl current = logic;
		if (current == null || !running || shuttingDown) {
			throw new RemoteException("The server is not running (" + message + ")");
		}
		return current.getInstance();
	}

	@Override
	public PssServerRemote server() {
		return shutdownComplete ? null : this;
	}

	@Override
	public void retryServerStartup() throws RemoteException {
		if (shuttingDown) {
			return;
		}
		LOG.info("Retrying the server's startup");
		startLogic();
	}

	@Override
	public RmiResponse getStatus() throws RemoteException {
		return new RmiResponse(running && !shuttingDown, startupFailed, shutdownComplete, message);
	}

	@Override
	public void check() throws RemoteException {
		if (shuttingDown) {
			throw new RemoteException("The server is shutting down");
		}
	}

	/**
	 * Restarts after a failed start are left to the service manager on Linux (systemd, as
	 * OsUtil.restartService does); elsewhere this service retries them itself.
	 */
	@Override
	public boolean isExternallyManaged() {
		return !OsUtil.isWindows();
	}

	/**
	 * Quits the logic on another thread, so a caller inside the logic or over RMI is not held,
	 * and then reports the shutdown as complete.
	 */
	@Override
	public synchronized void shutdown() {
		if (shuttingDown) {
			return;
		}
		shuttingDown = true;
		message = startupFailed ? message : "shutting down";
		LOG.info("Service shutdown requested");
		Thread t = new Thread(() -> {
			quitLogic();
			try {
				UnicastRemoteObject.unexportObject(this, true);
				if (registry != null) {
					UnicastRemoteObject.unexportObject(registry, true);
				}
			} catch (NoSuchObjectException e) {
				LOG.warn("RMI object already unexported: %s", e.getMessage());
			}
			shutdownComplete = true;
		}, "pss-service-stop");
		t.start();
	}

	@Override
	public void logState() {
		LOG.info("Service state: %s", new RmiResponse(running && !shuttingDown, startupFailed, shutdownComplete, message));
		LogicImpl current = logic;
		if (current != null) {
			LOG.info("Logic init details: %s", current.getInitDetails());
		}
		ThreadUtil.logThreadStatusInfo(true);
	}

	@Override
	public void bootstrap(String username, String password, boolean encryptFileSpaces, String storageLocation,
			Map<Filesystem.FileSpaceCategory, Long> fileSpaceCategorySizes) throws RemoteException {
		Logic l = runningLogic();
		if (l.getInitialSetupRequired() != InitialSetupMode.ADMIN_USER) {
			throw new RemoteException("The server is not waiting for its initial setup (" + l.getInitialSetupRequired() + ")");
		}
		try {
			l.completeInitialSetup(username, password, encryptFileSpaces, storageLocation, fileSpaceCategorySizes,
					false, VdsCertificate.EMPTY_CERTIFICATE, SecureProtocolPolicy.PROVIDER_DEFAULT);
			LOG.info("Initial setup completed: administrator %s created", username);
		} catch (Throwable t) {
			LOG.error(t, "Initial setup failed");
			throw new RemoteException("Initial setup failed: " + t.getMessage());
		}
	}

	@Override
	public void setupDatabaseServer(String connectionString, DatabaseType databaseType) throws RemoteException {
		Logic l = runningLogic();
		try {
			l.setupInitialSystemForDatabaseServer(connectionString, false, databaseType);
		} catch (Throwable t) {
			LOG.error(t, "Setting up the %s database failed", databaseType);
			throw new RemoteException("Setting up the " + databaseType + " database failed: " + t.getMessage());
		}
	}

	@Override
	public void createAdminUser(String username, String password) throws RemoteException {
		Logic l = runningLogic();
		try {
			l.userAndGroupLogic().createAdminUser(AuditSession.SYSTEM, username, password);
			LOG.info("Administrator %s created", username);
		} catch (Throwable t) {
			LOG.error(t, "Creating administrator %s failed", username);
			throw new RemoteException("Creating the administrator failed: " + t.getMessage());
		}
	}

	@Override
	public void configureWebServer(Integer port, String host, Boolean useSsl) throws RemoteException {
		Logic l = runningLogic();
		try {
			l.settingsLogic().updateSettings(settings -> {
				ListenAddressConfig web = settings.getWebServerConfig().getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
				if (web == null) {
					throw new IllegalStateException("No web listen address is configured");
				}
				if (port != null) {
					web.port = port;
				}
				if (host != null) {
					web.host = host;
				}
				if (useSsl != null) {
					web.useSsl = useSsl;
				}
			}, AuditSession.SYSTEM);
		} catch (Throwable t) {
			LOG.error(t, "Configuring the web server failed");
			throw new RemoteException("Configuring the web server failed: " + t.getMessage());
		}
	}

	@Override
	public String getMachineInfo(String customerName) throws RemoteException {
		Logic l = runningLogic();
		try {
			return MetadataGsonBuilder.createPrettyWebApiGson(false).toJson(l.licenceLogic().getMachineInfo(customerName));
		} catch (Throwable t) {
			LOG.error(t, "Getting the machine info failed");
			throw new RemoteException("Getting the machine info failed: " + t.getMessage());
		}
	}

	@Override
	public String addLicence(String licenceEnvelope, String customerName) throws RemoteException {
		Logic l = runningLogic();
		PssLicenceStatus status;
		try {
			status = l.licenceLogic().addLicence(licenceEnvelope, customerName, false, AuditSession.SYSTEM);
		} catch (Throwable t) {
			LOG.error(t, "Importing the licence failed");
			throw new RemoteException("Importing the licence failed: " + t.getMessage());
		}
		if (!status.canImport()) {
			throw new RemoteException("The licence was not imported: " + status.invalidReason
					+ (status.invalidReasonArgs == null ? "" : " " + status.invalidReasonArgs) + (status.expired ? " (expired)" : ""));
		}
		return "Licence " + status.licenceId + " imported" + (status.expiryDate == null ? "" : ", expires " + status.expiryDate);
	}

	@Override
	public WebServerConfig getWebServerConfig() throws RemoteException {
		return runningLogic().getSettings().get().getWebServerConfig();
	}

	@Override
	public PssServerSession getServerSession(Credentials credentials, ClientConnectInfo connectInfo) throws RemoteException, PssLoginException {
		return runningLogic().getServerSession(credentials, connectInfo);
	}
}
