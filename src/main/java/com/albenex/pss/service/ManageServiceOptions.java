/*
 * Declares the manage-service command line options as fields of one object, one field per option,
 * and turns them into a Commons CLI Options set by reflection, so adding a field of type Option is
 * enough to make it parseable and listed in help. parse and printUsage each rebuild that set on
 * every call. logDeprecatedOption checks an already parsed CommandLine against the six options
 * described as deprecated. getConfigureWebServerPrimaryOptions gives callers a fixed group of the
 * web server command options.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.model.WebServerConfig;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.help.HelpFormatter;
import org.apache.commons.cli.help.TextHelpAppendable;

/** command line help/options for ManageService */
class ManageServiceOptions {
	
	/**
	 * Names every AddressFunction except PRIVATE, lower-cased with Locale.ROOT so the text does
	 * not depend on the default locale, sorted alphabetically and joined by commas with no spaces.
	 * It is a String, not an Option, so the reflective scan skips it and it only feeds the help
	 * text of the two functions options below.
	 */
	static final String FUNCTION_NAMES = Arrays.stream(WebServerConfig.AddressFunction.values()).filter(f -> f != WebServerConfig.AddressFunction.PRIVATE).map(f -> f.name().toLowerCase(Locale.ROOT)).sorted().collect(Collectors.joining(","));

	/**
	 * The deprecated options stay registered so that DefaultParser still accepts them instead of
	 * rejecting the whole command line as unrecognised. logDeprecatedOption then reports them as
	 * ignored, and getDeprecatedOptions must list each of these fields.
	 */
	Option dbUpgrade = new Option("confirmdbupgrade", "Deprecated");
	Option lowPower = new Option("enablelowpowermode", "Deprecated");
	Option powerOffUnassigned = new Option("poweroffunassigned", "Deprecated");
	Option enableWebInterface = new Option("enablewebinterface", "Deprecated");
	Option disableRecorderAdmin = new Option("disablerecorderadminwithprejudice", "Deprecated");
	Option enableNativeMp4Mode = new Option("enablenativemp4mode", "Deprecated");

	Option bootstrap = new Option("bootstrap", "Connect to service, accept EULA and create administrator user");
	/**
	 * u and p are plain value options, so the parser records them whether or not bootstrap is also
	 * given.
	 */
	Option username = new Option("u", true, "username option for bootstrap");
	Option password = new Option("p", true, "password option for bootstrap");
	Option fixDirPermissions = new Option("fixdirpermissions", "Auto fix permissions on config/db folders if required");
	Option sqlServer = new Option("sqlserver", true, "Bootstrap VideoManager in SQLServer mode. Option for bootstrap");
	Option postgresql = new Option("postgresql", true, "Bootstrap VideoManager to use an external PostgreSQL database. Option for bootstrap");
	Option encryptFileSpaces = new Option("encryptFileSpaces", false, "Encrypt file spaces option for bootstrap");
	Option storageLocation = new Option("storageLocation", true, "Storage location option for bootstrap");
	/**
	 * The help formatter wraps argName in angle brackets, so this renders as <category>=<size>.
	 * hasArg takes a single value, so the whole list arrives as one string such as
	 * REPORTS=200,BACKUPS=200.
	 */
	Option fileSpaceCategorySizes = Option.builder("fileSpaceCategorySizes")
			.hasArg()
			.argName("category>=<size")
			.desc("File space sizes in megabytes for bootstrap. Configurable categories: "
					+"FOOTAGE, EXPORTS, REPORTS, BACKUPS, IMPORT_TEMP. Example: REPORTS=200,BACKUPS=200")
			.get();

	/**
	 *  Option to create an admin user.
	 */
	Option createAdminUser = new Option("createadminuser", true, "Create an admin user");

	//Webserver / address modification.
	Option configureWebServer = new Option("configurewebserver", "Update web server configuration");
	Option resetWebServer = new Option("resetwebserver", "Reset web server configuration");
	Option addAddress = new Option("addaddress", "Add a new listen/public address");
	Option editAddress = new Option("editaddress", true, "Select an address to be updated");
	Option removeAddress = new Option("removeaddress", true, "Remove the specified listen/public address");
	/**
	 * port and host have no OptionGroup tying them to a command option, so the parser records them
	 * regardless of which command is present.
	 */
	Option webServerPort = new Option("port", true, "Port option for configurewebserver or configureboundaryservice");
	Option webServerListenHost = new Option("host", true, "Listen host option for configurewebserver or configureboundaryservice");
	/**
	 * Each enable/disable pair is two independent flags with no OptionGroup, so the parser accepts
	 * both flags of a pair at once.
	 */
	Option webServerEnableSSL = new Option("enablessl", "Enable SSL option for configurewebserver");
	Option webServerDisableSSL = new Option("disablessl", "Disable SSL option for configurewebserver");
	Option webServerDeleteSSLFile = new Option("deletesslfile", "Delete SSL File option for configurewebserver");
	Option webServerEnableCRL = new Option("enablecrl", "Enable CRL (Certificate Revocation List) option for configurewebserver");
	Option webServerDisableCRL = new Option("disablecrl", "Disable CRL (Certificate Revocation List) option for configurewebserver");
	Option webServerEnableCertForwarding = new Option("enablecertforwarding", "Enable Emapi Cert Forwarding option for configurewebserver");
	Option webServerDisableCertForwarding = new Option("disablecertforwarding", "Disable Emapi Cert Forwarding option for configurewebserver");
	Option webServerListenFunction = new Option("listenfunctions", true, "Comma separated list of listen address functions ("+FUNCTION_NAMES+")");
	Option webServerPublicAddress = new Option("publicaddr", true, "Public address URL for configurewebserver");
	Option webServerPublicFunction = new Option("publicfunctions", true, "Comma separated list of public address functions ("+FUNCTION_NAMES+")");
	/**
	 * Built with only a long name, so it is given as --update-ssl-cert and getOpt() returns null
	 * for it. It is one of the primary web server commands returned below.
	 */
	Option updateSslCert = Option.builder()
			.longOpt("update-ssl-cert")
			.hasArg()
			.desc("update SSL certificate. It should be a pkcs#12 file")
			.get();
	Option passphrase = Option.builder()
			.longOpt("passphrase")
			.hasArg()
			.desc("passphrase to unlock the SSL certificate")
			.get();
	Option listAddresses = new Option("listaddresses", "List configured webserver addresses");

	Option status = new Option("status", "Get the current status");
	Option import2FA = Option.builder()
			.longOpt("import-totp-keys")
			.hasArg()
			.argName("desc")
			.desc("import totp keys and passwords for users")
			.get();

	Option export2FA = Option.builder()
			.longOpt("export-totp-keys")
			.hasArg()
			.argName("desc")
			.desc("export totp keys and passwords for users")
			.get();
	Option user = new Option("user", true, "username option for exporting totp users");
	Option role = new Option("role", true, "role option for exporting totp users");
	Option machineInfo = new Option("machineInfo", "Get the machine info as returned on the licensing page");
	Option addLicence = new Option("addLicence", true, "Import the specified licence file");
	Option customerName = new Option("customerName", true, "Customer name for the imported licence");
	Option createAdminCookie = new Option("createAdminCookie", "Create a cookie usable with cURL");

	//Options to configure the worker in grid.
	Option configureWorker = Option.builder()
			.longOpt("configure-worker")
			.hasArg()
			.desc("Configure VideoManager as grid worker")
			.get();

	Option configureWorkerPassword = Option.builder()
			.longOpt("configure-worker-password")
			.hasArg()
			.desc("Password for grid core connection")
			.get();

	Option clearWorker = Option.builder()
			.longOpt("clear-worker")
			.desc("Clear grid worker settings from VideoManager")
			.get();
	
	Option disableLoginByEmail = Option.builder()
			.longOpt("disable-login-email")
			.desc("Disable login by email")
			.get();
	
	Option getEmailUrl = Option.builder()
			.longOpt("get-email-url")
			.hasArg()
			.desc("Get the current login by email URL for a user")
			.get();

	Option runConfigScript = new Option("runconfigscript", true, "Run the given configuration script");

	/**
	 * numberOfArgs(2) lets the parser collect two values for this option. The argName renders as
	 * <locale> <path> in help.
	 */
	Option uploadHelpFile = Option.builder("uploadhelpfile")
			.numberOfArgs(2)
			.argName("locale> <path")
			.desc("Upload a help file for the given locale")
			.get();

	Option deleteHelpFile = Option.builder("deletehelpfile")
			.hasArg(true)
			.argName("locale")
			.desc("Delete the help file for the given locale")
			.get();

	Option enableFips = new Option("enablefips", "Enable FIPS-140-2 encryption");
	Option disableFips = new Option("disablefips", "Disable FIPS-140-2 encryption");

	Option readVehicleAdminPassword = Option.builder()
			.longOpt("read-vehicle-admin-password")
			.desc("Decrypt and view the current vehicle admin password")
			.get();

	/**
	 * A new Options set is built by reflection on each call. DefaultParser throws ParseException
	 * for an unknown option or a missing value, and that exception reaches the caller unchanged.
	 */
	CommandLine parse(String[] args) throws ParseException {
		var parser = new DefaultParser();
		return parser.parse( getOptions(), args );
	}

	/**
	 * Print usage to the given stream.
	 * Always returns 1 so it's convenient to just "return printUsage(...)".
	 */
	int printUsage(PrintStream out) {
		// Help lines are wrapped at 100 columns.
		var style = new TextHelpAppendable(out);
		style.setMaxWidth(100);
		var usage = HelpFormatter.builder().setHelpAppendable(style).get();
		try {
			// The syntax line is just manage-service, with no header or footer. autoUsage false
			// leaves out the generated usage statement that would list every option.
			usage.printHelp("manage-service", null, getOptions(), null, false);
		} catch (IOException e) {
			// A write failure is only printed, so the method still returns 1 and callers need not
			// handle it.
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * Writes one line to err for each deprecated option present in cmd, using its short name, and
	 * changes nothing else. With none present it prints nothing.
	 */
	void logDeprecatedOption(CommandLine cmd, PrintStream err) {
		for (Option deprecatedOption : getDeprecatedOptions()) {
			if (cmd.hasOption(deprecatedOption)) {
				err.println("Deprecated option " + deprecatedOption.getOpt() + " was ignored");		
			}
		}
	}

	/**
	 * Primary web server configuration commands.
	 */
	List<Option> getConfigureWebServerPrimaryOptions() {
		// The list is immutable and holds only the six command options, not modifiers such as port
		// or host.
		return List.of(configureWebServer, resetWebServer, addAddress, editAddress, removeAddress, updateSslCert);
	}

	private Options getOptions() {
		var options = new Options();
		// Every declared field whose type is exactly Option is added, the deprecated ones
		// included. The static String FUNCTION_NAMES fails the type check and is skipped.
		for (Field f : getClass().getDeclaredFields()) {
			if (f.getType() == Option.class) {
				f.setAccessible(true);
				try {
					// Any reflective failure becomes an Error. A broken field then stops the
					// program rather than silently leaving an option out of parsing and help.
					options.addOption((Option) f.get(this));
				} catch (Throwable t) {throw new Error(t);}
			}
		}
		return options;
	}

	/**
	 * Must match the six fields described as Deprecated. A deprecated field left out here would
	 * still be parsed but no longer reported.
	 */
	private List<Option> getDeprecatedOptions(){
		return List.of(dbUpgrade,
				lowPower,
				powerOffUnassigned,
				enableWebInterface,
				disableRecorderAdmin,
				enableNativeMp4Mode);
	}
}
