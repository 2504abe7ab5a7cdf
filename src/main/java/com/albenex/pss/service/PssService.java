/*
 * Runs the server process: main prepares system dependencies and logging, serves this object over
 * RMI on the loopback address, registers a shutdown hook, starts the logic and ends with exit code
 * 1 when the last start failed. Startup, shutdown, RMI calls and the shutdown hook can touch the
 * logic on different threads, so they share only volatile flags, the volatile logic reference and
 * the quitDone latch. Each command that needs the logic first goes through runningLogic, which
 * refuses it while the logic is missing, not running or shutting down. Many commands then run
 * inside call, which answers any failure with a RemoteException naming the reason.
 */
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

import org.apache.commons.codec.binary.Base32;

import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.DefaultWebServerConfigProvider;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.webserver.api.WebServerSettingsResource;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import jakarta.ws.rs.WebApplicationException;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
	/**
	 * Reset by each start; the compareAndSet in quitLogic lets only one caller quit a given logic,
	 * whether that is the shutdown hook, the stop thread or a failed start.
	 */
	private final AtomicBoolean quitDone = new AtomicBoolean();
	private Registry registry;
	/**
	 * Replaced by every start; readers copy it into a local first, so the null check and the use
	 * see the same instance.
	 */
	private volatile LogicImpl logic;
	/**
	 * True only after initialiseLogic reported success; shuttingDown is never reset, so once set
	 * the service stays refused for good.
	 */
	private volatile boolean running;
	private volatile boolean startupFailed;
	private volatile boolean shuttingDown;
	private volatile boolean shutdownComplete;
	/**
	 * Human-readable state shown by getStatus and appended to the "not running" error, e.g.
	 * "startup failed: " followed by the exception text.
	 */
	private volatile String message = "starting";

	public PssService(Site site) {
		this.site = site;
	}

	/**
	 * Exit code 0 only when keepAlive returns with no failed start; a failed last start or any
	 * Throwable gives 1.
	 */
	public static void main(String[] args) {
		int exitCode;
		try {
			PssLogicServiceUtil.initialiseSystemDependencies();
			PssLog.initialiseLogging();
			PssService service = new PssService(new Site());
			service.exportRmiService();
			// Registered before the logic starts, so a JVM stop at any later point quits the
			// logic; quitLogic does nothing if shutdown already quit it.
			Runtime.getRuntime().addShutdownHook(new Thread(service::quitLogic, "pss-service-shutdown"));
			service.startLogic();
			PssLogicServiceUtil.keepAlive(service);
			exitCode = service.startupFailed ? 1 : 0;
		} catch (Throwable t) {
			LOG.error(t, "The service failed");
			exitCode = 1;
		}
		LOG.info("The service ends (exit code %s)", exitCode);
		// Logging is shut down after the final message so that message is still logged, and before
		// System.exit, which does not return.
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
		// Resets the state left by a previous attempt, so retryServerStartup can call this again
		// on the same service.
		startupFailed = false;
		message = "starting";
		quitDone.set(false);
		try {
			LogicImpl newLogic = new LogicImpl(site, this);
			// Published before initialisation so logState can show the init details of a start
			// still in progress; runningLogic still refuses it until running is set.
			logic = newLogic;
			// False means the logic came up but is not initialised; this counts as a failed start,
			// just as an exception does.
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
			// Where the service manager owns restarts, the process stops and exits with 1 so the
			// manager restarts it; elsewhere the failed state is left for keepAlive to retry.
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
		// A null logic means no start has happened yet, so there is nothing to quit.
		if (current != null && quitDone.compareAndSet(false, true)) {
			running = false;
			LOG.info("Quitting the server logic");
			try {
				// Errors are only logged, so the stop thread still goes on to unexport the RMI
				// objects and mark the shutdown complete.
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
		// Commands work on the instance the logic hands out, not on the LogicImpl itself.
		return current.getInstance();
	}

	@Override
	public PssServerRemote server() {
		// Null once the stop thread has unexported the RMI objects; this object until then.
		return shutdownComplete ? null : this;
	}

	@Override
	public void retryServerStartup() throws RemoteException {
		// Once shutdown has begun a retry is ignored, so no new logic can start after the old one
		// was quit.
		if (shuttingDown) {
			return;
		}
		LOG.info("Retrying the server's startup");
		startLogic();
	}

	@Override
	public RmiResponse getStatus() throws RemoteException {
		// The running flag is reported false from the moment shutdown begins, even while the logic
		// is still quitting.
		return new RmiResponse(running && !shuttingDown, startupFailed, shutdownComplete, message);
	}

	@Override
	public void check() throws RemoteException {
		// Only a shutdown in progress fails the check; a failed or pending start still passes.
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
		// Synchronized with the flag so that repeated requests over RMI, from a failed start or
		// from the logic start only one stop thread.
		if (shuttingDown) {
			return;
		}
		shuttingDown = true;
		// Keeps a startup failure message so getStatus still shows why the service stopped.
		message = startupFailed ? message : "shutting down";
		LOG.info("Service shutdown requested");
		Thread t = new Thread(() -> {
			quitLogic();
			try {
				// Forced, so the object is unexported even while calls are still in progress,
				// including the RMI call that asked for this shutdown.
				UnicastRemoteObject.unexportObject(this, true);
				if (registry != null) {
					UnicastRemoteObject.unexportObject(registry, true);
				}
			} catch (NoSuchObjectException e) {
				LOG.warn("RMI object already unexported: %s", e.getMessage());
			}
			// Set last, after both unexports, so server() turns null only once RMI no longer
			// serves this object.
			shutdownComplete = true;
		}, "pss-service-stop");
		t.start();
	}

	@Override
	public void logState() {
		// Logs the same values getStatus returns.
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
		// Only the ADMIN_USER mode allows this; in any other mode the call fails and the current
		// mode is named in the message.
		if (l.getInitialSetupRequired() != InitialSetupMode.ADMIN_USER) {
			throw new RemoteException("The server is not waiting for its initial setup (" + l.getInitialSetupRequired() + ")");
		}
		try {
			// The setup is given an empty certificate and the provider's default protocol policy.
			l.completeInitialSetup(username, password, encryptFileSpaces, storageLocation, fileSpaceCategorySizes,
					false, VdsCertificate.EMPTY_CERTIFICATE, SecureProtocolPolicy.PROVIDER_DEFAULT);
			LOG.info("Initial setup completed: administrator %s created", username);
		} catch (Throwable t) {
			LOG.error(t, "Initial setup failed");
			// Only the message goes back to the caller; the full trace stays in the server log.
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
			// Recorded in the audit as done by the system.
			l.userAndGroupLogic().createAdminUser(AuditSession.SYSTEM, username, password);
			LOG.info("Administrator %s created", username);
		} catch (Throwable t) {
			LOG.error(t, "Creating administrator %s failed", username);
			throw new RemoteException("Creating the administrator failed: " + t.getMessage());
		}
	}

	@Override
	public void setWebServerConfig(WebServerConfig config) throws RemoteException {
		call("Configuring the web server", l -> {
			// The same check the web API runs; its WebApplicationException is answered by call
			// with the response text as the reason.
			WebServerSettingsResource.validate(config);
			WebServerConfig current = l.getSettings().get().getWebServerConfig();
			for (ListenAddressConfig la : config.listenAddresses) {
				// The old certificate is the one on the current listen address with the same id; a
				// new id, or an address with no certificate, counts as the empty certificate.
				VdsCertificate old = current.listenAddresses.stream().filter(c -> c.id.equals(la.id)).map(c -> c.certificate)
						.filter(c -> c != null).findFirst().orElse(VdsCertificate.EMPTY_CERTIFICATE);
				WebServerSettingsResource.certificateUpdated(l, old, la.certificate, false, AuditSession.SYSTEM);
			}
			// The web socket feed setting is passed through unchanged, so only the addresses and
			// their certificates change.
			SettingsValidator.SettingsUpdateReport report = l.settingsLogic().updateSettings(
					settings -> settings.updateVdsServerSettings(config, settings.getServerUseWebSocketFeeds()), AuditSession.SYSTEM);
			if (!report.isOk()) {
				throw new IllegalStateException("the settings were refused: " + report);
			}
			return null;
		});
	}

	@Override
	public WebServerConfig getDefaultWebServerConfig() throws RemoteException {
		return new DefaultWebServerConfigProvider(runningLogic().getInitSettings(), site).get(true);
	}

	@Override
	public String exportTotpKeys(String username, String role) throws RemoteException {
		return call("Exporting the TOTP keys", l -> {
			UserAndGroupLogic users = l.userAndGroupLogic();
			// An unknown user or role fails the whole export before any line is written; role
			// names match ignoring case.
			if (username != null && users.findPssUser(username) == null) {
				throw new IllegalArgumentException("no user " + username);
			}
			if (role != null && l.roleLogic().getPssRoles().stream().noneMatch(r -> r.getName().equalsIgnoreCase(role))) {
				throw new IllegalArgumentException("no role " + role);
			}
			StringWriter csv = new StringWriter();
			try (CSVWriter writer = new CSVWriter(csv)) {
				// The header is always written, so with no matching user the result is the header
				// line alone.
				writer.writeNext(new String[] {"username", "totpKey", "passwordHash"}, false);
				for (UserNameAdto name : users.getAllUsers(PssUserOrGroup.PssUserType.USER)) {
					PssUserOrGroup user = users.findPssUser(name.name);
					// A user is skipped when it can't be found again, is not the named user, or
					// has no role with the given name.
					if (user == null || (username != null && !user.getUsername().equalsIgnoreCase(username))
							|| (role != null && users.getRolesForUser(user).stream().noneMatch(r -> r.getName().equalsIgnoreCase(role)))) {
						continue;
					}
					// A missing key or hash is written as an empty field, so each line has all
					// three columns.
					writer.writeNext(new String[] {user.getUsername(), StringUtil.trimToEmpty(user.getTwoFactorAuthenticationKey()),
							StringUtil.trimToEmpty(user.getPasswordHash())}, false);
				}
			}
			return csv.toString();
		});
	}

	@Override
	public int importTotpKeys(String csv) throws RemoteException {
		return call("Importing the TOTP keys", l -> {
			UserAndGroupLogic users = l.userAndGroupLogic();
			List<String[]> rows;
			try (CSVReader reader = new CSVReader(new StringReader(csv))) {
				rows = reader.readAll();
			}
			// Drops empty lines and the header; a row whose first field is exactly "username"
			// counts as the header.
			rows.removeIf(row -> row.length == 0 || (row.length == 1 && row[0].isBlank()) || "username".equals(row[0]));
			// Each row is checked before any user is changed, so one unknown user, short line or
			// bad key leaves every user as it was.
			for (String[] row : rows) {
				if (row.length < 2 || users.findPssUser(row[0]) == null) {
					throw new IllegalArgumentException("unknown user or short line: " + String.join(",", row));
				}
				// An empty key passes the check and is stored as empty.
				if (!row[1].isEmpty() && !new Base32().isInAlphabet(row[1])) {
					throw new IllegalArgumentException("not a Base32 TOTP key for " + row[0] + ": " + row[1]);
				}
			}
			for (String[] row : rows) {
				PssUserOrGroup user = users.findPssUser(row[0]);
				user.setTwoFactorAuthenticationKey(row[1]);
				users.updatePssUserOrGroup(user, AuditSession.SYSTEM);
				if (row.length > 2 && !row[2].isEmpty()) {
					// The user is read again after the key update; an empty or missing third field
					// leaves the password alone.
					users.changePssUserPassword(users.findPssUser(row[0]), row[2], false, AuditSession.SYSTEM);
				}
			}
			// Counts the rows left after blank lines and the header were removed.
			return rows.size();
		});
	}

	@Override
	public void configureGridWorker(String coreAddress, String password) throws RemoteException {
		call("Configuring the grid worker", l -> {
			Map<String, String> updates = new HashMap<>();
			// The older master host keys and the worker id are cleared in both cases.
			List<String> clears = new ArrayList<>(List.of("grid.worker.coreHost", "grid.worker.masterHost", "grid.slave.masterHost",
					"grid.worker.id"));
			// With an address, the node becomes a worker of that core and the core host is kept
			// out of the cleared keys; a null password leaves any stored grid password unchanged.
			if (coreAddress != null) {
				updates.put("grid.nodeType", GridNodeType.WORKER.name());
				updates.put("grid.worker.coreHost", coreAddress);
				clears.remove("grid.worker.coreHost");
				if (password != null) {
					updates.put("grid.websocket.password", password);
				}
			} else {
				// With no address, the node type and the grid password are cleared as well.
				clears.addAll(List.of("grid.nodeType", "grid.websocket.password"));
			}
			l.getInitSettings().updateSettings(updates, clears);
			if (coreAddress == null) {
				l.getInitSettings().clearLegacyGridSettings();
			}
			return null;
		});
	}

	@Override
	public void disableLoginByEmail() throws RemoteException {
		call("Disabling login by e-mail", l -> l.settingsLogic().updateSettings(settings -> {
			LoginByEmailSettings current = settings.getLoginByEmailSettings();
			// Starts from the defaults but keeps the current expiry time and mail templates, so
			// only the type changes to DISABLED.
			LoginByEmailSettings email = LoginByEmailSettings.getDefault();
			if (current != null) {
				email.expiryTimeMinutes = current.expiryTimeMinutes;
				email.subjectTemplate = current.subjectTemplate;
				email.contentTemplate = current.contentTemplate;
			}
			email.type = TwoFactorAuthenticationType.DISABLED;
			settings.setLoginByEmailSettings(email);
		}, AuditSession.SYSTEM));
	}

	@Override
	public String getLoginByEmailUrl(String username) throws RemoteException {
		return call("Getting the login by e-mail link", l -> {
			PssUserOrGroup user = l.userAndGroupLogic().findPssUser(username);
			if (user == null) {
				throw new IllegalArgumentException("no user " + username);
			}
			TemporaryAccessUrl url;
			try (PssHibernateThreadContext ctxt = l.getReadOnlyContext()) {
				url = ctxt.db.temporaryAccessUrls.findByUserAndType(user, TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL);
			}
			// An expired link is treated as no link.
			if (url == null || url.getExpiryDate().before(new Date())) {
				throw new IllegalArgumentException(username + " has no current login by e-mail link");
			}
			return l.twoFactorAuthenticationLogic().getLoginUrlForEmail(url);
		});
	}

	@Override
	public void uploadHelpFile(String locale, String fileName, byte[] content) throws RemoteException {
		call("Uploading the help file", l -> {
			// Checked first, so an unknown locale fails before any file is stored.
			languagePack(l, locale);
			AttachedFile file = new AttachedFile(FileUtil.sanitizeFilename(fileName), AttachedFile.AttachmentType.HELP_FILE);
			// The file record is saved and committed first, so it exists before space is reserved
			// for it.
			try (PssHibernateThreadContext ctxt = l.getOuterContext(true)) {
				ctxt.db.attachedFiles.save(file);
				ctxt.commit();
			}
			file = l.reserveSpaceForAttachment(file, content.length);
			// If the write fails, the reserved space is released and the error still reaches call.
			boolean written = false;
			try (ExclusiveFileStoreFile f = l.getExclusiveFileStoreFile(file); OutputStream os = f.write()) {
				os.write(content);
				written = true;
			} finally {
				if (!written) {
					l.unreserveSpaceForAttachment(file);
				}
			}
			l.attachmentUploaded(file);
			// The pack is read again and the file looked up by id inside this writable context,
			// and the locale cache is refreshed before the commit.
			try (PssHibernateThreadContext ctxt = l.getContext()) {
				LanguagePack lp = languagePack(l, locale);
				lp.setHelpFile(ctxt.db.attachedFiles.getById(file.getId()));
				ctxt.db.languagePacks.save(lp);
				l.localeLogic().refreshCachedLocales();
				ctxt.commit();
			}
			return null;
		});
	}

	@Override
	public void deleteHelpFile(String locale) throws RemoteException {
		call("Deleting the help file", l -> {
			try (PssHibernateThreadContext ctxt = l.getContext()) {
				LanguagePack lp = languagePack(l, locale);
				// A pack with no help file of its own is a failure answered with this reason.
				if (lp.getHelpFile() == null) {
					throw new IllegalArgumentException("locale " + locale + " has no help file");
				}
				lp.setHelpFile(null);
				ctxt.db.languagePacks.save(lp);
				l.localeLogic().refreshCachedLocales();
				ctxt.commit();
			}
			return null;
		});
	}

	private static LanguagePack languagePack(Logic l, String locale) {
		// Read in a read-only context of its own; a missing pack fails with the locale in the
		// reason.
		try (PssHibernateThreadContext ctxt = l.getReadOnlyContext()) {
			LanguagePack lp = ctxt.db.languagePacks.getForLocale(locale);
			if (lp == null) {
				throw new IllegalArgumentException("no language pack for locale " + locale);
			}
			return lp;
		}
	}

	@Override
	public void setFipsEnabled(boolean enabled) throws RemoteException {
		call(enabled ? "Enabling FIPS mode" : "Disabling FIPS mode", l -> {
			// Only enabling needs the licence; disabling is always allowed.
			if (enabled && !PssOptionalFeature.hasFips()) {
				throw new IllegalStateException("FIPS mode is not licensed");
			}
			return l.settingsLogic().updateSettings(settings -> settings.setEnabledFips(enabled), AuditSession.SYSTEM);
		});
	}

	@Override
	public String getVehicleAdminPassword() throws RemoteException {
		// The stored password is encrypted and is decrypted with the certificate logic's
		// encryptor.
		return call("Reading the vehicle admin password",
				l -> l.certificateLogic().getEncryptor().decrypt(l.getSettings().getVehicleAdminPasswordEncrypted()));
	}

	/**
	 * A function on the logic that may throw checked exceptions, which call turns into
	 * RemoteExceptions.
	 */
	private interface LogicCall<T> {
		T run(Logic logic) throws Exception;
	}

	/** Runs a manage-service command on the running logic; a failure is answered with its reason. */
	private <T> T call(String what, LogicCall<T> call) throws RemoteException {
		// Fails before running the command when the logic isn't running.
		Logic l = runningLogic();
		try {
			return call.run(l);
		} catch (WebApplicationException e) {
			// A web API refusal carries its reason as a text entity; any other entity falls back
			// to the exception message.
			Object entity = e.getResponse().getEntity();
			throw new RemoteException(what + " failed: " + (entity instanceof String text ? text : e.getMessage()));
		} catch (IllegalArgumentException | IllegalStateException e) {
			// Argument and state errors are expected refusals: their message goes back as the
			// reason without being logged.
			throw new RemoteException(what + " failed: " + e.getMessage());
		} catch (Throwable t) {
			LOG.error(t, "%s failed", what);
			// Anything else is logged with its trace and answered with its full text, class name
			// included.
			throw new RemoteException(what + " failed: " + t);
		}
	}

	@Override
	public String getMachineInfo(String customerName) throws RemoteException {
		Logic l = runningLogic();
		try {
			// The machine info is turned into indented JSON, as the web API writes it.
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
		// A status that can't be imported fails with its reason, any reason arguments, and an
		// expiry note when the licence has expired.
		if (!status.canImport()) {
			throw new RemoteException("The licence was not imported: " + status.invalidReason
					+ (status.invalidReasonArgs == null ? "" : " " + status.invalidReasonArgs) + (status.expired ? " (expired)" : ""));
		}
		// Answers e.g. "Licence" and the licence id, "imported", and the expiry date when there is
		// one.
		return "Licence " + status.licenceId + " imported" + (status.expiryDate == null ? "" : ", expires " + status.expiryDate);
	}

	@Override
	public WebServerConfig getWebServerConfig() throws RemoteException {
		return runningLogic().getSettings().get().getWebServerConfig();
	}

	@Override
	public PssServerSession getServerSession(Credentials credentials, ClientConnectInfo connectInfo) throws RemoteException, PssLoginException {
		// A refused login reaches the caller as the PssLoginException the logic throws.
		return runningLogic().getServerSession(credentials, connectInfo);
	}
}
