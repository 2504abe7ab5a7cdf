/*
 * Reads version and build-time metadata once, during class initialisation, from two properties
 * resources beside this class, and exposes it through static getters. The version resource
 * supplies the main version string, the two RTA check versions and a commit and version pair for
 * each VmexComponent. The build-time resource supplies the build and software-assurance
 * timestamps. A missing resource falls back to "unknown", system properties,
 * ComponentVersionInfo.UNKNOWN or the current time marked as fake. RTA version strings pass
 * through validateVersionNumber, which normalises them or replaces them with "invalid_ver".
 */
package com.albenex.pss.manager;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.version.ComponentVersionInfo;
import com.albenex.pss.manager.version.VmexComponent;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * <p>
 * Contains information about the product version.
 * </p>
 */
public class Version {

	/**
	 * Must stay above the static blocks: static fields initialise in textual order, and
	 * validateVersionNumber logs through LOG while those blocks run.
	 */
	private static final Log LOG = Log.makeLog();

	// Matches a regex version x.y.z where xyz are dot-separated integers
	public static final Pattern VERSION_REGEX = Pattern.compile("(\\d+(\\.\\d+)*)");

	public static final Date PSS_BIRTH_DATE;
	private static final int PSS_BIRTH_YEAR = 2007;
	private static final int THIS_YEAR;

	private static final String PROPPREFIX = "pss.version.";

	static {
		Calendar cal = GregorianCalendar.getInstance();
		THIS_YEAR = cal.get(Calendar.YEAR);
		// Setting only year, month and day keeps the time-of-day fields from getInstance(), so the
		// birth date carries the load-time clock time in the default zone.
		cal.set(PSS_BIRTH_YEAR, Calendar.FEBRUARY, 1);
		PSS_BIRTH_DATE = cal.getTime();
	}

	private static Date BUILD_DATE;
	private static Date SOFTWARE_ASSURANCE_EFFECTIVE_BUILD_DATE;
	private static boolean FAKE_BUILD_DATE;
	private static String VERSION;
	private static String MINIMUM_SUPPORTED_DC_VERSION_FOR_RTA;
	private static String VIDEO_MANAGER_VERSION_FOR_RTA_CHECKS;

	private static final EnumMap<VmexComponent, ComponentVersionInfo> COMPONENT_VERSIONS = new EnumMap<>(VmexComponent.class);

	static {
		// For this class this yields /com/albenex/pss/manager/version.properties; the next line
		// swaps the file name to build-time.properties in the same folder.
		String versionResource = '/' + Version.class.getName().replace('.', '/').toLowerCase(Locale.ROOT) + ".properties";
		String buildTimeResource = versionResource.replaceAll("version\\.properties", "build-time.properties");
		Properties props = loadProps(versionResource);
		if(props == null) {
			VERSION = "unknown";
			// With no packaged properties, tests can inject versions; an unset property stays
			// null, because validateVersionNumber returns null unchanged.
			VIDEO_MANAGER_VERSION_FOR_RTA_CHECKS = validateVersionNumber(System.getProperty("test.video.manager.version"), "test.video.manager.version");
			MINIMUM_SUPPORTED_DC_VERSION_FOR_RTA = validateVersionNumber(System.getProperty("test.rta.min.supported.dc.version"), "test.rta.min.supported.dc.version");
			Arrays.stream(VmexComponent.values()).forEach(component -> COMPONENT_VERSIONS.put(component, ComponentVersionInfo.UNKNOWN));
		} else {
			VERSION = props.getProperty(PROPPREFIX + "git", "unknown");
			// A value starting with "${" is an unexpanded build placeholder, so the system
			// property is used in its place.
			VIDEO_MANAGER_VERSION_FOR_RTA_CHECKS = validateVersionNumber((VERSION != null && VERSION.startsWith("${")) // unexpanded build placeholder
					? System.getProperty("test.video.manager.version") : VERSION, "version");
			// The packaged property wins; the system property is only the default.
			MINIMUM_SUPPORTED_DC_VERSION_FOR_RTA = validateVersionNumber(props.getProperty("rta.min.supported.dc.version",
					System.getProperty("test.rta.min.supported.dc.version")), "rta.min.supported.dc.version");
			for (VmexComponent component : VmexComponent.values()) {
				String identifier = component.getVersionPropertiesIdentifier();
				// Keys take the form pss.<identifier>.commit and pss.<identifier>.version; a
				// missing key leaves that field null.
				String commit = props.getProperty(String.format("pss.%s.commit", identifier));
				String version = props.getProperty(String.format("pss.%s.version", identifier));
				COMPONENT_VERSIONS.put(component, new ComponentVersionInfo(commit, version));
			}
		}
		props = loadProps(buildTimeResource);
		if(props == null) {
			// With no build-time resource, the load time stands in for both dates, and
			// hasFakeBuildDate reports true.
			BUILD_DATE = new Date();
			SOFTWARE_ASSURANCE_EFFECTIVE_BUILD_DATE = BUILD_DATE;
			FAKE_BUILD_DATE = true;
		} else {
			// A missing or non-numeric value makes Long.valueOf throw, which fails class
			// initialisation.
			BUILD_DATE = new Date(Long.valueOf(props.getProperty(PROPPREFIX + "buildTimeMillis")).longValue());
			SOFTWARE_ASSURANCE_EFFECTIVE_BUILD_DATE = new Date(Long.valueOf(props.getProperty(PROPPREFIX + "swaeBuildTimeMillis")).longValue());
			FAKE_BUILD_DATE = false;
		}

	}

	private static Properties loadProps(String resource) {
		InputStream is = Version.class.getResourceAsStream(resource);
		if(is == null) {
			return null;
		}
		Properties props = new Properties();
		try {
			props.load(is);
		} catch(IOException e) {
			// A read failure is fatal to class initialisation rather than leaving partial
			// properties.
			throw new Error(e);
		}
		IoUtil.close(is);
		return props;
	}

	/**
	 * @param dateLocale
	 *            locale to use to display the version date, or null to not show
	 *            date
	 * @return a front end display version description (not for scripts to read,
	 *         please use {@link #getVdsReportedVersion()}).
	 */
	public static String desc(Locale dateLocale) {
		// For example, "unknown" alone, or "unknown - " followed by a medium date and short time
		// formatted in dateLocale.
		StringBuffer desc = new StringBuffer(VERSION);
		if (dateLocale != null) {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, dateLocale);
			desc.append(" - ").append(df.format(BUILD_DATE));
		}
		return desc.toString();
	}

	/**
	 * @param uiBundle
	 *            the ui resources to use for wordings, or null to use static
	 *            english messages.
	 * @return the copyright notice.
	 */
	public static String getCopyrightNotice(UiBundle.Accessor uiBundle) {
		if (uiBundle == null) {
			// Without a bundle, the end year is THIS_YEAR in fixed English text.
			return "Copyright \u00A9 2007-" + THIS_YEAR + " Example Systems Corp";
		}
		return uiBundle.formatString(UiBundle.Key.CopyrightNotice, "2007", "" + THIS_YEAR);
	}

	/**
	 * @return the version description without the build date
	 */
	public static String getVdsReportedVersion() {
		return desc(null);
	}

	public static String getApplicationVersionLabel() {
		return Brand.getProductName() + " - " + getVdsReportedVersion();
	}

	public static Date getSoftwareAssuranceEffectiveBuildDate() {
		return SOFTWARE_ASSURANCE_EFFECTIVE_BUILD_DATE;
	}

	public static boolean hasFakeBuildDate() {
		return Version.FAKE_BUILD_DATE ;
	}

	public static String getMinimumSupportedDcVersionForRta() {
		return Version.MINIMUM_SUPPORTED_DC_VERSION_FOR_RTA;
	}

	public static String getVideoManagerVersionForRtaChecks() {
		return Version.VIDEO_MANAGER_VERSION_FOR_RTA_CHECKS;
	}

	/**
	 * Displays versions information.
	 * 
	 * @param args
	 *            ignored
	 */
	public static void main(String[] args) {
		LOG.info(Brand.getProductName() + " - " + desc(Locale.getDefault()));
	}

	/**
	 * Conditionally validate the given version string.
	 * Null or empty is considered valid.
	 *
	 * @param version
	 *                Version string.
	 * @param type
	 *                name of the property being validated
	 */
	static String validateVersionNumber(String version, String type) {
		// Null and empty inputs are returned as they are, so callers may get null back.
		if (StringUtil.isEmpty(version)) {
			return version;
		}
		// strip off a leading 'V' and anything beyond a hyphen...
		String versionNumber = version.replaceFirst("^V", "")
				.replaceFirst("-.*", "");
		
		// matches() needs the whole string to be dotted integers, so "1.2a" fails and yields
		// "invalid_ver".
		if (VERSION_REGEX.matcher(versionNumber).matches()) {
			return versionNumber;
		}
		
		LOG.warn("Unrecognized %s version number : %s", type, version);
		return "invalid_ver";
	}

	public static String getComponentVersionDescription(VmexComponent component) {
		// The static block puts an entry for every VmexComponent, so the lookup finds one for any
		// component value.
		ComponentVersionInfo version = COMPONENT_VERSIONS.get(component);
		// The version is preferred; the commit is used only when the version is empty or null.
		if (StringUtil.isNotEmpty(version.version()))
			return version.version();
		if (StringUtil.isNotEmpty(version.commit()))
			return version.commit();

		return "Unknown";
	}

	public static String getComponentDetailedVersion(VmexComponent component) {
		String version = getComponentVersion(component);
		String commit = getComponentCommit(component);
		// For example, with a version but no commit this gives "1.4 (Unknown)".
		return String.format("%s (%s)", version, commit);
	}

	public static String getComponentVersion(VmexComponent component) {
		ComponentVersionInfo version = COMPONENT_VERSIONS.get(component);
		if (StringUtil.isNotEmpty(version.version()))
			return version.version();
		return "Unknown";
	}

	public static String getComponentCommit(VmexComponent component) {
		ComponentVersionInfo version = COMPONENT_VERSIONS.get(component);
		if (StringUtil.isNotEmpty(version.commit()))
			return version.commit();
		return "Unknown";
	}
}
