/*
 * Command-line tool that drives a running service: run parses the arguments, picks the first
 * command option present, and sends that command to a handler method. The handler's int result
 * becomes the process exit code. Almost every handler first calls waitForService, which polls the
 * RMI object until its status is ok, and then makes one or more remote calls. -bootstrap with a
 * database option also uses waitForServiceToStop, because the service restarts in between.
 * -runconfigscript calls run again for each line of a file, sharing the same parsed option
 * definitions and output streams. A RemoteException from any handler ends up as a single "Error:"
 * line and exit code 1.
 */
package com.albenex.pss.service;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.clientserver.RmiResponse;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.DirPermissionCheckPolicy;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import java.io.IOException;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

/**
 * The manage-service command line tool: parses {@link ManageServiceOptions} and acts on the
 * running service through its "pss-server" RMI object (status, initial setup with the first
 * administrator, external database, further administrators, web server addresses and certificate,
 * machine info and licence import, TOTP keys, grid worker, login by e-mail, help files, FIPS, the
 * vehicle admin password), through the web API (-createAdminCookie) or on the service's folders
 * (-fixdirpermissions); -runconfigscript runs a file of such commands.
 */
public class ManageService {

	/** How long to wait for the service's logic to be ready. */
	private static final long READY_TIMEOUT_MS = 10 * 60 * 1000L;

	/** How long to wait for the service to go down after it was told to restart. */
	private static final long STOP_TIMEOUT_MS = 2 * 60 * 1000L;

	/**
	 * Holds the option definitions. run and the handlers compare parsed options against these
	 * instances, so it is shared by every nested run of a config script.
	 */
	private final ManageServiceOptions options = new ManageServiceOptions();
	/**
	 * All normal output goes here and all problems go to err; main passes System.out and
	 * System.err, and the constructor lets a caller pass its own streams.
	 */
	private final PrintStream out;
	private final PrintStream err;

	ManageService(PrintStream out, PrintStream err) {
		this.out = out;
		this.err = err;
	}

	public static void main(String[] args) {
		// The exit code is whatever run returns: 0 on success, 1 on failure, or the value
		// printUsage gives.
		System.exit(new ManageService(System.out, System.err).run(args));
	}

	int run(String[] args) {
		CommandLine cmd;
		try {
			cmd = options.parse(args);
		} catch (ParseException e) {
			err.println(e.getMessage());
			// An unparsable command line prints the parser's message and then the usage; the
			// usage's return value becomes the exit code.
			return options.printUsage(err);
		}
		options.logDeprecatedOption(cmd, err);
		try {
			if (cmd.hasOption(options.fixDirPermissions)) {
				int fixed = fixDirPermissions();
				// The folder fix runs before any other command; a failure, or -fixdirpermissions
				// as the only option, ends the run here, otherwise the other options are still
				// handled below.
				if (fixed != 0 || cmd.getOptions().length == 1) {
					return fixed;
				}
			}
			// Only the first command option found in this order runs, so a command line with
			// several commands silently ignores the later ones.
			if (cmd.hasOption(options.status)) {
				return status();
			}
			if (cmd.hasOption(options.bootstrap)) {
				return bootstrap(cmd);
			}
			if (cmd.hasOption(options.createAdminUser)) {
				return createAdminUser(cmd);
			}
			if (options.getConfigureWebServerPrimaryOptions().stream().anyMatch(cmd::hasOption)) {
				return configureWebServer(cmd);
			}
			if (cmd.hasOption(options.listAddresses)) {
				return listAddresses();
			}
			if (cmd.hasOption(options.machineInfo)) {
				return machineInfo(cmd);
			}
			if (cmd.hasOption(options.addLicence)) {
				return addLicence(cmd);
			}
			if (cmd.hasOption(options.import2FA) || cmd.hasOption(options.export2FA)) {
				return totpKeys(cmd);
			}
			if (cmd.hasOption(options.createAdminCookie)) {
				return createAdminCookie(cmd);
			}
			if (cmd.hasOption(options.configureWorker) || cmd.hasOption(options.clearWorker)) {
				return configureWorker(cmd);
			}
			if (cmd.hasOption(options.disableLoginByEmail) || cmd.hasOption(options.getEmailUrl)) {
				return loginByEmail(cmd);
			}
			if (cmd.hasOption(options.runConfigScript)) {
				return runConfigScript(cmd.getOptionValue(options.runConfigScript));
			}
			if (cmd.hasOption(options.uploadHelpFile) || cmd.hasOption(options.deleteHelpFile)) {
				return helpFile(cmd);
			}
			if (cmd.hasOption(options.enableFips) || cmd.hasOption(options.disableFips)) {
				PssServerRemote server = waitForService();
				if (server == null) {
					return 1;
				}
				// The enable flag decides, so giving both -enableFips and -disableFips enables
				// FIPS.
				server.setFipsEnabled(cmd.hasOption(options.enableFips));
				out.println("FIPS mode " + (cmd.hasOption(options.enableFips) ? "enabled" : "disabled"));
				return 0;
			}
			if (cmd.hasOption(options.readVehicleAdminPassword)) {
				PssServerRemote server = waitForService();
				if (server == null) {
					return 1;
				}
				out.println(server.getVehicleAdminPassword());
				return 0;
			}
			return options.printUsage(out);
		} catch (RemoteException e) {
			// the server's own reason, without the RMI wrapping
			Throwable reason = e;
			// Walks down nested RemoteException causes; for a remote error wrapped twice, the
			// innermost message is printed.
			while (reason.getCause() instanceof RemoteException inner) {
				reason = inner;
			}
			err.println("Error: " + reason.getMessage());
			return 1;
		}
	}

	private int status() throws RemoteException {
		// Unlike the other commands, status does not wait for the service: it looks it up once and
		// reports at once when it isn't there.
		PssServerRemote server = PssLogicServiceUtil.findRmiService();
		if (server == null) {
			err.println("The service is not running or can't be reached");
			return 1;
		}
		RmiResponse response = server.getStatus();
		out.println(response);
		// Exit code 0 only when the service says it is ok, so scripts can test readiness.
		return response.isOk() ? 0 : 1;
	}

	private int bootstrap(CommandLine cmd) throws RemoteException {
		String username = cmd.getOptionValue(options.username);
		String password = cmd.getOptionValue(options.password);
		if (username == null || password == null) {
			err.println("-bootstrap needs -u <username> and -p <password>");
			return 1;
		}
		Map<Filesystem.FileSpaceCategory, Long> sizes;
		try {
			// An unknown category and a non-numeric size both surface as IllegalArgumentException
			// (NumberFormatException is one), so both are reported here before the service is
			// contacted.
			sizes = parseFileSpaceCategorySizes(cmd.getOptionValue(options.fileSpaceCategorySizes));
		} catch (IllegalArgumentException e) {
			err.println("Bad -fileSpaceCategorySizes: " + e.getMessage());
			return 1;
		}
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		String connectionString = null;
		DatabaseType databaseType = null;
		if (cmd.hasOption(options.postgresql)) {
			connectionString = cmd.getOptionValue(options.postgresql);
			databaseType = DatabaseType.POSTGRES;
		} else if (cmd.hasOption(options.sqlServer)) {
			connectionString = cmd.getOptionValue(options.sqlServer);
			databaseType = DatabaseType.SQLSERVER;
		}
		if (databaseType != null) {
			// the service moves to the database and restarts on it: one it can't reach would leave it unable to start
			DriverManager.setLoginTimeout(15);
			// The connection is opened only to prove the database is reachable with this string,
			// and is closed at once.
			try (Connection ignored = DriverManager.getConnection(connectionString)) {
			} catch (SQLException e) {
				err.println("Can't connect to the " + databaseType + " database: " + e.getMessage());
				return 1;
			}
			out.println("Switching the service to the " + databaseType + " database; the service restarts");
			server.setupDatabaseServer(connectionString, databaseType);
			// Wait until the old instance is down before looking it up again; otherwise
			// waitForService could find the instance that is still shutting down and report it
			// ready.
			waitForServiceToStop(server);
			// The service is looked up again because the old remote object belongs to the stopped
			// instance.
			server = waitForService();
			if (server == null) {
				err.println("Start the service again and run -bootstrap -u <username> -p <password> without -"
						+ options.postgresql.getOpt() + "/-" + options.sqlServer.getOpt() + " to finish the setup");
				return 1;
			}
		}
		server.bootstrap(username, password, cmd.hasOption(options.encryptFileSpaces),
				cmd.getOptionValue(options.storageLocation), sizes);
		out.println("Initial setup complete: administrator " + username + " created");
		return 0;
	}

	private int createAdminUser(CommandLine cmd) throws RemoteException {
		String username = cmd.getOptionValue(options.createAdminUser);
		String password = cmd.getOptionValue(options.password);
		if (password == null) {
			err.println("-createadminuser needs -p <password>");
			return 1;
		}
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		server.createAdminUser(username, password);
		out.println("Administrator " + username + " created");
		return 0;
	}

	/**
	 * -configurewebserver (the first web listen address), -addaddress, -editaddress N,
	 * -removeaddress N (N as -listaddresses numbers them), -resetwebserver and --update-ssl-cert:
	 * the addresses are read from the service, changed here and sent back whole.
	 */
	private int configureWebServer(CommandLine cmd) throws RemoteException {
		// run only calls this method when at least one of these options is present, so the list is
		// never empty and get(0) below has an element.
		List<Option> commands = options.getConfigureWebServerPrimaryOptions().stream().filter(cmd::hasOption).toList();
		if (commands.size() > 1) {
			err.println("Give only one of " + commands.stream().map(ManageService::name).collect(Collectors.joining(", ")));
			return 1;
		}
		Option command = commands.get(0);
		VdsCertificate certificate = null;
		if (command == options.updateSslCert) {
			byte[] pkcs12;
			try {
				// The certificate is read and unlocked before the service is contacted, so a wrong
				// file or passphrase fails without waiting for the service.
				pkcs12 = Files.readAllBytes(Path.of(cmd.getOptionValue(options.updateSslCert)));
			} catch (IOException e) {
				err.println("Can't read the certificate file: " + e.getMessage());
				return 1;
			}
			// No passphrase option means an empty passphrase is tried.
			certificate = SSLUtil.unlockCertificate(pkcs12, cmd.getOptionValue(options.passphrase, "").toCharArray(), false);
			if (certificate == null) {
				err.println("The certificate can't be opened with this passphrase (or holds no key)");
				return 1;
			}
		}
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		WebServerConfig current = server.getWebServerConfig();
		// A reset starts from the service's default configuration; only the ids of matching
		// current addresses carry over into it.
		WebServerConfig config = command == options.resetWebServer ? server.getDefaultWebServerConfig() : current;
		if (command == options.resetWebServer) {
			// an address that stays as it was keeps its id, so the web server keeps it open
			for (ListenAddressConfig la : config.listenAddresses) {
				// Hosts are compared after trimToNull, so a blank host and a missing host count as
				// the same; both the port and the host must be equal for the id to be copied.
				current.listenAddresses.stream().filter(c -> c.port == la.port && Objects.equals(StringUtil.trimToNull(c.host),
						StringUtil.trimToNull(la.host))).findFirst().ifPresent(c -> la.id = c.id);
			}
		}
		ListenAddressConfig address = null;
		if (command == options.configureWebServer) {
			address = config.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
			if (address == null) {
				err.println("No web listen address is configured (-resetwebserver makes one)");
				return 1;
			}
		} else if (command == options.addAddress) {
			// A new address starts with no certificate and the default functions; the command-line
			// options applied below then fill in its port, host and so on.
			address = ListenAddressConfig.create();
			address.certificate = VdsCertificate.EMPTY_CERTIFICATE;
			address.functions = EnumSet.copyOf(WebServerConfig.DEFAULT_FUNCTIONS);
			config.listenAddresses.add(address);
		} else if (command == options.editAddress || command == options.removeAddress) {
			String index = cmd.getOptionValue(command);
			// The index is matched against each address's 1-based position as a string, so "2"
			// picks the second address, and anything that isn't an exact position (for example
			// "02" or "0") finds nothing.
			address = config.listenAddresses.stream().filter(la -> String.valueOf(config.listenAddresses.indexOf(la) + 1).equals(index))
					.findFirst().orElse(null);
			if (address == null) {
				err.println("No address " + index + " (-listaddresses numbers them)");
				return 1;
			}
		} else if (command == options.updateSslCert) {
			List<ListenAddressConfig> ssl = config.listenAddresses.stream().filter(la -> la.useSsl).toList();
			ListenAddressConfig web = config.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
			if (ssl.isEmpty() && web == null) {
				err.println("No web listen address is configured (-resetwebserver makes one)");
				return 1;
			}
			// When no address uses SSL yet, the certificate goes on the default web address;
			// otherwise every SSL address gets it.
			for (ListenAddressConfig la : ssl.isEmpty() ? List.of(web) : ssl) {
				la.certificate = certificate;
			}
		}
		if (command == options.removeAddress) {
			PublicAddressConfig pub = config.getPublicAddressForListenAddress(address);
			config.listenAddresses.remove(address);
			// The public address is dropped only when no remaining listen address still maps to
			// that same object.
			if (pub != null && config.listenAddresses.stream().noneMatch(la -> config.getPublicAddressForListenAddress(la) == pub)) {
				config.publicAddresses.remove(pub);
			}
		} else if (address != null) {
			String problem = applyAddressOptions(cmd, config, address);
			if (problem != null) {
				err.println(problem);
				return 1;
			}
		}
		server.setWebServerConfig(config);
		out.println("Web server configuration updated");
		return listAddresses();
	}

	/** The address options of the command line, applied to the listen address and its public address; a problem, or null. */
	private String applyAddressOptions(CommandLine cmd, WebServerConfig config, ListenAddressConfig address) {
		PublicAddressConfig pub;
		try {
			if (cmd.hasOption(options.webServerPort)) {
				// Port and listen functions are set before the public address is looked up, so the
				// lookup sees the new functions.
				address.port = Integer.parseInt(cmd.getOptionValue(options.webServerPort));
			}
			if (cmd.hasOption(options.webServerListenFunction)) {
				address.functions = functions(cmd.getOptionValue(options.webServerListenFunction));
			}
			// the public address that serves the address's functions
			pub = config.getPublicAddressForListenAddress(address);
			// Setting public functions needs a public address: an existing one, or one created
			// from -webServerPublicAddress below.
			if (cmd.hasOption(options.webServerPublicFunction) && pub == null && !cmd.hasOption(options.webServerPublicAddress)) {
				return "-" + options.webServerPublicFunction.getOpt() + " needs a public address (-" + options.webServerPublicAddress.getOpt() + ")";
			}
			if (cmd.hasOption(options.webServerPublicAddress) && pub == null) {
				pub = PublicAddressConfig.create();
				// A newly created public address starts with the listen address's functions, which
				// may have just been changed above.
				pub.functions = EnumSet.copyOf(address.functions);
				config.publicAddresses.add(pub);
			}
			if (cmd.hasOption(options.webServerPublicFunction)) {
				pub.functions = functions(cmd.getOptionValue(options.webServerPublicFunction));
			}
		} catch (IllegalArgumentException e) {
			// Errors from a bad port number or an unknown function name come back as the message
			// to print, and the configuration is not sent.
			return e.getMessage();
		}
		// pub is not null here whenever this option is given, because it was either found or
		// created inside the try.
		if (cmd.hasOption(options.webServerPublicAddress)) {
			pub.url = cmd.getOptionValue(options.webServerPublicAddress);
		}
		if (cmd.hasOption(options.webServerListenHost)) {
			address.host = cmd.getOptionValue(options.webServerListenHost);
		}
		address.useSsl = flag(cmd, options.webServerEnableSSL, options.webServerDisableSSL, address.useSsl);
		address.crlCheck = flag(cmd, options.webServerEnableCRL, options.webServerDisableCRL, address.crlCheck);
		address.useCertificateForwarding = flag(cmd, options.webServerEnableCertForwarding, options.webServerDisableCertForwarding,
				address.useCertificateForwarding);
		if (cmd.hasOption(options.webServerDeleteSSLFile)) {
			address.certificate = VdsCertificate.EMPTY_CERTIFICATE;
		}
		return null;
	}

	private static boolean flag(CommandLine cmd, Option on, Option off, boolean current) {
		// The "on" option wins over "off"; with neither option given, the current value is kept.
		// For example, giving both -enable and -disable yields true.
		return cmd.hasOption(on) || (!cmd.hasOption(off) && current);
	}

	/** "web,device" as address functions (any of {@link ManageServiceOptions#FUNCTION_NAMES}). */
	private static Set<WebServerConfig.AddressFunction> functions(String list) {
		Set<WebServerConfig.AddressFunction> functions = EnumSet.noneOf(WebServerConfig.AddressFunction.class);
		// Each name is trimmed and case-folded, so "Web, DEVICE" is accepted; an empty item, as in
		// "web,,device", fails the check and throws.
		for (String name : list.split(",")) {
			if (!Arrays.asList(ManageServiceOptions.FUNCTION_NAMES.split(",")).contains(name.trim().toLowerCase(Locale.ROOT))) {
				throw new IllegalArgumentException("Unknown address function " + name + " (" + ManageServiceOptions.FUNCTION_NAMES + ")");
			}
			functions.add(WebServerConfig.AddressFunction.valueOf(name.trim().toUpperCase(Locale.ROOT)));
		}
		return functions;
	}

	private int listAddresses() throws RemoteException {
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		WebServerConfig config = server.getWebServerConfig();
		// Public addresses that no listen address maps to are collected here and printed last,
		// without a number.
		List<PublicAddressConfig> unmatched = new ArrayList<>(config.publicAddresses);
		for (int i = 0; i < config.listenAddresses.size(); i++) {
			ListenAddressConfig listen = config.listenAddresses.get(i);
			PublicAddressConfig pub = config.getPublicAddressForListenAddress(listen);
			unmatched.remove(pub);
			// The printed numbers start at 1; these are the N that -editaddress and -removeaddress
			// take.
			out.println((i + 1) + ": listen " + listen
					+ (listen.certificate == null || listen.certificate.isEmpty() ? "" : " certificate " + listen.certificate.getAlias())
					+ (listen.crlCheck ? " crl" : "") + (listen.useCertificateForwarding ? " certforwarding" : "")
					+ (pub == null ? "" : " public " + pub));
		}
		for (PublicAddressConfig pub : unmatched) {
			out.println("public " + pub);
		}
		return 0;
	}

	/** --export-totp-keys FILE [-user NAME] [-role NAME], --import-totp-keys FILE. */
	private int totpKeys(CommandLine cmd) throws RemoteException {
		String csv = null;
		if (cmd.hasOption(options.import2FA)) {
			try {
				// The import file is read before waiting for the service, so a missing file fails
				// fast.
				csv = Files.readString(Path.of(cmd.getOptionValue(options.import2FA)), StandardCharsets.UTF_8);
			} catch (IOException e) {
				err.println("Can't read the TOTP keys file: " + e.getMessage());
				return 1;
			}
		}
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		if (csv != null) {
			out.println("TOTP keys and passwords of " + server.importTotpKeys(csv) + " users imported");
			return 0;
		}
		String exported = server.exportTotpKeys(cmd.getOptionValue(options.user), cmd.getOptionValue(options.role));
		try {
			Files.writeString(Path.of(cmd.getOptionValue(options.export2FA)), exported, StandardCharsets.UTF_8);
		} catch (IOException e) {
			err.println("Can't write the TOTP keys file: " + e.getMessage());
			return 1;
		}
		// The first line of the export is not counted, so a header line plus three rows reports 3
		// users.
		out.println("TOTP keys and passwords of " + (exported.split("\n").length - 1) + " users exported to "
				+ cmd.getOptionValue(options.export2FA));
		return 0;
	}

	/**
	 * -createAdminCookie -u NAME -p PASSWORD: logs in through the web API (/api/account/login) and
	 * prints its session cookies as a cURL cookie file (curl -b FILE).
	 */
	private int createAdminCookie(CommandLine cmd) throws RemoteException {
		String username = cmd.getOptionValue(options.username);
		String password = cmd.getOptionValue(options.password);
		if (username == null || password == null) {
			err.println("-createAdminCookie needs -u <username> and -p <password>");
			return 1;
		}
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		ListenAddressConfig web = server.getWebServerConfig().getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
		if (web == null) {
			err.println("No web listen address is configured (-resetwebserver makes one)");
			return 1;
		}
		// With an empty listen host, which presumably means all interfaces, the login goes to the
		// loopback address.
		String host = StringUtil.isEmpty(web.host) ? "127.0.0.1" : web.host;
		CookieManager cookies = new CookieManager();
		JsonObject login = new JsonObject();
		login.addProperty("userName", username);
		login.addProperty("password", password);
		HttpResponse<String> response;
		try {
			response = HttpClient.newBuilder().cookieHandler(cookies).build().send(
					HttpRequest.newBuilder(URI.create(web.getFormattedUrl(host) + "/api/account/login"))
							.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(login.toString())).build(),
					HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			err.println("Can't reach the web server: " + e.getMessage());
			return 1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 1;
		}
		// A status other than 200 leaves answer null, and the status code and raw body are then
		// printed as the reason.
		JsonObject answer = response.statusCode() == 200 ? JsonParser.parseString(response.body()).getAsJsonObject() : null;
		if (answer == null || !answer.get("success").getAsBoolean()) {
			err.println("Login refused: " + (answer == null ? response.statusCode() + " " + response.body()
					: answer.has("errorMessage") ? answer.get("errorMessage").getAsString() : answer.get("failure")));
			return 1;
		}
		out.println("# Netscape HTTP Cookie File");
		for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
			// Each cookie becomes one tab-separated line of the Netscape file format: domain
			// (falling back to the login host), the subdomain flag FALSE, path (default /), the
			// secure flag, expiry 0, name and value.
			out.println(String.join("\t", cookie.getDomain() == null ? host : cookie.getDomain(), "FALSE",
					cookie.getPath() == null ? "/" : cookie.getPath(), cookie.getSecure() ? "TRUE" : "FALSE", "0",
					cookie.getName(), cookie.getValue()));
		}
		return 0;
	}

	/** --configure-worker CORE [--configure-worker-password PASSWORD], --clear-worker. */
	private int configureWorker(CommandLine cmd) throws RemoteException {
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		String core = cmd.getOptionValue(options.configureWorker);
		// With --clear-worker alone, core is null and is passed as such, which the message below
		// reports as clearing the worker settings.
		server.configureGridWorker(core, cmd.getOptionValue(options.configureWorkerPassword));
		out.println(core == null ? "Grid worker settings cleared; restart the service to apply"
				: "This server becomes a grid worker of " + core + "; restart the service to apply");
		return 0;
	}

	/** --disable-login-email, --get-email-url USER. */
	private int loginByEmail(CommandLine cmd) throws RemoteException {
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		// The two options are not exclusive: with both given, e-mail login is disabled first and
		// then the URL is printed.
		if (cmd.hasOption(options.disableLoginByEmail)) {
			server.disableLoginByEmail();
			out.println("Login by e-mail disabled");
		}
		if (cmd.hasOption(options.getEmailUrl)) {
			out.println(server.getLoginByEmailUrl(cmd.getOptionValue(options.getEmailUrl)));
		}
		return 0;
	}

	/**
	 * -runconfigscript FILE: each line of the file is a manage-service command line (blank lines
	 * and lines starting with # are skipped; "..." quotes an argument), run in turn until one fails.
	 */
	private int runConfigScript(String script) {
		List<String> lines;
		try {
			lines = Files.readAllLines(Path.of(script), StandardCharsets.UTF_8);
		} catch (IOException e) {
			err.println("Can't read the configuration script: " + e.getMessage());
			return 1;
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			List<String> args = new ArrayList<>();
			Matcher m = ARGUMENT.matcher(line);
			while (m.find()) {
				// Group 1 is the text inside quotes with the quotes removed, and group 2 is a bare
				// token. For example, -u "site admin" -p x becomes the four arguments -u, site
				// admin, -p and x.
				args.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
			out.println("> " + line);
			// Each line runs through run with the same streams and options; a line that itself
			// names -runconfigscript is refused with 1, so one script can't start another or
			// itself.
			int result = args.contains("-" + options.runConfigScript.getOpt()) ? 1 : run(args.toArray(new String[0]));
			if (result != 0) {
				err.println("The configuration script stopped at line " + (i + 1) + ": " + line);
				return result;
			}
		}
		return 0;
	}

	/**
	 * There is no escaping: a quoted argument can't contain a double quote, and an unclosed quote
	 * is split as bare tokens.
	 */
	private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	/** -uploadhelpfile LOCALE FILE (a zip of the help pages), -deletehelpfile LOCALE. */
	private int helpFile(CommandLine cmd) throws RemoteException {
		String[] upload = cmd.getOptionValues(options.uploadHelpFile);
		byte[] content = null;
		if (upload != null) {
			// The zip stream is only used to check that the file has at least one entry; the whole
			// file is then read separately as raw bytes for the upload.
			try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of(upload[1])))) {
				if (zip.getNextEntry() == null) {
					err.println(upload[1] + " is not a zip of help pages");
					return 1;
				}
				content = Files.readAllBytes(Path.of(upload[1]));
			} catch (IOException e) {
				err.println("Can't read the help file: " + e.getMessage());
				return 1;
			}
		}
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		if (upload != null) {
			// Only the file's name is sent, not its local path, together with its bytes and the
			// locale.
			server.uploadHelpFile(upload[0], Path.of(upload[1]).getFileName().toString(), content);
			out.println("Help file of " + upload[0] + " uploaded");
		} else {
			server.deleteHelpFile(cmd.getOptionValue(options.deleteHelpFile));
			out.println("Help file of " + cmd.getOptionValue(options.deleteHelpFile) + " deleted");
		}
		return 0;
	}

	/**
	 * -fixdirpermissions: the service's own configuration and database folders are made private to
	 * their owner (rwx------); on Windows through the service's own permission check and fix.
	 */
	private int fixDirPermissions() {
		try {
			List<File> dirs = new ArrayList<>();
			// Folders that don't exist are skipped, so the fix can run before the service has
			// created them.
			for (File dir : List.of(OsUtil.getNonRedirectedAppConfigDir(), new File(new InitSettings(false, false).getInfrastructureDir(), "db"))) {
				if (dir.isDirectory()) {
					dirs.add(dir);
				}
			}
			if (OsUtil.isWindows()) {
				// The Windows branch reports success without the per-folder before and after lines
				// that the POSIX branch prints.
				OsUtil.checkPrivateDirPermissions(DirPermissionCheckPolicy.SECURE_FIX_ALL, dirs.toArray(new File[0]));
				out.println("Permissions checked and fixed: " + dirs);
				return 0;
			}
			// Owner-only permissions: read, write and search for the owner, nothing for group and
			// others.
			Set<PosixFilePermission> owner = PosixFilePermissions.fromString("rwx------");
			for (File dir : dirs) {
				Set<PosixFilePermission> was = Files.getPosixFilePermissions(dir.toPath());
				if (was.equals(owner)) {
					out.println(dir + ": private already");
				} else {
					Files.setPosixFilePermissions(dir.toPath(), owner);
					out.println(dir + ": " + PosixFilePermissions.toString(was) + " -> rwx------");
				}
			}
			return 0;
		} catch (Exception e) {
			err.println("Can't fix the folder permissions: " + e.getMessage());
			return 1;
		}
	}

	private int machineInfo(CommandLine cmd) throws RemoteException {
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		// Without a customer name option, an empty string is sent.
		out.println(server.getMachineInfo(cmd.getOptionValue(options.customerName, "")));
		return 0;
	}

	private int addLicence(CommandLine cmd) throws RemoteException {
		String licence;
		try {
			licence = Files.readString(Path.of(cmd.getOptionValue(options.addLicence)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			err.println("Can't read the licence file: " + e.getMessage());
			return 1;
		}
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		out.println(server.addLicence(licence, cmd.getOptionValue(options.customerName, "")));
		return 0;
	}

	/**
	 * "FOOTAGE=500,REPORTS=200": megabytes per file space category; empty for none.
	 */
	static Map<Filesystem.FileSpaceCategory, Long> parseFileSpaceCategorySizes(String value) {
		Map<Filesystem.FileSpaceCategory, Long> sizes = new EnumMap<>(Filesystem.FileSpaceCategory.class);
		// null or blank gives an empty map. bootstrap then passes this empty map to the service
		// rather than null.
		if (value == null || value.isBlank()) {
			return sizes;
		}
		for (String pair : value.split(",")) {
			// A pair without "=" is rejected with the pair itself as the message; the limit of 2
			// keeps any later "=" inside the size text.
			String[] parts = pair.split("=", 2);
			if (parts.length != 2) {
				throw new IllegalArgumentException(pair);
			}
			// Names are trimmed and upper-cased, so " footage = 500" maps FOOTAGE to 500; an
			// unknown name throws from valueOf.
			Filesystem.FileSpaceCategory category = Filesystem.FileSpaceCategory.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
			sizes.put(category, Long.valueOf(parts[1].trim()));
		}
		return sizes;
	}

	/**
	 * The service once its logic is ready; null (reported) if it fails to start or is not ready in
	 * time.
	 */
	private PssServerRemote waitForService() {
		// Polls every 5 seconds for up to 10 minutes and prints the waiting notice only once. A
		// service that is found but not ready yet, or that fails a status call, keeps the loop
		// going, while a reported startup failure ends it at once.
		long end = System.currentTimeMillis() + READY_TIMEOUT_MS;
		boolean told = false;
		while (true) {
			PssServerRemote server = PssLogicServiceUtil.findRmiService();
			if (server != null) {
				try {
					RmiResponse response = server.getStatus();
					if (response.isOk()) {
						return server;
					}
					if (response.hasStartupFailed()) {
						err.println("The service failed to start: " + response);
						return null;
					}
				} catch (RemoteException e) {
					// gone again: keep waiting
				}
			}
			if (System.currentTimeMillis() > end) {
				err.println("The service is not ready; is it running?");
				return null;
			}
			if (!told) {
				out.println("Waiting for the service to be ready...");
				told = true;
			}
			sleep();
		}
	}

	private void waitForServiceToStop(PssServerRemote server) {
		long end = System.currentTimeMillis() + STOP_TIMEOUT_MS;
		// Returns as soon as the status is no longer ok, shutdown is complete, or the service
		// can't be reached. After 2 minutes it returns without a message, and the caller then
		// relies on waitForService.
		while (System.currentTimeMillis() < end) {
			try {
				RmiResponse response = server.getStatus();
				if (!response.isOk() || response.isShutdownComplete()) {
					return;
				}
			} catch (RemoteException e) {
				return;
			}
			sleep();
		}
	}

	private static void sleep() {
		try {
			// A fixed 5 second pause between polls; an interrupt is recorded again on the thread
			// and the polling loops go on.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static String name(Option o) {
		// Prefers the short form for messages and falls back to the long one with a double dash.
		return o.getOpt() != null ? "-" + o.getOpt() : "--" + o.getLongOpt();
	}
}
