package com.albenex.pss.user.importer.tool.svninfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Version {

	/**
	 * Used to report the app version in the start up log message
	 */
	private final static Logger LOG = LogManager.getLogger(Version.class);

	private static final String PRODUCT_NAME = "User Import Tool";

	/**
	 * Birth date of the PSS, set to 1/2/2007.
	 */
	public static final java.util.Date PSS_BIRTH_DATE;

	private static final int PSS_BIRTH_YEAR = 2007;

	static {
		java.util.Calendar calendar = Calendar.getInstance();

		// Current year, used as end year of copyright.
		int currentYear = calendar.get(Calendar.YEAR);

		// Set to February
		calendar.set(PSS_BIRTH_YEAR, Calendar.FEBRUARY, 1);

		// Only year, month and day were set, so the time of day stays that of class loading.
		PSS_BIRTH_DATE = calendar.getTime();

		// Assigning before the declaration below is legal because it is a simple-name assignment
		// inside a static initializer.
		COPYRIGHT_NOTICE = "Copyright &#169; " + PSS_BIRTH_YEAR + "-" + currentYear + " Example Systems Ltd";
	}

	public static final String COPYRIGHT_NOTICE;

	private static final String PROPPREFIX = "user-import-tool.version.";

	private static String version;

	static {

		String cwd = System.getProperty("user.dir");
		String filePath = cwd + "/dist/version.properties";
		Properties p = loadProps(filePath);

		if (p == null) {
			version = "unknown";
		}
		else {
			version = p.getProperty(PROPPREFIX + "git");
		}
	}

	private static Properties loadProps(String path) {

		Properties p = null;

		try (InputStream is = new FileInputStream(path)) {
			p = new Properties();
			// p is created before loading, so a read error part way returns a non-null, possibly
			// partial set rather than leading to unknown.
			p.load(is);
		}
		catch (FileNotFoundException ex) {
			LOG.error("File '" + path + "' not found");
		}
		catch (IOException ex) {
			LOG.error("An error has occurred while reading the file: " + ex.getMessage());
		}

		return p;
	}

	/**
	 * This gets the application version label, i.e. the product name followed by the version.
	 */
	public static String getApplicationVersionLabel() {
		return PRODUCT_NAME + " - " + version;
	}

	private static void writeAsProperties(PrintStream out, String propPrefix) {
		final String pre = propPrefix;
		out.printf("%sapplicationVersionLabel %s%n", pre, getApplicationVersionLabel());
		out.printf("%scopyright %s%n", pre, COPYRIGHT_NOTICE);

	}

	public static void main(String[] args) {
		LOG.info(PRODUCT_NAME + " - " + version);
		writeAsProperties(System.out, PROPPREFIX);
	}
}
