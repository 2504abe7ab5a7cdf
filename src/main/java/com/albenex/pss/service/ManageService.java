package com.albenex.pss.service;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.clientserver.RmiResponse;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

/**
 * The manage-service command line tool: parses {@link ManageServiceOptions} and acts on the
 * running service through its "pss-server" RMI object (status, initial setup with the first
 * administrator, external database, further administrators, web server address, machine info and
 * licence import).
 */
public class ManageService {

	/** How long to wait for the service's logic to be ready. */
	private static final long READY_TIMEOUT_MS = 10 * 60 * 1000L;

	/** How long to wait for the service to go down after it was told to restart. */
	private static final long STOP_TIMEOUT_MS = 2 * 60 * 1000L;

	private final ManageServiceOptions options = new ManageServiceOptions();
	private final PrintStream out;
	private final PrintStream err;

	ManageService(PrintStream out, PrintStream err) {
		this.out = out;
		this.err = err;
	}

	public static void main(String[] args) {
		System.exit(new ManageService(System.out, System.err).run(args));
	}

	int run(String[] args) {
		CommandLine cmd;
		try {
			cmd = options.parse(args);
		} catch (ParseException e) {
			err.println(e.getMessage());
			return options.printUsage(err);
		}
		options.logDeprecatedOption(cmd, err);
		try {
			if (cmd.hasOption(options.status)) {
				return status();
			}
			if (cmd.hasOption(options.bootstrap)) {
				return bootstrap(cmd);
			}
			if (cmd.hasOption(options.createAdminUser)) {
				return createAdminUser(cmd);
			}
			if (cmd.hasOption(options.configureWebServer)) {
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
			for (Option o : unsupportedOptions()) {
				if (cmd.hasOption(o)) {
					err.println("Option " + name(o) + " is not supported by this manage-service");
					return 1;
				}
			}
			return options.printUsage(out);
		} catch (RemoteException e) {
			err.println("Error: " + e.getMessage());
			return 1;
		}
	}

	private int status() throws RemoteException {
		PssServerRemote server = PssLogicServiceUtil.findRmiService();
		if (server == null) {
			err.println("The service is not running or can't be reached");
			return 1;
		}
		RmiResponse response = server.getStatus();
		out.println(response);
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
			out.println("Switching the service to the " + databaseType + " database; the service restarts");
			server.setupDatabaseServer(connectionString, databaseType);
			waitForServiceToStop(server);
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

	private int configureWebServer(CommandLine cmd) throws RemoteException {
		Integer port = null;
		if (cmd.hasOption(options.webServerPort)) {
			try {
				port = Integer.valueOf(cmd.getOptionValue(options.webServerPort));
			} catch (NumberFormatException e) {
				err.println("Bad -port: " + cmd.getOptionValue(options.webServerPort));
				return 1;
			}
		}
		Boolean useSsl = cmd.hasOption(options.webServerEnableSSL) ? Boolean.TRUE
				: cmd.hasOption(options.webServerDisableSSL) ? Boolean.FALSE : null;
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		server.configureWebServer(port, cmd.getOptionValue(options.webServerListenHost), useSsl);
		out.println("Web server configuration updated");
		return 0;
	}

	private int listAddresses() throws RemoteException {
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
		WebServerConfig config = server.getWebServerConfig();
		for (ListenAddressConfig listen : config.getListenAddresses()) {
			out.println("listen " + listen);
		}
		for (PublicAddressConfig pub : config.publicAddresses) {
			out.println("public " + pub.url + " " + pub.functions);
		}
		return 0;
	}

	private int machineInfo(CommandLine cmd) throws RemoteException {
		PssServerRemote server = waitForService();
		if (server == null) {
			return 1;
		}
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
		if (value == null || value.isBlank()) {
			return sizes;
		}
		for (String pair : value.split(",")) {
			String[] parts = pair.split("=", 2);
			if (parts.length != 2) {
				throw new IllegalArgumentException(pair);
			}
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
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The commands whose work the service offers no call for. */
	private List<Option> unsupportedOptions() {
		return List.of(options.fixDirPermissions, options.resetWebServer, options.addAddress, options.editAddress,
				options.removeAddress, options.updateSslCert, options.import2FA, options.export2FA,
				options.createAdminCookie, options.configureWorker,
				options.clearWorker, options.disableLoginByEmail, options.getEmailUrl, options.runConfigScript,
				options.uploadHelpFile, options.deleteHelpFile, options.enableFips, options.disableFips,
				options.readVehicleAdminPassword);
	}

	private static String name(Option o) {
		return o.getOpt() != null ? "-" + o.getOpt() : "--" + o.getLongOpt();
	}
}
