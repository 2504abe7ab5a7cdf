/*
 * Works out every platform-dependent choice the manager makes. A static initializer reads os.name,
 * detects a development checkout or a JUnit run, and fills a property table with tool, firmware,
 * key and script paths taken from the install layout. Almost every method then switches on the
 * private platform field, so one call yields a different path, command line or answer on Linux,
 * Windows or MacOS, and throws UnsupportedOperationException where a platform has no branch.
 * Config locations are built in layers: getAppDataDir chooses among branded data dirs,
 * getNonRedirectedAppConfigDir derives from it, and getAppConfigDir applies an optional redirect
 * and caches the result. Hook scripts, pg_dir_test permission checks, SQL Server control and
 * platform upgrade steps all run external commands through ProcessUtils.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.auth.Authorisation;
import com.albenex.pss.manager.auth.MacOSSystemAuthUtil;
import com.albenex.pss.manager.auth.WindowsSystemAuthUtil;
import com.albenex.pss.manager.db.PssDbInitException;
import com.albenex.pss.manager.db.PssPostgresDatabaseServer;
import com.albenex.pss.manager.logic.certificates.CoreKeyEncryptor;
import com.albenex.pss.manager.model.DirectoryPermissionException;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.webserver.api.dto.WifiConfigAdto;
import com.albenex.pss.service.PssServerRemote;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DeferredLog;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.LinuxUtil;
import com.albenex.pss.util.Principals;
import com.albenex.pss.util.RunEnvironment;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;
import com.albenex.pss.util.WindowsDriveMapper;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * OS and runtime specific values and utility functions for common behaviour across supported platforms.
 */
public class OsUtil {
	private static final DeferredLog LOG = DeferredLog.makeLog();
	/**
	 * Property keys for install roots, filled in the static initializer and read back through
	 * getProperty by the getters below.
	 */
	private static final String PROP_PG_SQL_INST = "pgSqlInst";
	/**
	 * Key for the executable directory (with trailing separator in the dev tree and on Linux and
	 * MacOS, empty on an installed Windows system), which getExternalAppPath prefixes to a process
	 * name.
	 */
	private static final String EXE_PATH_PREFIX = "appPath";
	private static final String PROP_BOUNDARY_INST = "boundaryInst";
	private static final String PROP_DOTNET_INST = "dotnetInst";
	public static final String PROP_WEB_SRC_FILE_ROOT = "web.srcFileRoot";
	/**
	 * Mutable test hook: when non-null, getFilesystemBytesPerCluster returns this value without
	 * querying the filesystem.
	 */
	public static Integer FORCED_CLUSTER_SIZE = null;
	public static final String endl = System.getProperty("line.separator");

	private enum Platform {
		Linux, Windows, MacOS
	}

	/**
	 * Where config files and hook scripts are looked for: CURRENT is the config folder, INSECURE
	 * the app data folder that older versions kept them in.
	 */
	public enum FileLocationVersion {
		CURRENT, INSECURE
	}

	/**
	 * Set once in the static initializer and never changed, so every branch that tests them is
	 * fixed for the life of the JVM.
	 */
	public static final boolean RUNNING_IN_DEV_TREE;
	public static final boolean RUNNING_IN_JUNIT;
	public static final boolean RUNNING_IN_DEBUGGER;
	public static final String APP_NAME;
	public static final String OS_NAME;
	public static final long MAXIMUM_MEMORY_MB;
	public static final boolean IS_ARCH_64;

	/**
	 * Assigned once in the static initializer from os.name. Every platform switch below relies on
	 * it being non-null.
	 */
	private static Platform platform;
	/**
	 * Built once during class initialisation and only read afterwards through getProperty.
	 */
	private static TypedProperties properties;
	/**
	 * Cache for getAppConfigDir. Null means "not yet resolved", and clearCachedAppConfigDir resets
	 * it so the redirect file is read again.
	 */
	private static File appConfigDir;

	static {
		final File cwd = new File(System.getProperty("user.dir"));
		// A development checkout is recognised only by a .project file in the working directory.
		// This flag then switches every path below to the build tree next to it.
		RUNNING_IN_DEV_TREE = new File(cwd, ".project").isFile();

		RUNNING_IN_JUNIT = RunEnvironment.RUNNING_IN_JUNIT;
		RUNNING_IN_DEBUGGER = RunEnvironment.RUNNING_IN_DEBUGGER;

		OS_NAME = System.getProperty("os.name");
		// Only "amd64" and "aarch64" count as 64-bit. Any other value, or a missing os.arch
		// property, is reported as 32-bit by makeOsInfo.
		IS_ARCH_64 = "amd64".equals(System.getProperty("os.arch"))
				|| "aarch64".equals(System.getProperty("os.arch"));
		// maxMemory is in bytes, so dividing by 1024*1024 gives whole megabytes. For example,
		// 536870912 bytes becomes 512.
		MAXIMUM_MEMORY_MB = Runtime.getRuntime().maxMemory() / (1024 * 1024);

		// Checked before toUpperCase below, which would otherwise fail on a null name. Throwing
		// here makes class initialisation fail, so no member of the class can be used.
		if (StringUtil.isEmpty(OS_NAME))
			throw new UnsupportedOperationException("os.name is not defined");

		// Locale.ROOT keeps the upper-casing independent of the default locale, so the prefix
		// tests below match on every system.
		final String upper = OS_NAME.toUpperCase(Locale.ROOT);
		// Only the prefix is compared. For example, "Windows 11" and "Windows Server 2019" both
		// map to Windows, and "Mac OS X" maps to MacOS.
		if (upper.startsWith("LINUX"))
			platform = Platform.Linux;
		else if (upper.startsWith("WINDOWS"))
			platform = Platform.Windows;
		else if (upper.startsWith("MAC OS") || upper.startsWith("DARWIN"))
			platform = Platform.MacOS;
		else
			throw new UnsupportedOperationException("unsupported os.name: " + OS_NAME);

		// JUnit runs read a separate system property, so tests can set their own application name
		// apart from a normal launch.
		String appName = RUNNING_IN_JUNIT ? System.getProperty(
				"unittest.pss.appname") : System.getProperty("pss.appname");
		// Without a property, JUnit gets "unittest" and Linux or MacOS get "pss_manager". On
		// Windows APP_NAME stays null.
		if (appName == null) {
			if (RUNNING_IN_JUNIT)
				appName = "unittest";
			else if (platform == Platform.Linux || platform == Platform.MacOS)
				appName = "pss_manager";
		}
		APP_NAME = appName;

		// In the dev tree the checkout root is the parent of the working directory, and native
		// build output is expected under its pss-basestation/build folder.
		final File devRoot = RUNNING_IN_DEV_TREE ? cwd.getParentFile() : null;
		final File devBuildDir = RUNNING_IN_DEV_TREE ? FileUtil.file(devRoot,
				"pss-basestation", "build") : null;
		final String dir;
		final String exeDir;
		final String sysExeDir;
		final String shareDir;
		final String pgsqlRoot;
		final String firmwareDir;
		final String dotnetRoot;
		final String boundaryRoot;
		final String exe;

		String libPath;
		// Each branch sets the install layout for its platform. Every path variable is final and
		// must be assigned on each path, so adding a platform means filling in all of them.
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE) {
				dir = devBuildDir + "/linux/install/opt/pss/usr";
				libPath = dir + "/bin";
			} else {
				// An installed system runs with a working directory one level below the install
				// root. For example, a working directory of /x/usr/bin gives a dir of /x/usr, an
				// exeDir of /x/usr/bin/ and a pgsqlRoot of /x/usr/pgsql.
				dir = cwd.getParentFile().toString();
				libPath = null;
			}
			exeDir = dir + "/bin/";
			sysExeDir = exeDir;
			shareDir = dir + "/share/";
			pgsqlRoot = dir + "/pgsql";
			firmwareDir = dir + "/lib/firmware/";
			dotnetRoot = dir + "/lib/dotnet";
			boundaryRoot = dir + "/bin/boundary";
			exe = "";
			break;
		case Windows:
			if (RUNNING_IN_DEV_TREE) {
				dir = devBuildDir + "\\win64\\install";
				exeDir = dir + "\\";
				libPath = dir;
				sysExeDir = exeDir;
				shareDir = sysExeDir + "share\\";
				firmwareDir = sysExeDir + "firmware\\";
				pgsqlRoot = devBuildDir + "\\win64\\install\\pgsql";
				dotnetRoot = devBuildDir + "\\win64\\install\\dotnet";
				boundaryRoot = devBuildDir + "\\win64\\install\\boundary";
			} else {
				// Installed Windows paths are relative (exeDir is empty), so tools such as
				// "ffmpeg.exe" and "pgsql" resolve against the process working directory.
				exeDir = "";
				libPath = null;
				sysExeDir = "";
				shareDir = "share\\";
				firmwareDir = "firmware\\";
				pgsqlRoot = "pgsql";
				dotnetRoot = "dotnet";
				boundaryRoot = "boundary";
			}
			exe = ".exe";
			break;
		case MacOS:
			if (RUNNING_IN_DEV_TREE) {
				dir = devBuildDir + "/macos/install/opt/pss/usr";
				libPath = dir + "/bin";
			} else {
				dir = cwd.getParentFile().toString();
				libPath = null;
			}
			exeDir = dir + "/bin/";
			sysExeDir = exeDir;
			shareDir = dir + "/share/";
			pgsqlRoot = dir + "/pgsql";
			firmwareDir = dir + "/lib/firmware/";
			dotnetRoot = dir + "/lib/dotnet";
			boundaryRoot = dir + "/bin/boundary";
			exe = "";
			break;
		default:
			throw new Error("Unsupported platform " + platform);
		}

		// The replace applies only to the literal "webserver/manager", so the part taken from
		// exeDir keeps its own separators. On Windows the result is, for example,
		// "webserver\manager" appended to exeDir.
		final String webServerFileRoot = exeDir + "webserver/manager".replace('/',
				File.separatorChar);
		final File ecScriptsDir;
		if (RUNNING_IN_DEV_TREE) {
			ecScriptsDir = FileUtil.file(devRoot, "edgecontroller", "img");
		} else {
			ecScriptsDir = FileUtil.file(shareDir, "ec-scripts");
		}

		// Enforces the rule that outside the dev tree this class does not choose a library path;
		// the launcher must set it.
		if (libPath != null && !RUNNING_IN_DEV_TREE) {
			throw new Error("Library path should be set by launcher");
		}

		// The property keys below are the names other code passes to getProperty. Renaming one
		// here without renaming its readers makes those lookups return null.
		properties = new TypedProperties();
		properties.add("dvd.author.tool", sysExeDir + "dvdauthor" + exe);
		properties.add("ffmpeg.path", sysExeDir + "ffmpeg" + exe);
		properties.add("ffmpeg.tool", sysExeDir + "ffmpeg" + exe);
		properties.add("ffprobe.tool", sysExeDir + "ffprobe" + exe);
		properties.add("heifConvert.tool", sysExeDir + "heif-dec" + exe);
		properties.add("codec_server.exe", exeDir + "pss-cs" + exe);
		// Stored with its trailing separator, so getExternalAppPath can append a bare process name
		// directly.
		properties.add(EXE_PATH_PREFIX, exeDir);
		properties.add(PROP_PG_SQL_INST, pgsqlRoot);
		properties.add("web.fileRoot", webServerFileRoot);
		properties.add("mkpss2eeprom.tool", sysExeDir + "mkpss2eeprom" + exe);
		properties.add(PROP_BOUNDARY_INST, boundaryRoot);
		properties.add(PROP_DOTNET_INST, dotnetRoot);
		properties.add("pss-bas.jar", exeDir + "pss-bas.jar");
		properties.add("redact.text.fontdir", shareDir + "fonts");
		properties.add("pss3.firmware.image", firmwareDir + "pss3.img");
		properties.add("pss4.firmware.image", firmwareDir + "pss4.img");
		properties.add("v14.6.7.pss4.firmware.image",
				firmwareDir + "pss4-V14.6.7.img");
		properties.add("icb.firmware.dt.image", firmwareDir
				+ "dock-controller-dt.img");
		properties.add("icb.firmware.fex-to-dt.image", firmwareDir
				+ "dock-controller-fex-to-dt.img");
		properties.add("pss.dock.firmware.image", firmwareDir + "pss-dock.img");
		properties.add("ec.scripts.static.ip", FileUtil.file(ecScriptsDir,
				"static-ip.sh").toString());
		properties.add("ec.scripts.wifi", FileUtil.file(ecScriptsDir, "wifi.sh").toString());

		// Web source files are only located for JUnit runs, relative to the checkout root.
		if (RUNNING_IN_JUNIT) {
			File webSrcDir = FileUtil.file(devRoot, "web", "pss-web", "src");
			properties.add(PROP_WEB_SRC_FILE_ROOT, webSrcDir.toString());
		}

		// The second switch adds tools and service details whose values differ in kind, not just
		// in the install prefix. For example, genisoimage is found through the PATH on Linux and
		// MacOS, but at an absolute install path on Windows. The RTSP port is 8554 on Linux and
		// MacOS and 554 on Windows.
		switch (platform) {
		case Linux:
		case MacOS:
			properties.add("mkisofs.tool", "genisoimage")
					.add("usb.driver.process.names", "pss-libusb")
					.add("service.path", "/lib/systemd/system/pss-manager.service")
					.add("docs.page.path", shareDir + "docs.html").add("rtsp.server.port", "8554");
			break;
		case Windows:
			properties.add("mkisofs.tool", exeDir + "genisoimage.exe")
					.add("usb.driver.process.names", "pss-usbio,pss-winusb")
					.add("service.path", exeDir + "pss_service.exe")
					.add("docs.page.path", exeDir + "docs.html").add("rtsp.server.port", "554");
			break;
		}

		// Key files come from the sibling pss-keys checkout in the dev tree and from share/keys in
		// an install, each under different file names, but the property keys stay the same.
		if (RUNNING_IN_DEV_TREE) {
			File pssKeysDir = FileUtil.file(devRoot, "pss-keys");
			properties.add("keys.device.reset", FileUtil.file(pssKeysDir, "key-reset", "id_rsa").toString());
			properties.add("keys.device.demo", FileUtil.file(pssKeysDir, "key-demo", "id_rsa").toString());
			File ecKeysDir = FileUtil.file(pssKeysDir, "platform");
			properties.add("keys.ec.bootstrap", FileUtil.file(ecKeysDir, "bootstrap.plk").toString());
			properties.add("keys.ec.support", FileUtil.file(ecKeysDir, "support.plk").toString());
		} else {
			File keysDir = FileUtil.file(shareDir, "keys");
			properties.add("keys.device.reset", FileUtil.file(keysDir, "id_rsa-reset").toString());
			properties.add("keys.device.demo", FileUtil.file(keysDir, "id_rsa-demo").toString());
			properties.add("keys.ec.bootstrap", FileUtil.file(keysDir, "bootstrap.plk").toString());
			properties.add("keys.ec.support", FileUtil.file(keysDir, "support.plk").toString());
		}

	}

	/**
	 * Splits a search path on the platform path separator and turns each empty entry into "." (the
	 * current directory). For example, on Linux "a::b:" becomes [a, ., b, .]: the empty piece
	 * between the two colons and the empty piece after the trailing colon both become ".".
	 */
	private static String[] parsePath(String ldPath) {
		final char ps = File.pathSeparatorChar;
		// Splits the search path at the path separators; empty entries become "."
		final ArrayList<String> paths = new ArrayList<>();
		int pathStart;
		int pathEnd;
		for (pathStart = 0; (pathEnd = ldPath.indexOf(ps, pathStart)) >= 0; pathStart = pathEnd + 1)
			paths.add(pathStart < pathEnd ? ldPath.substring(pathStart, pathEnd) : ".");
		// After the loop, pathStart points just past the last separator, so the text after it (or
		// "." if there is none) is added as the last entry.
		final int ldLen = ldPath.length();
		paths.add(pathStart < ldLen ? ldPath.substring(pathStart, ldLen) : ".");
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * Log info about platform.
	 */
	public static void logPlatformInfo() {
		// The memory is passed as a ready-formatted string, such as "512Mb", rather than a number,
		// so it appears with its unit.
		LOG.info("appName = %s, junit = %s, debugger = %s, osInfo = %s, maxMemory = %s",
				APP_NAME, RUNNING_IN_JUNIT, RUNNING_IN_DEBUGGER, makeOsInfo(),
				String.format("%sMb", MAXIMUM_MEMORY_MB));
		TimeZoneUtil.logStartupInfo();
	}

	private static String makeOsInfo() {
		// For example, "64-bit Linux" or "32-bit Windows 10", depending on IS_ARCH_64 and the raw
		// os.name.
		return String.format("%s %s", IS_ARCH_64 ? "64-bit" : "32-bit", OS_NAME);
	}

	/** returns null if no value for the property. */
	public static String getProperty(String property) {
		// Reads only the table built during class initialisation, so any key not added there
		// yields null.
		return properties.getProperty(property);
	}

	/**
	 * On Linux this is not the word "Linux" but the distribution ID from /etc/os-release, or
	 * "linux" when that file cannot be read. Windows and MacOS return fixed names.
	 */
	public static String getOsName() {
		switch (platform) {
		case Linux:
			return getLinuxOsId();
		case Windows:
			return "Windows";
		case MacOS:
			return "MacOS";
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Reverse of the fixed names used by getOsName. Only the exact strings "Windows", "Linux" and
	 * "MacOS" are accepted, and anything else, including a Linux distribution ID such as "ubuntu",
	 * throws.
	 */
	private static Platform getPlatform(String osName) {
		if ("Windows".equals(osName))
			return Platform.Windows;
		if ("Linux".equals(osName))
			return Platform.Linux;
		if ("MacOS".equals(osName))
			return Platform.MacOS;
		throw new UnsupportedOperationException("Unexpected OS name: " + osName);
	}

	public static boolean isWindows() {
		return platform == Platform.Windows;
	}

	public static boolean isMacOs() {
		return platform == Platform.MacOS;
	}

	/**
	 * Builds <pgsql root>/<version dir>/bin/ with a trailing separator. For example, PG_13 on an
	 * installed Windows system gives "pgsql\13.12\bin\". PG_8_3 is refused with an Error rather
	 * than mapped to a path.
	 */
	public static String getPgBinDir(PssPostgresDatabaseServer.PgVersion pgVersion) {
		final String root;
		final String pgVersionDir;
		switch (pgVersion) {
		case PG_17:
			root = OsUtil.getProperty(PROP_PG_SQL_INST);
			pgVersionDir = "17.5";
			break;
		case PG_13:
			root = OsUtil.getProperty(PROP_PG_SQL_INST);
			pgVersionDir = "13.12";
			break;
		case PG_8_3:
			throw new Error("Cannot upgrade from postgres version " + pgVersion + "; please contact support");
		default:
			throw new Error("Unknown postgres version " + pgVersion);
		}
		// The trailing separator lets callers append an executable name directly.
		return root + File.separator + pgVersionDir + File.separator + "bin" + File.separator;
	}

	/**
	 * Only Windows with PG_8_3 answers true. Any other Windows version falls out of the inner
	 * switch to the throw below.
	 */
	public static boolean getPgStartWithPgCtl(PssPostgresDatabaseServer.PgVersion pgVersion) {
		switch (platform) {
		case Linux:
		case MacOS:
			return false;
		case Windows:
			switch (pgVersion) {
			case PG_17:
			case PG_13:
				return false;
			case PG_8_3:
				return true;
			}
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * The value is returned as text with its unit, so it can be written into a PostgreSQL setting
	 * unchanged.
	 */
	public static String getPgSharedBuffers() {
		switch (platform) {
		case Linux:
			return "24MB";
		case Windows:
		case MacOS:
			return "32MB";
		}
		throw new UnsupportedOperationException();
	}

	public static String getBoundaryServiceDir() {
		return OsUtil.getProperty(PROP_BOUNDARY_INST);
	}

	/**
	 * For example, on Windows with an install-relative dotnet root this gives "dotnet\dotnet.exe".
	 * On Linux it gives <install>/lib/dotnet/dotnet.
	 */
	public static String getDotnetRuntimeExe() {
		final String dotnetDir = getProperty(OsUtil.PROP_DOTNET_INST);
		final String suffix;
		switch (platform) {
		case Linux:
		case MacOS:
			suffix = "";
			break;
		case Windows:
			suffix = ".exe";
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return dotnetDir + File.separator + "dotnet" + suffix;
	}

	public static boolean unixDomainSocketsSupported() {
		switch (platform) {
		case Linux:
		case MacOS:
			return true;
		case Windows:
			return false;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns default value if the registry key does not exist or it exists with an empty value.
	 */
	public static String readRegistryValue(String name, String defaultIfEmpty) {
		// Searches all the read keys without a subkey, in non-release30 mode.
		return readRegistryValue(null, name, defaultIfEmpty, false);
	}

	public static String readRegistryValue(String subkeys, String name,
			String defaultIfEmpty) {
		return readRegistryValue(subkeys, name, defaultIfEmpty, false);
	}

	public static String readRegistryValue(String subkeys, String name,
			String defaultIfEmpty, boolean release30) {
		// The read keys are tried in the order RegistryAccess returns them, and the first
		// non-empty value wins. Each key gets the subkey path appended with a backslash, on every
		// platform.
		for (String key : RegistryAccess.getReadKeys(release30)) {
			if (subkeys != null) {
				key = key + "\\" + subkeys;
			}
			// Try the registry names until we find a value
			final String value;
			switch (platform) {
			case Linux:
			case MacOS:
				// Linux and MacOS read from RegistryAccessLinux instead of a real registry, using
				// the same key strings.
				value = RegistryAccessLinux.readValue(key, name);
				break;
			case Windows:
				value = RegistryAccessWindows.readValue(key, name);
				break;
			default:
				throw new UnsupportedOperationException();
			}
			// An empty value is treated like a missing one, so the search moves on to the next key
			// and finally to the default.
			if (StringUtil.isNotEmpty(value)) {
				return value;
			}
		}
		LOG.info("No value for registry name '%s' - using default='%s'",
				name, defaultIfEmpty);
		// The default is returned as given, so a null default yields null.
		return defaultIfEmpty;
	}

	public static boolean writeRegistryValue(String name, String value) {
		return writeRegistryValue(null, name, value);
	}

	public static boolean writeRegistryValue(String subkeys, String name,
			String value) {
		// Writes always go to the single write key, while reads search several keys. A value
		// written here is only found by readRegistryValue if that key is in its read list.
		String key = RegistryAccess.getWriteKey();
		if (subkeys != null) {
			key = key + "\\" + subkeys;
		}
		// A null value is passed through StringUtil.defaultIfEmpty with an empty-string default
		// before it reaches the platform writer.
		value = StringUtil.defaultIfEmpty(value, "");
		switch (platform) {
		case Linux:
		case MacOS:
			return RegistryAccessLinux.writeValue(key, name, value);
		case Windows:
			return RegistryAccessWindows.writeValue(key, name, value);
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static File[] listDeviceDrives() {
		switch (platform) {
		case Linux:
		case MacOS:
			// On Linux and MacOS, candidate device drives are the subdirectories of /media. On
			// Windows they are the file system roots, such as C:\ and D:\.
			return IoUtil.listSubdirs(new File("/media"));
		case Windows:
			// Get list of available roots
			return File.listRoots();
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static String getInvalidFilenameCharacters() {
		switch (platform) {
		case Linux:
		case MacOS:
			// On Linux and MacOS only '/' is refused in a file name.
			return "/";
		case Windows:
			// Characters the Windows file system rejects in new file names
			// (':' is only allowed after a drive letter)
			return "\\/^:?|\"<>%";
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Checks filename for validity for filesystem access.
	 * 
	 * @param path - filename for creation
	 * @param allowFileSeparators - if true then <code>path</code> can contain the platform file separator char (e.g. '\' on Windows)
	 * so will be checked as a relative path, else will be checked as a filename which does not contain the file separator
	 */
	public static boolean isValidFilePath(String path,
			boolean allowFileSeparators) {
		// The path is split on the platform separator. With allowFileSeparators false, any path
		// that yields more than one part is rejected before the character check.
		String[] parts = StringUtil.split(path, File.separator);
		if (!allowFileSeparators && parts.length > 1)
			return false;
		for (int p = 0; p < parts.length; p++) {
			String part = parts[p];
			// A drive part is only skipped as the first part on Windows. For example, "C:\a\b.txt"
			// with separators allowed splits into [C:, a, b.txt], skips "C:" and checks the rest.
			// A ':' anywhere else fails, because ':' is in the Windows invalid set.
			if (p == 0
					&& platform == Platform.Windows
					&& part.matches("[A-Za-z]\\:")) {
				// Windows absolute path - expect first part to be drive letter
				// e.g. 'H:' - in this case we ignore it
				LOG.info(
						"Path checking - ignoring root path part '%s'",
						part);
			} else if (StringUtil.containsAnyCharacter(part,
					getInvalidFilenameCharacters())) {
				LOG.warn("Path invalid - problem part is '%s'", part);
				return false;
			}
		}
		// It's ok
		return true;
	}

	/**
	 * Creates a DomainUser from supplied Subject
	 */
	public static DomainUser createDomainUserFromSubject(Subject subject) {
		String username = null;
		String domainname = null;
		// A Unix or NT user principal supplies the user name, and an NT domain principal supplies
		// the domain. Principals of any other kind are skipped silently.
		for (Principal principal : subject.getPrincipals()) {
			if (Principals.isUnix(principal) || Principals.isNTUser(principal)) {
				// Only the first user principal is used; any others are logged
				if (username == null) {
					username = principal.getName();
				} else {
					LOG.warn(
							"Ignoring additional user name principal %s: %s",
							principal.getClass().getSimpleName(),
							principal.getName());
				}
			} else if (Principals.isNTDomain(principal)) {
				// Only the first domain principal is used; any others are logged
				if (domainname == null) {
					domainname = principal.getName();
				} else {
					LOG.warn(
							"Ignoring additional domain name principal %s: %s",
							principal.getClass().getSimpleName(),
							principal.getName());
				}
			}
		}
		// The user name is never null in the result, but the domain stays null when the subject
		// has no domain principal.
		if (username == null) {
			// If we didn't find a user, set it to unknown
			LOG.warn("No user name pricipal found - using \"unknown\"");
			username = "unknown";
		}
		return new DomainUser(username, domainname);
	}

	/**
	 * Returns the filesystem bytes per cluster for the given directory.
	 * 
	 * @param dir
	 *        any directory or file on the filesystem
	 */
	public static long getFilesystemBytesPerCluster(File dir)
			throws IOException {
		// The test override is checked first, so while it is set no filesystem query is made on
		// any platform.
		if (FORCED_CLUSTER_SIZE != null) {
			return FORCED_CLUSTER_SIZE; // Test override
		}
		switch (platform) {
		case Linux:
		case MacOS:
			return LinuxFileSystemUtil.getFragmentSize(dir);
		case Windows:
			return WindowsFileSystemUtil.getBytesPerCluster(dir);
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static long getFilesystemFreeBytes(File dir) throws IOException {
		switch (platform) {
		case Linux:
		case MacOS:
			// On Linux and MacOS this is java.io.File.getUsableSpace, which returns 0 when the
			// path does not name a partition rather than throwing.
			return dir.getUsableSpace();
		case Windows:
			return WindowsFileSystemUtil.getFreeBytesAvailable(dir);
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static String getExternalAppPath(String processName) {
		// For example, "pg_dir_test" becomes <exeDir>pg_dir_test on Linux and MacOS, and
		// <exeDir>pg_dir_test.exe on Windows.
		return getProperty(EXE_PATH_PREFIX) + getAppName(processName);
	}

	public static String getAppName(String processName) {
		switch (platform) {
		case Linux:
		case MacOS:
			return processName;
		case Windows:
			return processName + ".exe";
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Kills all processes with the given name.
	 */
	public static boolean killProcess(String processName) {
		// The name gets the platform suffix first, so on Windows "pss-cs" is killed as taskkill /F
		// /IM pss-cs.exe and on Linux as killall pss-cs.
		final String appName = getAppName(processName);
		final ProcessCommand cmd;
		switch (platform) {
		case Linux:
		case MacOS:
			cmd = ProcessCommand.withArgs("killall", appName);
			break;
		case Windows:
			cmd = ProcessCommand.withArgs("taskkill", "/F", "/IM", appName);
			break;
		default:
			throw new UnsupportedOperationException();
		}
		boolean result = false;
		try {
			// Success means exit status 0. A non-zero status, such as no matching process, and any
			// exception during the run both give false; the exception is also logged.
			result = ProcessUtils.execForeground(cmd) == 0;
		} catch (Exception x) {
			LOG.error(x, "Error executing killProcess command: %s", cmd);
		}
		return result;
	}

	/**
	 * The app config file in {@link #getAppConfigDir()}, which may be redirected.
	 */
	public static File getAppConfigFile() throws FileNotFoundException {
		// Goes through getAppConfigDir, so the file follows any redirect and can throw when a
		// redirected folder is missing.
		return new File(getAppConfigDir(), getAppConfigFileName());
	}

	public static String getAppConfigFileName() {
		switch (platform) {
		case Linux:
		case MacOS:
			return ".pss";
		case Windows:
			return "settings.txt";
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static File getRmiConfigFile() throws FileNotFoundException {
		// Unlike the app config file, the RMI settings are always read from the non-redirected
		// directory, so a redirect does not move them.
		return new File(getNonRedirectedAppConfigDir(), "rmi-settings.txt");
	}

	/**
	 * Returns a file owned by the service user, which is the app config directory.
	 */
	public static File getFileOwnedByServiceUser() throws FileNotFoundException {
		return getAppConfigDir();
	}

	public static File getNonRedirectedAppConfigDir()
			throws FileNotFoundException {
		// On Windows the config dir is the "config" subfolder of the app data dir. On Linux and
		// MacOS it is the app data dir itself.
		File path = getAppDataDir();
		switch (platform) {
		case Linux:
		case MacOS:
			break;
		case Windows:
			path = new File(path, "config");
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return path;
	}

	/**
	 * Methods uses {@link #getNonRedirectedAppConfigDir()} to check for a redirect file. 
	 * @return null for no redirect, else the new folder path
	 */
	public static String getConfigRedirectPath()
			throws FileNotFoundException {
		final File configDirNoRedirect = OsUtil
				.getNonRedirectedAppConfigDir();
		final File redirectFile = new File(configDirNoRedirect, "redirect.txt");
		// A missing redirect.txt means no redirect. A present but unreadable one is an Error
		// rather than a silent fallback, so a broken redirect stops start-up instead of using the
		// default folder.
		if (!redirectFile.exists()) {
			return null;
		}
		try {
			// Surrounding whitespace, such as a trailing newline, is trimmed from the stored
			// folder path.
			return IoUtil.readUtf8File(redirectFile).trim();
		} catch (IOException e) {
			throw new Error("Cannot read config file location from "
					+ redirectFile + ": " + e.getMessage(), e);
		}
	}

	/** Returns the redirected path if a redirect file exists 
	 * May throw if path does not exist
	 */
	public static File getAppConfigDir() throws FileNotFoundException {
		// Only a successful resolution is cached. If the redirected folder is missing, the
		// exception is thrown before the assignment below, so the next call tries again.
		if (appConfigDir != null)
			return appConfigDir;
		File path = getNonRedirectedAppConfigDir();
		final String redirectPath = getConfigRedirectPath();
		if (redirectPath != null) {
			LOG.info("App config folder directed to %s", redirectPath);
			path = new File(redirectPath);
			// A redirect must point at an existing folder. Unlike the default location, it is
			// never returned when absent.
			if (!path.exists()) {
				throw new FileNotFoundException("Redirected app config folder "
						+ path + " does not exist");
			}
		}
		appConfigDir = path;
		return path;
	}

	public static void clearCachedAppConfigDir() {
		// The next getAppConfigDir call reads redirect.txt again, which is how a changed redirect
		// takes effect without a restart.
		appConfigDir = null; // will be recreated on next access
	}

	/**
	 * The config folder of a location version: CURRENT is the config folder (before any redirect),
	 * INSECURE the app data folder.
	 */
	public static File getAppConfigDir(FileLocationVersion version) throws FileNotFoundException {
		return version == FileLocationVersion.INSECURE ? getAppDataDir() : getNonRedirectedAppConfigDir();
	}

	/** The app config file in its INSECURE (older) location, which may not exist. */
	public static File findPreviousAppConfigFile() throws FileNotFoundException {
		return new File(getAppConfigDir(FileLocationVersion.INSECURE), getAppConfigFileName());
	}

	/**
	 * The app config file of a product from before a rebrand: the first that exists in the app
	 * data folders of the older brands; null if there is none.
	 */
	public static File getAncientAppConfigFile() {
		List<File> dirs = new ArrayList<>();
		switch (platform) {
		case Linux:
		case MacOS:
			if (Brand.getBrandChanged1())
				dirs.add(FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProductOld1()));
			if (Brand.getBrandChanged2())
				dirs.add(FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProductOld2()));
			break;
		case Windows:
			try {
				String commonAppData = WindowsFileSystemUtil.commonAppDataPath();
				if (Brand.getBrandChanged1())
					dirs.add(FileUtil.file(commonAppData, InitSettings.getConfigKeyVendorOld1(), InitSettings.getConfigKeyProductOld1()));
				if (Brand.getBrandChanged2())
					dirs.add(FileUtil.file(commonAppData, InitSettings.getConfigKeyVendorOld2(), InitSettings.getConfigKeyProductOld2()));
			} catch (IOException e) {
				LOG.error(e, "Could not get common app data path");
			}
			break;
		default:
			throw new UnsupportedOperationException();
		}
		for (File dir : dirs) {
			File f = new File(dir, getAppConfigFileName());
			if (f.isFile())
				return f;
		}
		return null;
	}

	/**
	 * Returns the first existing app data dir, else the current one.
	 * For Linux and MacOS this is $HOME/<product> and for Windows the common app data path /<vendor>/<product>.
	 */
	public static File getAppDataDir() throws FileNotFoundException {
		// Candidates are added oldest brand first and the current brand last. That order decides
		// which folder wins when more than one exists.
		List<File> dirs = new ArrayList<>();
		switch (platform) {
		case Linux:
			if (Brand.getBrandChanged1())
				dirs.add(FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProductOld1()));
			if (Brand.getBrandChanged2())
				dirs.add(FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProductOld2()));
			dirs.add(FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProduct()));
			break;
		case Windows:
			try {
				// On Windows the root is the common application data folder, and each candidate
				// has both a vendor and a product level under it. A failure to get the root is
				// reported as a FileNotFoundException.
				String commonAppData = WindowsFileSystemUtil
						.commonAppDataPath();
				if (Brand.getBrandChanged1())
					dirs.add(FileUtil.file(commonAppData,
							InitSettings.getConfigKeyVendorOld1(),
							InitSettings.getConfigKeyProductOld1()));
				if (Brand.getBrandChanged2())
					dirs.add(FileUtil.file(commonAppData,
							InitSettings.getConfigKeyVendorOld2(),
							InitSettings.getConfigKeyProductOld2()));
				dirs.add(FileUtil.file(commonAppData,
						InitSettings.getConfigKeyVendor(),
						InitSettings.getConfigKeyProduct()));
			} catch (IOException e) {
				throw new FileNotFoundException("Could not get common app data path: "
						+ e.getMessage());
			}
			break;
		case MacOS:
			if (Brand.getBrandChanged1())
				dirs.add(FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProductOld1()));
			if (Brand.getBrandChanged2())
				dirs.add(FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProductOld2()));
			dirs.add(FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProduct()));

			break;
		default:
			throw new UnsupportedOperationException();
		}

		// The first dir that exists is the one
		for (File dir : dirs) {
			// The first candidate that is an existing directory is returned, so data left under an
			// older brand name keeps being used after a rebrand.
			if (dir.isDirectory())
				return dir;
			LOG.info("No app-data dir at %s", dir);
		}
		// Default to the last dir, which is the current one
		return dirs.get(dirs.size() - 1);
	}

	private static File getDefaultExportParentDir() {
		File parent = null;
		switch (platform) {
		case Linux:
		case MacOS:
			parent = new File(System.getProperty("user.home"));
			break;
		case Windows:
			// Find root partition dir containing app data, otherwise first root dir
			File[] roots = File.listRoots();
			try {
				File appdata = getAppDataDir();
				for (File root : roots) {
					if (appdata.getAbsolutePath().startsWith(root.getAbsolutePath())) {
						parent = root;
						break;
					}
				}
			} catch (FileNotFoundException e) {
				// If the app data dir cannot be found, the search is skipped and the first root is
				// used.
				LOG.error(e, "Could not get app-data dir");
			}
			if (parent == null)
				parent = roots[0];
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return new File(parent, "pss-file-exports");
	}

	/**
	 * Export parent directory, subdir whose name is the device's serial number, subdir whose name is the recording date/time. 
	 */
	public static File getDefaultAutoExportDir() {
		// The ${...} segments stay as literal text in the returned path. For example,
		// <parent>/${export.videoFile.device.serialNumber}/${recordingDateTime}.
		return new File(new File(getDefaultExportParentDir(), "${export.videoFile.device.serialNumber}"),
				"${recordingDateTime}");
	}

	/**
	 * Export parent directory, subdir whose name is the signature (exporting user), subdir whose name is the device's serial number, 
	 * subdir whose name is the recording date/time. 
	 */
	public static File getDefaultExportDir() {
		// Same layout as the auto-export dir, with one more leading placeholder level for the
		// export job signature.
		return new File(new File(new File(getDefaultExportParentDir(), "${export.exportJob.signature}"),
				"${export.videoFile.device.serialNumber}"), "${recordingDateTime}");
	}

	/**
	 * Events that can run a site-supplied script. Only USER_START and USER_STOP count as user
	 * scripts, which changes the folder they are looked up in.
	 */
	public enum Hook {
		SVC_START, SVC_STOP, USER_START, USER_STOP, INIT_SETTINGS, HEALTH_CHECK;
		public boolean isUserScript() {
			return this == USER_START || this == USER_STOP;
		}
	}

	public static String getHookScriptName(Hook hook) {
		final String name;
		switch (hook) {
		case SVC_START:
			name = "startup-hook-svc";
			break;
		case SVC_STOP:
			name = "shutdown-hook-svc";
			break;
		case USER_START:
			name = "startup-hook-user";
			break;
		case USER_STOP:
			name = "shutdown-hook-user";
			break;
		case INIT_SETTINGS:
			name = "init-settings";
			break;
		case HEALTH_CHECK:
			name = "health-check";
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return name;
	}

	/**
	 * The script name gets a platform extension and a folder that depends on the hook kind. For
	 * example, USER_START on Windows is <app data>\startup-hook-user.bat, while SVC_START on Linux
	 * is <app config>/startup-hook-svc.sh, which follows any redirect.
	 */
	public static File getHookScriptFile(Hook hook) throws FileNotFoundException {
		final String name = getHookScriptName(hook);
		final String ext;
		switch (platform) {
		case Linux:
		case MacOS:
			ext = ".sh";
			break;
		case Windows:
			ext = ".bat";
			break;
		default:
			throw new UnsupportedOperationException();
		}
		if (hook.isUserScript()) {
			return new File(getAppDataDir(), name + ext);
		}
		return new File(getAppConfigDir(), name + ext);
	}

	/**
	 * The hook script file in a location version: CURRENT as {@link #getHookScriptFile(Hook)},
	 * INSECURE in the app data folder.
	 */
	public static File getHookScriptFile(Hook hook, FileLocationVersion version) throws FileNotFoundException {
		if (version != FileLocationVersion.INSECURE) {
			return getHookScriptFile(hook);
		}
		File current = getHookScriptFile(hook);
		return new File(getAppDataDir(), current.getName());
	}

	public static boolean runHookScript(Hook hook, Map<String, String> environment) {
		return runHookScript(hook, environment, null, null);
	}

	public static boolean runHookScript(Hook hook, Map<String, String> environment, ProcessUtils.FilterFactory[] stdoutFilterFactories,
			ProcessUtils.FilterFactory[] stderrFilterFactories) {
		int result = runHookScriptWithResult(hook, environment, stdoutFilterFactories, stderrFilterFactories);
		// Any result of zero or less counts as success. That includes -1 for "no script present",
		// so a missing hook never fails the caller, while a script exiting with 2 gives false.
		return (result <= 0);
	}

	/**
	 * Returns null rather than throwing when either the folder lookup fails or the file is absent.
	 * The verbose flag only controls the info logging.
	 */
	public static File findHookScriptFileIfExists(Hook hook, boolean verbose) {
		File file;
		try {
			file = OsUtil.getHookScriptFile(hook);
		} catch (FileNotFoundException e) {
			if (verbose)	LOG.info("Directory for hook script %s not found", OsUtil.getHookScriptName(hook));
			return null;
		}
		if (!file.exists()) {
			if (verbose)	LOG.info("Hook script not found: %s", file.getPath());
			return null;
		}
		if (verbose)	LOG.info("Hook script found: %s", file.getPath());
		return file;
	}

	public static int runHookScriptWithResult(Hook hook, Map<String, String> environment, ProcessUtils.FilterFactory[] stdoutFilterFactories,
			ProcessUtils.FilterFactory[] stderrFilterFactories) {
		File file = findHookScriptFileIfExists(hook, true);
		// -1 is reserved for "no script", which keeps it apart from the script's own exit status.
		if (file == null)
			return -1;
		int result = 0;
		try {
			// Run the hook script directly
			result = ProcessUtils.execForeground(
					ProcessCommand.exe(file).setEnv(environment), stdoutFilterFactories, stderrFilterFactories, true, true,
					true);
			LOG.info("Hook script completed with exit status %d", result);
		} catch (Exception x) {
			LOG.error(x, "Error running hook script");
			// A failure to launch or wait is mapped to 1, which runHookScript reports as failure.
			result = 1;
		}
		return result;
	}

	/** Site config files for the platform */
	public static List<File> getAppDevConfigFiles() {
		// On Linux three locations are returned in a fixed order: the package lib dir, /etc, then
		// the user's home. Windows uses a single pss-site.conf in the working directory, and MacOS
		// only the home file.
		switch (platform) {
		case Linux:
			return CollectionUtil.list(new File[]{new File("/usr/lib/pss/site.conf"), new File("/etc/pss/site.conf"),
					new File(System.getProperty("user.home"), ".pss-site")});
		case Windows:
			File cwd = new File(System.getProperty("user.dir"));
			return Collections.singletonList(new File(cwd, "pss-site.conf"));
		case MacOS:
			return CollectionUtil.list(new File[]{new File(System.getProperty("user.home"), ".pss-site")});
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Applies the platforms convenction for quoting the arguments of a command.
	 * On Unix this is usually the responsibility of the shell. On Windows, the
	 * responsibility is on the program
	 */
	public static String quoteCommandArgument(String arg) {
		switch (platform) {
		case Linux:
		case MacOS:
			return arg;
		case Windows:
			// On Windows the whole argument is wrapped in double quotes without escaping anything
			// inside it. For example, a b becomes "a b". Linux and MacOS return it unchanged.
			return "\"" + arg + "\"";
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static AppConfigurationEntry getLoginAppConfigurationEntry(
			boolean debug) {
		switch (platform) {
		case Linux:
		case MacOS:
			// SUFFICIENT is the JAAS control flag under which a successful login in this module
			// alone is enough for the login to succeed.
			return new Authorisation.UnixLoginModuleAppConfigurationEntry(
					AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, debug);
		case Windows:
			return new Authorisation.NTLoginModuleAppConfigurationEntry(
					AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, debug, debug);
		default:
			throw new UnsupportedOperationException();
		}
	}

	/** True if platform can potentially manipulate the Ipv6 network settings */
	public static boolean canAttemptEnableIpv6() {
		return platform == Platform.Windows;
	}

	public static void setLookAndFeel() {
		String laf = null;
		switch (platform) {
		case Linux:
			laf = "javax.swing.plaf.metal.MetalLookAndFeel";
			break;
		case Windows:
			laf = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
			break;
		// MacOS has no preferred look and feel, so it only logs a warning and keeps whatever Swing
		// already has.
		default:
			LOG.warn("No prefered look and feel for platform");
		}
		if (laf != null) {
			try {
				// A failure to install the look and feel is logged and otherwise ignored, so the
				// UI keeps running with the current look and feel.
				UIManager.setLookAndFeel(laf);
			} catch (Exception x) {
				LOG.error(x, "Error setting look and feel");
			}
		}
	}

	/**
	 * Ensures that the path's file root drive is mapped on the system. On Windows only 
	 */
	public static void ensureFileRootExists(String path) throws IOException {
		switch (platform) {
		case Linux:
		case MacOS:
			break;
		case Windows:
			// On Windows the drive mapping for the path's root is checked or set up before the
			// path is used. Linux and MacOS need nothing.
			WindowsDriveMapper.ensureDriveMapExists(path);
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static boolean isSafeNetworkPath(String folderPath) {
		assert folderPath != null;
		switch (platform) {
		case Linux:
		case MacOS:
			return true;
		case Windows:
			// On Windows a path that starts with two backslashes, which is a UNC network path,
			// returns false. Every path returns true on Linux and MacOS.
			return !folderPath.startsWith("\\\\");
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static File getDesktopFolder() {
		// On Windows the Swing FileSystemView home directory is already the desktop, so it is
		// returned as is. On Linux and MacOS a Desktop folder under home is created if missing.
		File home = FileSystemView.getFileSystemView().getHomeDirectory();
		switch (platform) {
		case Linux:
		case MacOS:
			File desktop = new File(home, "Desktop");
			if (!desktop.exists()) {
				desktop.mkdir();
			}
			return desktop;
		case Windows:
			return home;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/** Shuts the computer down (on IVR platforms); a failure is logged. */
	public static void shutdownSystem() {
		ProcessCommand cmd;
		switch (platform) {
		case Linux:
			cmd = ProcessCommand.withArgs("sudo", "shutdown", "-h", "now");
			break;
		case Windows:
			cmd = ProcessCommand.withArgs("shutdown", "/s", "/t", "0");
			break;
		default:
			throw new UnsupportedOperationException();
		}
		try {
			LOG.info("Shutting down the system: %s", cmd);
			ProcessUtils.execForeground(cmd.setDescription("shutdown-system"));
		} catch (Exception e) {
			LOG.error(e, "Error shutting down the system");
		}
	}

	/** Removes every Wi-Fi profile of the computer (Windows, through netsh); a failure is logged. */
	public static void clearWifiNetworks() {
		switch (platform) {
		case Windows:
			try {
				ProcessUtils.execForeground(ProcessCommand.withArgs("netsh", "wlan", "delete", "profile", "name=*", "i=*")
						.setDescription("clear-wifi-networks"));
			} catch (Exception e) {
				LOG.error(e, "Error removing the Wi-Fi networks");
			}
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/** Removes the Wi-Fi profile of one network (Windows, through netsh); a failure is logged. */
	public static void deleteWifiNetwork(String ssid) {
		switch (platform) {
		case Windows:
			try {
				ProcessUtils.execForeground(ProcessCommand.withArgs("netsh", "wlan", "delete", "profile", "name=" + ssid, "i=*")
						.setDescription("delete-wifi-network"));
			} catch (Exception e) {
				LOG.error(e, "Error removing Wi-Fi network %s", ssid);
			}
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Adds a Wi-Fi profile for all users (Windows, through netsh): the WLAN profile XML is written
	 * to a file in tmpDir, added, and deleted again as it holds the key. A failure is logged.
	 */
	public static void addWifiNetwork(File tmpDir, WifiConfigAdto.WifiType type, String ssid, String key) {
		switch (platform) {
		case Windows:
			File profile = new File(tmpDir, "wifi-" + StringUtil.generateSignature(8) + ".xml");
			try {
				StringBuilder xml = new StringBuilder();
				xml.append("<?xml version=\"1.0\"?>\n");
				xml.append("<WLANProfile xmlns=\"http://www.microsoft.com/networking/WLAN/profile/v1\">\n");
				xml.append("<name>").append(xmlEscape(ssid)).append("</name>\n");
				xml.append("<SSIDConfig><SSID><name>").append(xmlEscape(ssid)).append("</name></SSID></SSIDConfig>\n");
				xml.append("<connectionType>ESS</connectionType>\n<connectionMode>auto</connectionMode>\n");
				xml.append("<MSM><security>\n<authEncryption><authentication>").append(type.getWindowsName())
						.append("</authentication><encryption>").append(type.getEncryption())
						.append("</encryption><useOneX>false</useOneX></authEncryption>\n");
				if (type.needsKey()) {
					xml.append("<sharedKey><keyType>passPhrase</keyType><protected>false</protected><keyMaterial>")
							.append(xmlEscape(key)).append("</keyMaterial></sharedKey>\n");
				}
				xml.append("</security></MSM>\n</WLANProfile>\n");
				IoUtil.writeUtf8File(profile, xml.toString());
				ProcessUtils.execForeground(ProcessCommand.withArgs("netsh", "wlan", "add", "profile",
						"filename=" + profile.getAbsolutePath(), "user=all").setDescription("add-wifi-network"));
			} catch (Exception e) {
				LOG.error(e, "Error adding Wi-Fi network %s", ssid);
			} finally {
				IoUtil.deleteFile(profile);
			}
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	private static String xmlEscape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	public static void restartService(PssServerRemote service) {
		// Dev and JUnit runs skip the restart request, but the service shutdown below still runs.
		if (RUNNING_IN_DEV_TREE || RUNNING_IN_JUNIT) {
			LOG.info("Running in %s - Didn't call restartService.", RUNNING_IN_JUNIT ? "JUnit" : "Dev");
		} else {
			try {
				LOG.info("Calling restartService.");
				switch (platform) {
				case Linux:
					// The --no-block option makes systemctl queue the restart and return at once.
					// try-restart only restarts the unit if it is already running.
					ProcessUtils.execForeground(ProcessCommand.withArgs("systemctl", "--no-block", "try-restart",
							"pss-manager.service"));
					break;
				case Windows:
					// Do not try restart
					break;
				default:
					// On MacOS this exception is caught below and rethrown, so the shutdown
					// further down is not reached.
					throw new UnsupportedOperationException();
				}
				LOG.info("restartService called successfully.");
			} catch (Exception x) {
				LOG.error(x, "Error calling restartService");
				if (x instanceof UnsupportedOperationException) {
					throw (UnsupportedOperationException) x;
				}
			}
		}
		// Runs after the restart request on every platform that reaches it, so the running service
		// stops even where no restart was requested, as on Windows.
		try {
			LOG.info("Calling stopService.");
			service.shutdown();
			LOG.info("StopService called successfully.");
		} catch (Exception x) {
			LOG.error(x, "Error calling stopService");
			if (x instanceof UnsupportedOperationException) {
				throw (UnsupportedOperationException) x;
			}
		}
	}

	public static boolean isUsbDeviceToEthernetBridgeEnabled() {
		switch (platform) {
		case Linux:
			// The bridge counts as enabled when its udev rule exists in either the packaged or the
			// local rules directory.
			return new File("/lib/udev/rules.d/99-pss-bridge.rules").exists()
					|| new File("/etc/udev/rules.d/99-pss-bridge.rules").exists();
		case Windows:
		case MacOS:
			return false;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns the configured USB driver process names.
	 */
	public static List<String> getUsbDriverProcessNames() {
		List<String> names = new ArrayList<String>();
		// The property is set for every platform during class initialisation. For example, the
		// Windows value "pss-usbio,pss-winusb" gives [pss-usbio, pss-winusb], with whitespace
		// trimmed from each name.
		for (String name : OsUtil.getProperty("usb.driver.process.names").split(",")) {
			names.add(name.trim());
		}
		return names;
	}

	public static List<File> getMountpoints() {
		switch (platform) {
		case Linux:
			try {
				// Only Linux lists real mount points. A read failure there, and every other
				// platform, falls back to the file system roots, which is just "/" on Unix-like
				// systems.
				return LinuxUtil.getMountpoints();
			} catch (IOException e) {
				LOG.error(e, "Reading mount points");
			}
			break;
		default:
		}
		// Fall back when not implemented
		return Arrays.asList(File.listRoots());
	}

	/**
	 * On Linux and MacOS no check is made at all. On Windows each directory is checked, and may be
	 * fixed, according to the policy.
	 */
	public static void checkPrivateDirPermissions(DirPermissionCheckPolicy policy, File... dirs)
			throws DirectoryPermissionException, PssDbInitException {
		switch (platform) {
		case Linux:
		case MacOS:
			break;
		case Windows:
			windowsCheckPrivateDirPermissions(policy, dirs);
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Checks a set of private directories with pg_dir_test and, depending on the policy, attempts to fix their
	 * permissions via the helper process. Throws if the permissions could not be fixed.
	 */
	private static void windowsCheckPrivateDirPermissions(DirPermissionCheckPolicy policy, File... dirs)
			throws PssDbInitException, DirectoryPermissionException {
		ArrayList<File> badDirs = new ArrayList<>();
		for (File dir : dirs) {
			// The directory is wrapped in double quotes inside the argument for the Windows
			// helper. -a runs the test and -f runs the fix.
			ProcessCommand testCmd = ProcessCommand.withArgs(getExternalAppPath("pg_dir_test"),
					"-a", "-D", '"' + dir.toString() + '"');
			ProcessCommand fixCmd = ProcessCommand.withArgs(getExternalAppPath("pg_dir_test"),
					"-f", "-D", '"' + dir.toString() + '"');

			// Do the check
			boolean repeat = false;
			// Each directory loops until the check passes, is accepted, or throws. After a fix
			// attempt, repeat makes the loop test the directory again.
			do {
				int status;
				try {
					status = ProcessUtils.execForeground(testCmd);
				} catch (Exception e) {
					LOG.error(e, "Error running pg_dir_test for config folder %s in test mode", dir);
					// A failure to run the helper is treated like status 1, an unexpected error.
					status = 1;
				}
				// Status 0 means the permissions are correct, 1 means the test itself failed, and
				// 2 or 3 mean the permissions differ; only status 2 can be deferred under
				// SECURE_FIX_MINOR.
				switch (status) {
				case 0:
					// Dir perms OK
					if (repeat) {
						LOG.info("Config dir permissions fixed");
					}
					repeat = false;
					break;
				case 1:
					// On the first pass, a test error is fatal under either SECURE policy and is
					// only logged under the others. After a fix attempt, the case falls through to
					// the failed-fix handling below.
					if (!repeat) {
						if (policy == DirPermissionCheckPolicy.SECURE_FIX_MINOR
								|| policy == DirPermissionCheckPolicy.SECURE_FIX_ALL) {
							throw new PssDbInitException("Unexpected error testing permissions of directory \""
									+ dir + "\"");
						}
						LOG.info("Unexpected error testing permissions of directory \"" + dir + "\"");
						break;
					}
					// After a fix attempt, an error is handled as a failed fix
				case 2:
				case 3:
					// A difference that is still there after a fix throws, except under
					// BEST_EFFORT_FIX_ALL, which logs it and moves on to the next directory.
					if (repeat) {
						LOG.error("Attempt to fix %s permissions failed", dir);
						if (policy == DirPermissionCheckPolicy.BEST_EFFORT_FIX_ALL) {
							LOG.info("Continuing despite permissions discrepancy");
							repeat = false;
							break;
						}
						throw new PssDbInitException("The permissions of directory \"" + dir
								+ "\" are incorrect and could not be fixed");
					}
					if (policy == DirPermissionCheckPolicy.IGNORE_ALL) {
						LOG.info("Ignoring dir %s permissions discrepancy", dir);
						break;
					}
					// Under SECURE_FIX_MINOR, status 2 is not fixed automatically. The directory
					// is collected, and all collected directories are reported together after the
					// loop.
					if (status == 2
							&& policy == DirPermissionCheckPolicy.SECURE_FIX_MINOR) {
						LOG.error("Fixing of dir %s permissions not confirmed", dir);
						badDirs.add(dir);
						break;
					}
					// For example, under SECURE_FIX_ALL a status of 3 reaches here, the fix runs,
					// and the loop tests again. A 0 then logs "fixed", and another 3 throws
					// PssDbInitException.
					LOG.warn("Attempting to fix %s dir permissions [%s]...", dir,
							policy == DirPermissionCheckPolicy.SECURE_FIX_ALL ? "user confirmed" : "auto");
					try {
						// A failed fix run is only logged, because the recheck that follows
						// decides the outcome.
						ProcessUtils.execForeground(fixCmd);
					} catch (Exception e) {
						LOG.error(e, "Error running pg_dir_test in config dir fix mode");
					}
					// Go back round and recheck the dir
					repeat = true;
					break;
				default:
					throw new PssDbInitException("Unexpected status testing permissions of directory \"" + dir
							+ "\" " + status);

				}
			} while (repeat);
		}
		// Reported only after every directory has been checked, so one exception lists all
		// directories left for the user to confirm.
		if (!badDirs.isEmpty()) {
			throw new DirectoryPermissionException(badDirs);
		}
	}

	public static void checkDbDir(File dbDir, boolean fix)
			throws PssDbInitException {
		ProcessCommand testCmd;
		ProcessCommand fixCmd;
		switch (platform) {
		case Linux:
		case MacOS:
			// On Linux and MacOS nothing is checked unless fix is requested. On Windows the
			// directory is always tested (-t), but no fix command exists there.
			if (!fix)
				return;
			testCmd = ProcessCommand.withArgs(getExternalAppPath("pg_dir_test"),
					"-D", dbDir.toString());
			fixCmd = ProcessCommand.withArgs(getExternalAppPath("pg_dir_test"),
					"-f", "-D", dbDir.toString());
			break;
		case Windows:
			testCmd = ProcessCommand.withArgs(getExternalAppPath("pg_dir_test"),
					"-t", "-D", '"' + dbDir.toString() + '"');
			fixCmd = null;
			break;
		default:
			throw new UnsupportedOperationException();
		}
		boolean repeat = false;
		do {
			int status;
			try {
				status = ProcessUtils.execForeground(testCmd);
			} catch (Exception e) {
				LOG.error(e, "Error running pg_dir_test in test mode");
				// A failure to run the helper is handled like status 1, which always throws below.
				status = 1;
			}
			switch (status) {
			case 0:
				// Dir perms OK
				if (repeat) {
					LOG.info("DB dir permissions fixed");
				}
				repeat = false;
				break;
			case 1:
				throw new PssDbInitException(
						"Unexpected error testing permissions of database directory \"" + dbDir
								+ "\"");
			// Status 2 means wrong permissions. The fix runs once, and a second status 2 after it
			// throws. On Windows it throws at once, because fixCmd is null.
			case 2:
				if (repeat) {
					LOG.error("Attempt to fix DB dir permissions failed");
					throw new PssDbInitException("The permissions of database directory \""
							+ dbDir + "\" are incorrect and could not be fixed");
				}
				if (fixCmd == null) {
					LOG.error("Fixing of DB dir permissions disabled");
					throw new PssDbInitException(
							"The permissions of database directory \"" + dbDir
									+ "\" are incorrect and automatic fixing is disabled");
				}
				LOG.warn("Attempting to fix DB dir permissions...");
				try {
					ProcessUtils.execForeground(fixCmd);
				} catch (Exception e) {
					LOG.error(e, "Error running pg_dir_test in fix mode");
				}
				// Go back round and recheck the dir
				repeat = true;
				break;
			}
		} while (repeat);

	}

	public static void setPgPassPermissions(File pgPass)
			throws IOException {
		switch (platform) {
		case Linux:
		case MacOS:
			// The permission set is replaced with owner read and write only (mode 0600), which
			// libpq requires before it will use a password file.
			Set<PosixFilePermission> perms = new HashSet<>();
			perms.add(PosixFilePermission.OWNER_READ);
			perms.add(PosixFilePermission.OWNER_WRITE);
			Files.setPosixFilePermissions(pgPass.toPath(), perms);
			break;
		case Windows:
			// Not required
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Open specified folder on the platform desktop
	 */
	public static void openFolder(File dir) throws IOException {
		try {
			switch (platform) {
			case Windows:
				ProcessUtils
						.execBackground(
								ProcessCommand.withArgs("explorer.exe", '"' + dir.getAbsolutePath() + '"'),
								null, null);
				break;
			default:
				// Other platforms use java.awt.Desktop and report a missing desktop or OPEN action
				// as an IOException.
				if (!Desktop.isDesktopSupported())
					throw new IOException("Desktop not supported");
				Desktop desktop = Desktop.getDesktop();
				if (!desktop.isSupported(Desktop.Action.OPEN))
					throw new IOException("Desktop open not supported");
				desktop.open(dir);
				break;
			}
		} catch (Throwable e) {
			throw new IOException("Unable to open folder: " + dir, e);
		}
	}

	/**
	 * Open specified folder on the platform desktop, showing a particular file if possible
	 */
	public static void openFolderAndSelectFile(File file) throws IOException {
		try {
			switch (platform) {
			case Windows:
				// "/select," is passed as its own argument before the path, so Explorer opens the
				// containing folder with the file highlighted. Other platforms can only open the
				// parent folder.
				ProcessCommand cmd = ProcessCommand.withArgs("explorer.exe", "/select,", file.getAbsolutePath());
				LOG.info("Opening file with command: %s", cmd);
				ProcessUtils.execBackground(cmd, null, null);
				break;
			default:
				openFolder(file.getParentFile());
				break;
			}
		} catch (Throwable e) {
			throw new IOException("Unable to open file: " + file, e);
		}
	}

	/**
	 * Open url in the platform desktop browser
	 */
	public static void openBrowser(URI uri) throws IOException {
		try {
			switch (platform) {
			case Windows:
				// Windows opens the browser through WindowsShell. Other platforms need a desktop
				// that supports BROWSE.
				WindowsShell.openBrowser(uri);
				break;
			default:
				if (!Desktop.isDesktopSupported())
					throw new IOException("Desktop not supported");
				Desktop desktop = Desktop.getDesktop();
				if (!desktop.isSupported(Desktop.Action.BROWSE))
					throw new IOException("Desktop open not supported");
				desktop.browse(uri);
				break;
			}
		} catch (Throwable e) {
			throw new IOException("Unable to open browser: " + uri, e);
		}
	}

	/**
	 * Formats a user name in the convention of the given platform. The domain is left out when
	 * null.
	 */
	private static String renderUserDomain(String username, String domain, Platform platform) {
		switch (platform) {
		case Linux:
		case MacOS:
			if (domain == null)
				return username;
			return username + "@" + domain;
		case Windows:
			if (domain == null)
				return username;
			if (domain.indexOf('.') != -1 && domain.length() > 1) {
				// Domain is a complete machine name, not a windows domain
				return username + "@" + domain;
			} else {
				return domain + "\\" + username;
			}
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static String renderUserDomain(String username, String domain) {
		return renderUserDomain(username, domain, platform);
	}

	/** Renders user and domain in the format of the given OS name */
	public static String renderUserDomain(String username, String domain, String osName) {
		// The OS name must be one of the exact names getPlatform accepts, or the call throws.
		return OsUtil.renderUserDomain(username, domain, getPlatform(osName));
	}

	/**
	 * Returns the machine name, or null on error.
	 */
	public static String getMachineName() {
		switch (platform) {
		case Linux:
			try {
				// Linux reads the kernel hostname file and trims it. An empty file gives null,
				// just like a read error.
				return StringUtil.trimToNull(IoUtil.readUtf8File("/proc/sys/kernel/hostname"));
			} catch (IOException e) {
				LOG.error(e, "Error reading hostname");
			}
			break;
		case Windows:
			try {
				return WindowsSystemAuthUtil.machineName();
			} catch (IOException e) {
				LOG.error(e, "Error reading hostname");
			}
			break;
		case MacOS:
			try {
				return MacOSSystemAuthUtil.machineName();
			} catch (IOException e) {
				LOG.error(e, "Error reading hostname");
			}
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return null;
	}

	public static File getPssHwFile() {
		File pssHwFile;
		switch (platform) {
		case Linux:
			// Only a Linux system with this file present returns it. Every other case, including
			// other platforms, returns null.
			final String pssHwFilePath = "/var/pss/.pss-hw";
			pssHwFile = new File(pssHwFilePath);
			if (pssHwFile.exists()) {
				return pssHwFile;
			}
			return null;
		default:
			return null;
		}
	}

	private static File getPlatformConfigDir() {
		switch (platform) {
		case Linux:
			// The dev tree uses a folder under the user's home or the common app data folder,
			// named after the product with a platform suffix. An installed Linux system uses
			// /etc/pss/platform.
			if (RUNNING_IN_DEV_TREE) {
				return FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProduct() + "-platform");
			} else {
				return new File("/etc/pss/platform");
			}
		case Windows:
			if (RUNNING_IN_DEV_TREE) {
				final String commonAppData;
				try {
					commonAppData = WindowsFileSystemUtil.commonAppDataPath();
				} catch (IOException e) {
					throw new Error("Unable to get C:\\ProgramData", e);
				}
				return FileUtil.file(commonAppData,
						InitSettings.getConfigKeyVendor(),
						InitSettings.getConfigKeyProduct() + "Platform");
			} else {
				// An installed Windows system has no platform config folder, so callers get null.
				// An installed MacOS system throws instead.
				return null;
			}
		case MacOS:
			if (RUNNING_IN_DEV_TREE) {
				return FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProduct() + "-platform");
			}
			break;
		default:
			break;
		}
		throw new UnsupportedOperationException();
	}

	public static File getPlatformKeysDir() {
		File dir = getPlatformConfigDir();
		// Returns null where the platform has no config folder, such as an installed Windows
		// system.
		if (dir != null)
			return new File(dir, "keys");
		return null;
	}

	public static File getPlatformTimeZoneIdFile() {
		File dir = getPlatformConfigDir();
		if (dir != null)
			return new File(dir, "tzid");
		return null;
	}

	public static File getPlatformBuiltInKeyFile(String fileName) {
		if (RUNNING_IN_DEV_TREE) {
			// Checked before the platform, so every dev tree, Windows included, uses the sibling
			// pss-keys checkout, resolved against the working directory.
			return FileUtil.file("..", "pss-keys", "platform", fileName);
		}
		switch (platform) {
		case Linux:
			return new File("/usr/lib/pss/platform/keys", fileName);
		case Windows:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static boolean isPlatformEFI() {
		switch (platform) {
		case Linux:
			// EFI boot is detected by the kernel's /sys/firmware/efi directory. This method throws
			// on every platform except Linux.
			return Files.isDirectory(new File("/sys/firmware/efi").toPath());
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * The hardware revision of the current device (e.g. x86_64-efi), or null if not supported.
	 */
	public static String getPlatformHardwareRevision() throws IOException {
		switch (platform) {
		case Linux:
			String arch = System.getProperty("os.arch");
			// Only 64-bit x86 booted through EFI gives a revision. aarch64, and amd64 without EFI,
			// log a warning and return null.
			if ("amd64".equals(arch)) {
				if (isPlatformEFI())
					return "x86_64-efi";
				LOG.warn("Non EFI systems not supported");
			} else {
				LOG.warn("Unsupported arch: %s", arch);
			}
			return null;
		case Windows:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns the device's serial number, or null if not known.
	 */
	public static String getPlatformDeviceSerialNumber() throws IOException {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE)
				return null;
			try {
				// A missing serial file gives null with a warning. Any other read failure
				// propagates as IOException.
				return StringUtil.trimToNull(IoUtil.readUtf8File("/etc/pss/platform/serial"));
			} catch (FileNotFoundException e) {
				LOG.warn("Platform device serial number unknown: %s", e.getMessage());
				return null;
			}
		case Windows:
			return null;
		case MacOS:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns a constraint for the platform device serial number, or null if there is none.
	 */
	public static String getPlatformDeviceSerialNumberRegex() throws IOException {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE)
				return null;
			File dir = new File("/etc/pss/platform");
			// The six-digit constraint applies only when the platform config directory exists, so
			// a plain Linux host has no constraint.
			if (dir.isDirectory()) {
				return "[0-9]{6}";
			}
			return null;
		case Windows:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns an absolute path for the platform change request directory, or null if not available
	 */
	public static File getPlatformChangeRequestDir() {
		switch (platform) {
		case Linux:
			// Change requests are only available on an installed Linux system, as a fixed path
			// under /run/pss.
			return RUNNING_IN_DEV_TREE ? null : new File("/run/pss/media");
		case Windows:
		case MacOS:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns an absolute path for the platform package directory, or null if not available
	 */
	public static File getPlatformPkgDir() {
		switch (platform) {
		case Linux:
			return RUNNING_IN_DEV_TREE ? null : new File("/usr/lib/pkg");
		case Windows:
		case MacOS:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Executes a platform upgrade script using sudo. Params are passed through to the script.
	 */
	public static void executePlatformUpgradeRestart(File script, String... args)
			throws InterruptedException, IOException {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE)
				throw new UnsupportedOperationException();
			String path = script.getAbsolutePath();
			// Make the script executable by others
			ProcessCommand chmod = ProcessCommand.withArgs("chmod", "o+x", path);
			// Ensure the script is executed using sudo
			ProcessCommand cmd = ProcessCommand.withArgs("sudo", path).setDescription("platform-upgrade");
			// Any extra arguments go after the script path on the sudo command line.
			if (args != null)
				cmd.add(args);
			ProcessUtils.execForeground(chmod);
			ProcessUtils.execForeground(cmd);
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/** Copies an upgrade output file to the output folder. */
	public static void copyPlatformOutputFile(File src, File dst) throws InterruptedException, IOException {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE)
				throw new UnsupportedOperationException();
			// The three steps must run in this order: create the destination's parent, copy the
			// file, then sync the filesystem that holds the copy so it reaches the medium.
			ProcessUtils.execForeground(ProcessCommand.withArgs("sudo", "mkdir", "-p", dst.getParentFile().getAbsolutePath())
					.setDescription("mkdir-platform-output"));
			ProcessUtils.execForeground(ProcessCommand.withArgs("sudo", "cp", src.getAbsolutePath(), dst.getAbsolutePath())
					.setDescription("cp-platform-output-file"));
			ProcessUtils.execForeground(ProcessCommand.withArgs("sudo", "sync", "-f", dst.getAbsolutePath())
					.setDescription("sync-platform-output-file"));
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/** Removes the update job output directory */
	public static void removePlatformOutputDirectory(File dir) throws InterruptedException, IOException {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE)
				throw new UnsupportedOperationException();
			// The whole directory is removed recursively under sudo.
			ProcessUtils.execForeground(ProcessCommand.withArgs("sudo", "rm", "-rf", dir.getAbsolutePath())
					.setDescription("rm-platform-output-dir"));
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns an absolute path to the file used to report status fragments to the platform, or null. The priority
	 * prefixes the file name.
	 */
	public static File getPlatformStatusFile(String name, int priority) {
		final File dir;
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE)
				return null;
			dir = new File("/run/pss/ec-status/");
			if (!dir.isDirectory())
				return null;
			// The priority comes first, so names sort by it. For example, priority 10 and name
			// "db" give /run/pss/ec-status/10_ followed by StringUtil.toSafeFileName("db").
			return new File(dir, priority + "_" + StringUtil.toSafeFileName(name));
		case Windows:
			return null;
		case MacOS:
			if (RUNNING_IN_DEV_TREE)
				return null;
			throw new UnsupportedOperationException();
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static boolean isPlatformStatusAvailable() {
		switch (platform) {
		case Linux:
			// The dev tree reports status as available so the canned text in getPlatformStatus can
			// be shown without the platform script.
			if (RUNNING_IN_DEV_TREE)
				return true;
			File exe = new File("/usr/libexec/pss/ec-status.sh");
			File dir = new File("/run/pss/ec-status/");
			// All three must hold: the status script exists and is executable, and its fragment
			// directory exists.
			return exe.exists() && exe.canExecute() && dir.isDirectory();
		case Windows:
			return false;
		case MacOS:
			return false;
		default:
			throw new UnsupportedOperationException();
		}

	}

	/** Returns the platform status */
	public static String getPlatformStatus() {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE)
				return "Fake status\nFake status line 2\n" + (char) 0x25cf + " Line with crazy black circle\n        Key 1: value 1\n   Long key 2: value 2\n"
						+ "Really quite a long line to say several things that the user might want to know about the platform\n";
			try {
				ProcessUtils.CaptureFilterFactory stdout = new ProcessUtils.CaptureFilterFactory();
				// Runs the status script under sudo with the fragment directory and captures its
				// stdout, which is returned as UTF-8 text.
				ProcessUtils.execForeground(
						ProcessCommand.withArgs("sudo", "/usr/libexec/pss/ec-status.sh", "--fragment-dir", "/run/pss/ec-status/")
								.setDescription("ec-status"),
						stdout.singleton(), null, true, true, true);
				return stdout.utf8();
			} catch (InterruptedException | IOException e) {
				LOG.error(e, "Error reading platform status");
				// A failed run returns the literal "Error!" in place of status text instead of
				// throwing.
				return "Error!";
			}
		default:
			throw new UnsupportedOperationException();
		}
	}

	/** Returns a controller that can create and close a firewall port, or null if not available. */
	public static FirewallPortController getPlatformFirewallPortController(int port, String desc) {
		switch (platform) {
		case Linux:
			// No firewall controller exists in the dev tree or on Windows and MacOS, so callers
			// must handle null.
			if (RUNNING_IN_DEV_TREE)
				return null;
			return EcFirewallPortController.get(port, desc);
		case Windows:
		case MacOS:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/** Inits the firewall status for the platform */
	public static void initPlatformFirewallStatus() {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE)
				return;
			EcFirewallPortController.initStatus();
			return;
		case Windows:
		case MacOS:
			return;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static String getCodecServerExe() {
		// When sandboxing is on, the sandbox's codec server path is used and the configured
		// executable is not checked.
		if (Sandbox.isSandboxingEnabled()) {
			return Sandbox.codecServerPath();
		}
		String name = OsUtil.getProperty("codec_server.exe");
		// The configured path counts only if the file exists, so a missing binary makes
		// isCodecServerSupported false.
		return new File(name).exists() ? name : null;
	}

	/** True if sandboxing is supported for the OS */
	public static boolean isSandboxingSupported() {
		// Sandboxing needs a Linux system whose distribution ID is not "ubuntu" and that has
		// /opt/pss/usr/lib64. The Windows test comes first, and getOsName reads /etc/os-release on
		// each call.
		return !OsUtil.isWindows() && !"ubuntu".equals(OsUtil.getOsName()) && !OsUtil.isMacOs() && Files.exists(Paths.get("/opt/pss/usr/lib64"));
	}

	/** True if bubblewrap is installed on the host */
	public static boolean isBubblewrapAvailable() {
		Path bwrap = Paths.get("/usr/bin/bwrap");
		// The fixed /usr/bin location must exist and be executable; bwrap elsewhere on the PATH is
		// not looked for.
		return Files.exists(bwrap) && Files.isExecutable(bwrap);
	}


	/** True only if the codecServer subprocess can be used on the current platform */
	public static boolean isCodecServerSupported() {
		return getCodecServerExe() != null;
	}

	/** True if the device supports the interfaces for USB */
	public static boolean isUsbSupported() {
		switch (platform) {
		case Linux:
			// Linux supports USB only when /dev/bus/usb exists. Windows always does and MacOS
			// never does.
			return Files.isDirectory(new File("/dev/bus/usb").toPath());
		case Windows:
			return true;
		case MacOS:
			return false;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * This is similar to {@link #isUsbSupported()} but returns false if the platform has a USB device but there is
	 * no support for detecting when it is connected.
	 */
	public static boolean isUsbDeviceDetectionSupported() {
		switch (platform) {
		case Linux:
			// Only Linux can detect connections, and only where USB itself is supported.
			return isUsbSupported();
		case Windows:
			return false;
		case MacOS:
			return false;
		default:
			throw new UnsupportedOperationException();
		}

	}

	public static boolean isUsbDeviceConnected(String port) {
		switch (platform) {
		case Linux:
			// Connection state and device info come from UnixUsbUtils on Linux. Windows and MacOS
			// answer false or null.
			return UnixUsbUtils.isDeviceConnected(port);
		case Windows:
			return false;
		case MacOS:
			return false;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static UnixUsbUtils.UsbDeviceInfo getUsbDeviceInfo(String port) throws IOException {
		switch (platform) {
		case Linux:
			return UnixUsbUtils.getUsbDeviceInfo(port);
		case Windows:
			return null;
		case MacOS:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/** True if the platform supports the 'Integrated Windows Authentication' method using 'Waffle' */
	public static boolean isWaffleAuthSupported() {
		switch (platform) {
		case Linux:
			return false;
		case Windows:
			return true;
		case MacOS:
			return false;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/** True if the platform supports the SQL Server 'Integrated Security' method */
	public static boolean supportsSqlServerIntegratedSecurity() {
		switch (platform) {
		case Linux:
			return false;
		case Windows:
			return true;
		case MacOS:
			return false;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static String getPermissionWarning() {
		switch (platform) {
		case Linux:
			return "The service must be run as the pssd user who must be a member of the wheel group";
		case Windows:
			return "The service must be run as a user who is in the administrator group for the local machine";
		case MacOS:
			return "The service must be run as a user who is in the admin group for the local machine";
		default:
			return "User does not have permission to run the service [" + platform + "]";
		}
	}

	/**
	 * Create and setup the permissions for the data directory of a new sql server instance
	 * @param dbDir directory to which the file permissions are being applied
	 * @throws IOException If there is an error running the ACL shell commands.
	 * @throws InterruptedException If the thread waiting for the ACL commands to finish is interrupted.
	 */
	public static void createSqlServerDataDirectory(File dbDir) throws InterruptedException, IOException {
		// The directory is created first, on every platform, before any ACL is applied.
		dbDir.mkdirs();
		switch (platform) {
		case Linux:
			// Keeps the first three pieces of the split path. For example, /var/opt/mssql/data
			// splits into ["", var, opt, mssql, data] and gives "/var/opt", on which the mssql
			// user gets rx, while the data directory itself gets rwx.
			String[] rootPathArr = Arrays
					.copyOfRange(dbDir.getAbsolutePath().split("/"), 0, 3); // first two path levels, e.g. /var/opt
			String baseDirPath = String.join("/", rootPathArr);
			ProcessCommand basePermissionsCmd = ProcessCommand.withArgs("setfacl", "-m", "u:mssql:rx", baseDirPath);
			ProcessUtils.execForeground(basePermissionsCmd);
			ProcessCommand dbPermissionsCmd = ProcessCommand.withArgs("setfacl", "-m", "u:mssql:rwx",
					dbDir.getAbsolutePath());
			ProcessUtils.execForeground(dbPermissionsCmd);
			break;
		case Windows:
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Checks if the SQL Server service is active.
	 * @return True if sql is active.
	 * @throws InterruptedException If the thread waiting for the systemctl commands to finish is interrupted.
	 * @throws IOException If there is an error running the shell commands.
	 */
	public static boolean isSqlServerActive() throws InterruptedException, IOException {
		switch (platform) {
		case Linux:
			// Only checked via systemctl outside a docker environment
			if (!isDockerEnv() && isSystemctlInstalled()) {
				ProcessCommand isActiveCmd = ProcessCommand.withArgs("systemctl", "is-active", "--quiet",
						"mssql-server.service");
				// systemctl is-active --quiet exits with 0 only when the unit is active.
				return ProcessUtils.execForeground(isActiveCmd) == 0;
			} else {
				// Cannot be checked
				return false;
			}
		case Windows:
			// Assumed active
			return true;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Attempts to start the SQL Server service (or process, if in a docker environment).
	 * @return True if successful.
	 * @throws InterruptedException If the thread waiting for the start command to finish is interrupted.
	 * @throws IOException If there is an error running the shell commands.
	 */
	public static boolean startSqlServer() throws InterruptedException, IOException {
		switch (platform) {
		case Linux:
			// Use systemctl outside a docker environment, otherwise start the process directly
			if (!isDockerEnv() && isSystemctlInstalled()) {
				ProcessCommand startCmd = ProcessCommand.withArgs("systemctl", "start", "--quiet",
						"mssql-server.service");
				return ProcessUtils.execForeground(startCmd) == 0;
			} else {
				final String pwd = "SUDO_PASSWORD_PLACEHOLDER";
				final ProcessUtils.BackgroundProcess process = ProcessUtils
						.execBackground(ProcessCommand.withArgs("/bin/bash", "-c",
								"echo \"" + pwd + "\" | sudo -S -u mssql /opt/mssql/bin/sqlservr"));
				// This only reports whether the launched process is still running right after
				// launch, not whether the server is ready.
				return process.isRunning();
			}
		case Windows:
			// Not started automatically
			return true;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Is the systemctl daemon installed on the system?
	 * @return True if installed.
	 * @throws InterruptedException If the thread waiting for the daemon version command is interrupted.
	 * @throws IOException If there is an error running the version shell command.
	 */
	public static boolean isSystemctlInstalled() throws InterruptedException, IOException {
		switch (platform) {
		case Linux:
			ProcessCommand startCmd = ProcessCommand.withArgs("systemctl", "--version");
			// Presence is judged by "systemctl --version" exiting with 0. Windows always answers
			// false.
			return ProcessUtils.execForeground(startCmd) == 0;
		case Windows:
			return false;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Are we currently running within a docker environment?
	 * @return True if we are.
	 */
	private static boolean isDockerEnv() {
		// A container is recognised only by the /.dockerenv marker file at the filesystem root.
		return new File("/.dockerenv").exists();
	}

	/** Returns the hardware identification for this device, or null if not known */
	public static String computeHardwareId() {
		String hardwareId = null;
		try {
			switch (platform) {
				case Linux:
					hardwareId = PlatformHardwareUtil.computeLinuxHardwareId();
					break;
				case Windows:
					hardwareId = PlatformHardwareUtil.computeWindowsHardwareId();
					break;
				case MacOS:
					hardwareId = PlatformHardwareUtil.computeMacHardwareId();
					break;
				default:
					// The unsupported-platform exception is not caught by the handler below and
					// still propagates.
					throw new UnsupportedOperationException();
			}
		} catch (ComputeHardwareException x) {
			// Hardware id remains unknown
		}
		// Null when the platform helper throws ComputeHardwareException.
		return hardwareId;
	}

	/**
	 * The script file used to configure a static IP on an EC device
	 */
	public static File getEcScriptStaticIpFile() {
		return FileUtil.file(OsUtil.getProperty("ec.scripts.static.ip"));
	}

	/**
	 * The script file used to configure wifi on an EC device
	 */
	public static File getEcScriptWifiFile() {
		return FileUtil.file(OsUtil.getProperty("ec.scripts.wifi"));
	}

	public static String getRedactionFontDir() {
		return OsUtil.getProperty("redact.text.fontdir");
	}

	public static List<File> getConfigFiles(String passFileName) throws FileNotFoundException {
		ArrayList<File> files = new ArrayList<>();

		// The app config file is always listed, even if it does not exist yet. The key file is
		// added only when present.
		files.add(getAppConfigFile());

		File keyFile = CoreKeyEncryptor.getKeyFile();
		if (keyFile.exists()) {
			files.add(keyFile);
		}

		if (passFileName != null) {
			File configDir = getAppConfigDir();
			File passFile = new File(configDir, passFileName);
			// A named pass file must exist in the app config folder, which follows any redirect.
			// Otherwise the whole list fails.
			if (!passFile.exists()) {
				throw new FileNotFoundException(
						"Advanced settings file specifies a pass file but one could not be found at the provided location.");
			}
			files.add(passFile);
		}

		return files;
	}

	/*
	 * Determine the default trust store type for the platform.
	 *
	 * <p>An empty string uses the JVM's default store type.
	 */
	public static String getDefaultTrustStoreType() {
		switch (platform) {
			case Linux:
			case MacOS:
				// Linux and MacOS return "" so the JVM's default store type is used. Windows uses
				// the WINDOWS-ROOT keystore type, which gives access to the system root
				// certificate store.
				return "";
			case Windows:
				//Returning the root Windows store. It can be interrogated with e.g. 'certmgr.msc' windows desktop
				return "WINDOWS-ROOT";
			default:
				throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns the location of the mkpss2eeprom exe for production, in the app config directory
	 */
	public static File productionMode_getMkPss2EepromExe() throws FileNotFoundException {
		String filename;
		switch (platform) {
			case Linux:
			case MacOS:
				filename = "mkpss2eeprom";
				break;
			case Windows:
				filename = "mkpss2eeprom.exe";
				break;
			default:
				throw new UnsupportedOperationException();
		}
		// This copy is looked for in the app config folder, apart from the "mkpss2eeprom.tool"
		// install path set up in the static initializer.
		return new File(getAppConfigDir(), filename);
	}

	/**
	 * Reads the os-release file and returns the ID field value.
	 *
	 * @return the distribution ID, or "linux" if the file cannot be read
	 */
	private static String getLinuxOsId() {
		// os-release lines such as ID=ubuntu are in key=value form, so java.util.Properties can
		// parse them. Any IOException gives "linux", and a file without an ID line gives null.
		try (InputStream input = new FileInputStream("/etc/os-release")) {
			Properties prop = new Properties();

			prop.load(input);

			return prop.getProperty("ID");
		} catch (IOException ex) {
			return "linux";
		}
	}

	/**
	 * Returns the FIPS working directory to be used by the fips client.
	 *
	 * @return File pointing to the directory FIPS is installed in.
	 */
	public static File getFipsWorkingDirectory() {
		// during development, we use the pss-fips/dist directory
		return RUNNING_IN_DEV_TREE ? new File("../pss-fips/dist") : new File(getProperty(EXE_PATH_PREFIX)).getAbsoluteFile();
	}

	/**
	 * Returns the name of the plugin to be used by the fips client.
	 *
	 * @return the name of the plugin
	 */
	public static String getFipsExecutable() {
		// Only the file name is returned. Callers pair it with getFipsWorkingDirectory to locate
		// it.
		return "pss-fips.jar";
	}

	/**
	 * Returns the path of pss-bas.jar.
	 *
	 * @return the path of pss-bas.jar in the install directory, or, if in the development tree,
	 *     in pss-bas/build/mvn.
	 */
	public static Path getBasJar() {
		// The dev tree path is relative, so it resolves against the working directory. An
		// installed system uses the executable directory from the static initializer.
		return RUNNING_IN_DEV_TREE ? Paths.get("../pss-bas/build/mvn/", "pss-bas.jar") :
				Paths.get(getProperty(EXE_PATH_PREFIX), "pss-bas.jar");
	}
}
