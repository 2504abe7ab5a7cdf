/*
 * Holds the tool's settings, bound by JAXB from an XML document whose root is appsettings.
 * loadConfiguration picks a source, parses it with DTDs and external entities off, and returns a
 * new instance built from it rather than filling the one it is called on. With no path argument it
 * reads ./UserImportData/config/config.xml, or the bundled config.xml from the classpath when that
 * file is missing. On that first run it creates the user file, copies the default into it and
 * calls logCodeAndExit with code 0. Any read or parse error is logged and yields null.
 */
package com.albenex.pss.user.importer.tool.config;

import com.albenex.pss.user.importer.tool.model.FileData;
import com.albenex.pss.user.importer.tool.model.SqlConnection;
import com.albenex.pss.user.importer.tool.model.ad.LocalActiveDirectory;
import com.albenex.pss.user.importer.tool.model.azure.AzureActiveDirectory;
import com.albenex.pss.user.importer.tool.model.db.DatabaseMapping;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * FIELD access makes JAXB bind the private fields directly, so the getters and setters play no
 * part in parsing. Missing elements leave booleans false, ints 0 and object fields, including
 * limit, null.
 */
@XmlRootElement(name = "appsettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class Configuration
{
	private static final Log LOG = Log.makeLog();

	private static final String APPLICATION_CONFIGURATION = "config.xml";
	private static final String APPLICATION_DIRECTORY =
		"./UserImportData/config/";

	/**
	 * Relative path, resolved against the process working directory.
	 */
	private static final File userConfigFile =
		new File(APPLICATION_DIRECTORY + APPLICATION_CONFIGURATION);

	@XmlElement
	private String apiUrl;

	@XmlElement
	private boolean digestAuthEnabled;

	@XmlElement
	private String apiKey;

	@XmlElement
	private String apiSecret;

	@XmlElement
	private String username;

	@XmlElement
	private String password;

	@XmlElement
	private boolean disableAuditLogging;

	@XmlElement
	private boolean anonEnabled;

	@XmlElement
	private int maxErrorsAllowed;

	@XmlElement
	private int timeoutSecs;

	@XmlElement
	private Integer limit;

	@XmlElement
	private String handleMissingData;

	@XmlElement
	private String excludeData;

	@XmlElement
	private boolean flattenGroups;

	@XmlElement
	private boolean dryRunMode;

	@XmlElement
	private boolean advancedMappingMode;

	@XmlElement
	private DatabaseMapping databaseMapping;

	@XmlElement
	private AzureActiveDirectory azureActiveDirectory;

	@XmlElement
	private LocalActiveDirectory localActiveDirectory;

	@XmlElement
	private SqlConnection sqlConnection;

	/**
	 * Read from a files wrapper element holding one file element per entry; callers test this list
	 * for both null and empty.
	 */
	@XmlElementWrapper(name = "files")
	@XmlElement(name = "file")
	private List<FileData> files;

	@XmlElement
	private String logPath;

	@XmlElement
	private boolean noDryRunApplyPrompt;

	/**
	 * Returns the unmarshalled object, so callers must use the return value; null means the error
	 * has already been logged.
	 */
	public Configuration loadConfiguration(String argConfigFile)
	{
		// The stream is chosen before the user file may be created below. In the reverse order
		// this would open the new empty file instead of the bundled default.
		try(InputStream inputStream = selectConfigurationFile(argConfigFile))
		{
			// Only a run without a path argument can create and fill the user copy; an explicit
			// path never touches it.
			if(StringsUtil.isNullOrWhiteSpace(argConfigFile)
				&& isNewUserConfigurationFileCreated())
			{
				copyConfigurationFile();
			}

			JAXBContext jaxbContext =
				JAXBContext.newInstance(Configuration.class);

			// Parse without DTDs or external entities.
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(
				XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader xmlStreamReader =
				xmlInputFactory.createXMLStreamReader(inputStream);

			return (Configuration)jaxbContext.createUnmarshaller()
				.unmarshal(xmlStreamReader);
		}
		catch(FileNotFoundException e)
		{
			// This catch must precede IOException, its superclass; the message names config.xml
			// when no path was given.
			LOG.error("Configuration file '"
				+ (StringsUtil.isNullOrWhiteSpace(argConfigFile)
					? APPLICATION_CONFIGURATION : argConfigFile)
				+ "' not found");
		}
		catch(IOException e)
		{
			LOG.error(
				"An error has occurred while reading the configuration file: "
					+ e.getMessage());
		}
		catch(JAXBException | XMLStreamException e)
		{
			LOG.error("Cannot parse the configuration file: "
				+ e.getMessage());
		}

		return null;
	}

	private InputStream selectConfigurationFile(String argConfigFile)
		throws IOException
	{
		// A null, empty or whitespace-only argument counts as absent.
		if(!StringsUtil.isNullOrWhiteSpace(argConfigFile))
		{
			return new FileInputStream(argConfigFile);
		}

		// A directory at the user-file path counts as no file, so the bundled default is used.
		return userConfigurationFileExistsAndNotDirectory()
			? new FileInputStream(userConfigFile)
			: getDefaultConfigurationFile();
	}

	/**
	 * Returns true only when this call made the file, creating a missing parent directory first.
	 * An existing file, or a directory at that path, gives false.
	 */
	private boolean isNewUserConfigurationFileCreated()
		throws IOException
	{
		if(!userConfigurationFileExistsAndNotDirectory())
		{
			File parentDirectory = userConfigFile.getParentFile();
			if(!parentDirectory.exists())
			{
				parentDirectory.mkdirs();
			}

			return userConfigFile.createNewFile();
		}

		return false;
	}

	private boolean userConfigurationFileExistsAndNotDirectory()
	{
		return userConfigFile.exists() && !userConfigFile.isDirectory();
	}

	/**
	 * Copies the bundled default into the user file in 1024-byte chunks until read returns -1. It
	 * then logs the file's absolute path and calls logCodeAndExit with code 0 so the user can edit
	 * the file.
	 */
	private void copyConfigurationFile()
		throws IOException
	{
		try(InputStream inputStream = getDefaultConfigurationFile();
			OutputStream outputStream =
				new FileOutputStream(userConfigFile))
		{
			byte[] buffer = new byte[1024];
			int length;

			while((length = inputStream.read(buffer)) > 0)
			{
				outputStream.write(buffer, 0, length);
			}

			LOG.info(
				"Default configuration file detected. A custom configuration file was created");
			LOG.info("Path: " + userConfigFile.getAbsolutePath());
			LOG.info(
				"Please, edit the configuration file to start using the User Import Tool.");

			InternalConfiguration.logCodeAndExit(LOG, 0);
		}
	}

	/**
	 * Looks up config.xml at the classpath root; each call opens a fresh stream, so the copy and
	 * the parse read separately.
	 */
	private InputStream getDefaultConfigurationFile()
	{
		return getClass().getClassLoader()
			.getResourceAsStream(APPLICATION_CONFIGURATION);
	}

	public String getApiUrl()
	{
		return apiUrl;
	}

	public void setApiUrl(String apiUrl)
	{
		this.apiUrl = apiUrl;
	}

	public boolean isDigestAuthEnabled()
	{
		return digestAuthEnabled;
	}

	public void setDigestAuthEnabled(boolean digestAuthEnabled)
	{
		this.digestAuthEnabled = digestAuthEnabled;
	}

	public String getApiKey()
	{
		return apiKey;
	}

	public void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
	}

	public String getApiSecret()
	{
		return apiSecret;
	}

	public void setApiSecret(String apiSecret)
	{
		this.apiSecret = apiSecret;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isDisableAuditLogging()
	{
		return disableAuditLogging;
	}

	public void setDisableAuditLogging(boolean disableAuditLogging)
	{
		this.disableAuditLogging = disableAuditLogging;
	}

	public boolean isAnonEnabled()
	{
		return anonEnabled;
	}

	public void setAnonEnabled(boolean anonEnabled)
	{
		this.anonEnabled = anonEnabled;
	}

	public int getMaxErrorsAllowed()
	{
		return maxErrorsAllowed;
	}

	public void setMaxErrorsAllowed(int maxErrorsAllowed)
	{
		this.maxErrorsAllowed = maxErrorsAllowed;
	}

	public Integer getLimit()
	{
		return limit;
	}

	public int getTimeoutSecs()
	{
		return timeoutSecs;
	}

	public String getHandleMissingData()
	{
		return handleMissingData;
	}

	public String getExcludeData()
	{
		return excludeData;
	}

	public void setExcludeData(String excludeData)
	{
		this.excludeData = excludeData;
	}

	public boolean isFlattenGroups()
	{
		return flattenGroups;
	}

	public void setFlattenGroups(boolean flattenGroups)
	{
		this.flattenGroups = flattenGroups;
	}

	public boolean isDryRunMode()
	{
		return dryRunMode;
	}

	public void setDryRunMode(boolean dryRunMode)
	{
		this.dryRunMode = dryRunMode;
	}

	public boolean isAdvancedMappingMode()
	{
		return advancedMappingMode;
	}

	public DatabaseMapping getDatabaseMapping()
	{
		return databaseMapping;
	}

	public AzureActiveDirectory getAzureActiveDirectory()
	{
		return azureActiveDirectory;
	}

	public LocalActiveDirectory getLocalActiveDirectory()
	{
		return localActiveDirectory;
	}

	public SqlConnection getSqlConnection()
	{
		return sqlConnection;
	}

	public List<FileData> getFilesData()
	{
		return files;
	}

	public String getLogPath()
	{
		return logPath;
	}

	public boolean isNoDryRunApplyPrompt()
	{
		return noDryRunApplyPrompt;
	}
}
