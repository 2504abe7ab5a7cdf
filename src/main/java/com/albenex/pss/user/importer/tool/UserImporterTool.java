/*
 * Runs the user import tool from the command line. It parses options and loads the XML settings,
 * then either exports users and groups from the server or imports them. An import gathers records
 * from the advanced database mapping, an SQL source and listed CSV or spreadsheet files into one
 * ordered map. It then validates them, optionally flattens groups into users, and hands the valid
 * and invalid maps to ProcessImportData. Authentication is set up on one shared WebApiClient
 * before any server call and again after reading; every failure path shown logs and calls
 * logCodeAndExit with code 2, and success ends with code 0.
 */
package com.albenex.pss.user.importer.tool;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.db.DatabaseManager;
import com.albenex.pss.user.importer.tool.export.Exporter;
import com.albenex.pss.user.importer.tool.model.FileData;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.readers.CSVReader;
import com.albenex.pss.user.importer.tool.readers.SpreadsheetReader;
import com.albenex.pss.user.importer.tool.readers.SqlDatasourceReader;
import com.albenex.pss.user.importer.tool.readers.ad.AuthenticationProvider;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.FlatHandler;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.util.sql.ConnectionManager;
import com.albenex.pss.user.importer.tool.web.client.WebApiClient;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.security.auth.login.Configuration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;

public class UserImporterTool
{
	/**
	 * Runs once when the class loads, before main, so every later JAAS login in this process looks
	 * up its entries in this configuration rather than the platform default.
	 */
	static
	{
		// Set to UIT instead of default VideoManager config.
		Configuration.setConfiguration(
			new AuthenticationProvider.UitLoginConfiguration());
	}

	private static final Log LOG = Log.makeLog();

	public static void main(String[] args)
	{
		try
		{
			Options options = initialiseCommandLineOptions();
			CommandLineParser parser = new DefaultParser();
			HelpFormatter formatter = new HelpFormatter();
			CommandLine cmd;

			try
			{
				// Unknown options or a missing value for --export raise ParseException; anything
				// that matches no option stays in cmd.getArgList().
				cmd = parser.parse(options, args);
			}
			catch(ParseException e)
			{
				LOG.error(e.getMessage());
				formatter.printHelp("UserImportTool", options);

				InternalConfiguration.logCodeAndExit(LOG, 2);
				return;
			}

			String[] exportOptions = null;
			boolean exportMode = cmd.hasOption("export");
			if(exportMode)
			{
				// The value must split into exactly two comma-separated parts. "single,test.csv"
				// gives ["single","test.csv"] and passes, while "single" or "single," gives one
				// part, because split drops trailing empty strings, and is rejected.
				exportOptions = cmd.getOptionValue("export").split(",");
				if(exportOptions.length != 2)
				{
					LOG.error("Invalid value for option 'export': "
						+ cmd.getOptionValue("export"));
					formatter.printHelp("UserImportTool", options);

					InternalConfiguration.logCodeAndExit(LOG, 2);
				}
			}

			// The first positional argument is taken as the config path; an empty string makes
			// loadConfiguration fall back to the user copy or the bundled default.
			String configPathString = "";
			if(!cmd.getArgList().isEmpty())
			{
				configPathString = cmd.getArgList().get(0);
			}

			com.albenex.pss.user.importer.tool.config.Configuration configuration =
				new com.albenex.pss.user.importer.tool.config.Configuration()
					.loadConfiguration(configPathString);
			if(configuration == null)
			{
				LOG.error(
					"An error has occurred while loading the configuration file.");
				InternalConfiguration.logCodeAndExit(LOG, 2);
				return;
			}

			// Update log configuration.  This only happens if a log path is specified in the config.
			if(!StringsUtil.isNullOrEmpty(configuration.getLogPath()))
			{
				updateLogConfiguration(configuration.getLogPath());
			}

			// Export mode skips this check because it reads users and groups from the server, not
			// from import sources.
			if(!exportMode && !isValidConfig(configuration))
			{
				LOG.error("No import data configuration was found");
				LOG.error(
					"User Import Tool cannot continue, please make sure "
						+ "you add the files and try again");
				InternalConfiguration.logCodeAndExit(LOG, 2);
				return;
			}

			// Password authentication is therefore accepted only when disableAuditLogging is true;
			// with digest auth either setting passes.
			if(!configuration.isDigestAuthEnabled()
				&& !configuration.isDisableAuditLogging())
			{
				// VM only allows for Audit Logging when using the api key.
				LOG.error(
					"Cannot currently use Audit Logging when authorising with a password, "
						+ "VideoManager cannot do this.  "
						+ "Please amend your config and try again.");
				InternalConfiguration.logCodeAndExit(LOG, 2);
				return;
			}

			LOG.info("User Import Tool has started. Version "
				+ displayVersion());
			LOG.info("Connecting to API...");

			WebApiClient webApiClient = new WebApiClient(
				configuration.getApiUrl(),
				configuration.getTimeoutSecs(), configuration.getLimit(),
				configuration.isAnonEnabled());

			// Shared by every reader, the exporter and the importer below; it holds the
			// configuration and the import report that read errors are added to.
			State userImportState = new State(configuration);

			// This is initialised straight away but is only used later when importing.
			ProcessImportData processImportData =
				new ProcessImportData(webApiClient, userImportState);

			// Create a default client and check the auth.
			authenticate(configuration, webApiClient);

			// Sent only after authenticate has initialised the client's credentials.
			if(!configuration.isDisableAuditLogging())
			{
				webApiClient.sendAuditEntryWithMessage(
					"User Import Tool has started. Version "
						+ displayVersion());
			}

			if(exportMode)
			{
				Exporter exporter = new Exporter(webApiClient,
					userImportState);
				exporter.processUsersOrGroupsToExport(exportOptions);
			}
			else
			{
				// LinkedHashMap keeps first-insertion order. Sources are merged with putAll in the
				// order advanced mapping, then SQL, then files, so on a duplicate key the later
				// source's value wins but the key keeps its first position.
				Map<String, UserOrGroupData> allUserOrGroupMapData =
					new LinkedHashMap<>();
				// Starts empty here and is handed to both the validator and the import step.
				Map<String, UserOrGroupData> allUserOrGroupMapInvalidData =
					new LinkedHashMap<>();

				// Call methods for getting import data from the configured sources.
				if(configuration.isAdvancedMappingMode())
				{
					readDataFromAdvancedMapping(userImportState,
						allUserOrGroupMapData);
				}

				if(configuration.getSqlConnection() != null)
				{
					readDataFromSqlDatasource(userImportState,
						allUserOrGroupMapData);
				}

				if(configuration.getFilesData() != null
					&& !configuration.getFilesData().isEmpty())
				{
					readDataFromFiles(userImportState,
						allUserOrGroupMapData);
				}

				// Authenticate again after reading the data.
				authenticate(configuration, webApiClient);

				// The returned map replaces the merged one, so flattening and the import see only
				// the entries getValidData kept.
				allUserOrGroupMapData = DataValidator.getValidData(
					allUserOrGroupMapData,
					allUserOrGroupMapInvalidData);

				if(configuration.isFlattenGroups())
				{
					LOG.info("Flattening groups into users.");
					FlatHandler.flatGroupToUser(allUserOrGroupMapData);
				}

				// Begins the import process by applying the groups and users to the VM system.
				processImportData.processUsersOrGroupsToImport(
					allUserOrGroupMapData,
					allUserOrGroupMapInvalidData, cmd.hasOption("stats"));
			}

			InternalConfiguration.logCodeAndExit(LOG, 0);
		}
		catch(Throwable e)
		{
			// Catches Throwable, so errors as well as exceptions end with code 2; a null message
			// is printed as "null", and LOG.trace receives the throwable itself.
			LOG.error("An error has occurred: " + e.getMessage()
				+ ". Please, see the logs for more information");
			LOG.trace(e, e.getMessage());
			InternalConfiguration.logCodeAndExit(LOG, 2);
		}
	}

	/**
	 * Chooses the scheme from digestAuthEnabled: API key and secret when true, username and
	 * password otherwise. main calls it before the first server request and again after the import
	 * sources have been read.
	 */
	private static void authenticate(
		com.albenex.pss.user.importer.tool.config.Configuration configuration,
		WebApiClient webApiClient)
		throws Throwable
	{
		if(configuration.isDigestAuthEnabled())
		{
			webApiClient.initialiseApiKeyAuth(configuration.getApiKey(),
				configuration.getApiSecret(), false, true);
		}
		else
		{
			webApiClient.initialisePasswordAuth(configuration.getUsername(),
				configuration.getPassword());
		}
	}

	/**
	 * Dispatches one file to a reader by its extension, compared in lower case, so "Users.CSV"
	 * goes to the CSV reader and "data.XLSX" to the spreadsheet reader.
	 */
	private static void selectReadMethodFromFileExtension(FileData fileData,
		State userImportState, CSVReader csvReader,
		SpreadsheetReader spreadsheetReader)
	{
		switch(FilenameUtils.getExtension(fileData.getPath()).toLowerCase())
		{
			case "csv":
				csvReader.readFile(fileData);
				break;
			case "xls":
			case "xlsx":
				spreadsheetReader.readFile(fileData);
				break;
			// Any other extension, including none (getExtension returns ""), logs an error and
			// adds a report entry quoting the extension in its original case; the file is skipped
			// and the run continues.
			default:
				LOG.error("File extension unsupported");
				userImportState.getUserImportReport()
					.getUserImportError()
					.addError("The extension '"
						+ FilenameUtils.getExtension(fileData.getPath())
						+ "' is not supported by the User Import Tool. "
						+ "Omitting file from the import", false);
		}
	}

	/**
	 * Opens the connection through ConnectionManager from the configuration, reads the data and
	 * merges the reader's map into the shared one.
	 */
	private static void readDataFromSqlDatasource(State userImportState,
		Map<String, UserOrGroupData> allUserOrGroupMapData)
	{
		SqlDatasourceReader sqlDatasourceReader =
			new SqlDatasourceReader(userImportState);
		sqlDatasourceReader.initialiseConnectionFromConfiguration(
			ConnectionManager.getConnection(userImportState.getConfiguration()));
		sqlDatasourceReader.connectAndReadData();
		allUserOrGroupMapData
			.putAll(sqlDatasourceReader.getUserOrGroupsMap());
	}

	/**
	 * One CSV reader and one spreadsheet reader serve every listed file. Their maps are merged
	 * only after the loop, CSV first, so on a duplicate key the spreadsheet entry wins.
	 */
	private static void readDataFromFiles(State userImportState,
		Map<String, UserOrGroupData> allUserOrGroupMapData)
	{
		CSVReader csvReader = new CSVReader(userImportState);
		SpreadsheetReader spreadsheetReader =
			new SpreadsheetReader(userImportState);

		userImportState.getConfiguration().getFilesData()
			.forEach(fd ->
			{
				// Entries with a null or blank path are skipped with no log line or report entry.
				if(!StringsUtil.isNullOrWhiteSpace(fd.getPath()))
				{
					LOG.info("Processing file: " + fd.getPath());
					// Default values are mapped onto the file entry before its reader runs.
					fd.mapDefaultValues();

					selectReadMethodFromFileExtension(fd, userImportState,
						csvReader, spreadsheetReader);
				}
			});

		allUserOrGroupMapData.putAll(csvReader.getUserOrGroupsMap());
		allUserOrGroupMapData
			.putAll(spreadsheetReader.getUserOrGroupsMap());
	}

	private static void readDataFromAdvancedMapping(State userImportState,
		Map<String, UserOrGroupData> allUserOrGroupMapData)
	{
		// Creates the database, optionally runs the interactive shell, then reads the mapped data.
		DatabaseManager databaseManager =
			new DatabaseManager(userImportState);
		databaseManager.createDatabase();

		// getDatabaseMapping() must be non-null whenever advancedMappingMode is true, since it is
		// dereferenced here.
		if(userImportState.getConfiguration().getDatabaseMapping()
			.getInteractiveMode())
		{
			databaseManager.runInteractiveShell();
		}

		databaseManager.processInputTableData();
		allUserOrGroupMapData
			.putAll(databaseManager.getUserOrGroupsMap());
		databaseManager.closeConnection();
	}

	/**
	 * Returns the Specification-Version attribute from the manifest found through this class's
	 * loader; the result is null if that manifest lacks the attribute.
	 */
	private static String displayVersion()
	{
		try
		{
			// Any failure here, such as the loader not being a URLClassLoader or findResource
			// returning null when no manifest exists, drops to the catch below.
			URLClassLoader urlClassLoader =
				(URLClassLoader)UserImporterTool.class.getClassLoader();
			URL url = urlClassLoader
				.findResource("META-INF/MANIFEST.MF");
			try(InputStream manifestStream = url.openStream())
			{
				Manifest manifest = new Manifest(manifestStream);
				Attributes mainAttributes = manifest.getMainAttributes();
				return mainAttributes
					.getValue(Attributes.Name.SPECIFICATION_VERSION);
			}
		}
		catch(Exception e)
		{
			// Get the version if there was an issue loading the manifest file
			Package uitPackage = UserImporterTool.class.getPackage();
			// Falls back to the package's specification version, or "DEVELOPMENT" when that is
			// null.
			return uitPackage.getSpecificationVersion() == null
				? "DEVELOPMENT"
				: uitPackage.getSpecificationVersion();

		}
	}

	/**
	 * Re-initialises logging with logDir set to the configured path. It runs only when the config
	 * gives a log path, so messages logged before that use the default settings.
	 */
	private static void updateLogConfiguration(String logPath)
	{
		Log.LoggingSetting loggingSetting = new Log.LoggingSetting();
		loggingSetting.logDir = new File(logPath);

		Log.initialiseLogging(loggingSetting);
	}

	/**
	 * Defines two optional switches: --export takes one value, while --stats takes none and is
	 * passed to the import step as a boolean.
	 */
	private static Options initialiseCommandLineOptions()
	{
		Options options = new Options();

		Option export = new Option("export", "export", true,
			"Retrieves all users and groups (including their roles "
				+ "and relationships) from VideoManager and export them into CSV file(s). "
				+ "e.g. --export single,test.csv");
		export.setRequired(false);
		options.addOption(export);

		Option stats = new Option("stats", "stats", false,
			"Sends stats for the number of users added, updated"
				+ " and deleted");
		stats.setRequired(false);
		options.addOption(stats);

		return options;
	}

	/**
	 * True when at least one import source is configured: a non-empty files list, an
	 * azureActiveDirectory element, an SQL connection or a database mapping. An empty files list
	 * alone fails the check.
	 */
	private static boolean isValidConfig(
		com.albenex.pss.user.importer.tool.config.Configuration configuration)
	{
		return ((configuration.getFilesData() != null
			&& !configuration.getFilesData().isEmpty())
			|| configuration.getAzureActiveDirectory() != null
			|| configuration.getSqlConnection() != null
			|| configuration.getDatabaseMapping() != null);
	}
}
