package com.albenex.pss.manager.auth;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import com.sun.security.auth.NTSidGroupPrincipal;
import com.sun.security.auth.UnixNumericGroupPrincipal;
import com.sun.security.auth.UnixNumericUserPrincipal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Operating system login of the server's tools: the JAAS entries of the platform login modules.
 */
public class Authorisation {
	private static final Log LOG = Log.makeLog();

	/** The Windows SID of the local Administrators group. */
	private static final String ADMINISTRATORS_SID = "S-1-5-32-544";

	/**
	 * The operating system user and groups of this process, through the platform's login module, or null when the
	 * login fails.
	 */
	public static Subject getLoginSubject() {
		try {
			return loginIfRequired();
		} catch (LoginException e) {
			LOG.error(e, "Operating system login failed");
			return null;
		}
	}

	/**
	 * The operating system user and groups of this process; throws when the platform's login module refuses.
	 */
	public static Subject loginIfRequired() throws LoginException {
		AppConfigurationEntry entry = OsUtil.getLoginAppConfigurationEntry(false);
		Configuration configuration = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { entry };
			}
		};
		LoginContext context = new LoginContext("pss", new Subject(), null, configuration);
		context.login();
		return context.getSubject();
	}

	/** Logs the principals of the subject. */
	public static void reportSubject(Subject subject) {
		for (Principal principal : subject.getPrincipals()) {
			LOG.info("Login subject principal: %s (%s)", principal.getName(), principal.getClass().getSimpleName());
		}
	}

	/**
	 * Whether the subject is an administrator of this machine: on Windows a member of the local Administrators group;
	 * elsewhere the superuser or a member of the administrators' group (wheel on Linux, admin on macOS), as the
	 * service's permission warning names them.
	 */
	public static boolean isOsAdminSubject(Subject subject) {
		if (subject == null) {
			return false;
		}
		if (OsUtil.isWindows()) {
			return subject.getPrincipals(NTSidGroupPrincipal.class).stream()
					.anyMatch(p -> ADMINISTRATORS_SID.equals(p.getName()));
		}
		if (subject.getPrincipals(UnixNumericUserPrincipal.class).stream().anyMatch(p -> p.longValue() == 0)) {
			return true;
		}
		Long adminGroupId = findGroupId(OsUtil.isMacOs() ? "admin" : "wheel");
		return adminGroupId != null && subject.getPrincipals(UnixNumericGroupPrincipal.class).stream()
				.anyMatch(p -> p.longValue() == adminGroupId);
	}

	/** The id of the named group in /etc/group, or null when there is none. */
	private static Long findGroupId(String groupName) {
		try {
			for (String line : Files.readAllLines(Path.of("/etc/group"))) {
				String[] fields = line.split(":");
				if (fields.length > 2 && fields[0].equals(groupName)) {
					return Long.valueOf(fields[2]);
				}
			}
		} catch (IOException | NumberFormatException e) {
			LOG.warn("Cannot read the group list: %s", e.toString());
		}
		return null;
	}

	/**
	 * JAAS entry of the Unix login module, which takes the user and groups of the running process.
	 */
	public static class UnixLoginModuleAppConfigurationEntry extends AppConfigurationEntry {

		public UnixLoginModuleAppConfigurationEntry(LoginModuleControlFlag controlFlag, boolean debug) {
			super("com.sun.security.auth.module.UnixLoginModule", controlFlag,
					Map.of("debug", Boolean.toString(debug)));
		}
	}

	/**
	 * JAAS entry of the Windows NT login module, which takes the user and groups of the running
	 * process.
	 */
	public static class NTLoginModuleAppConfigurationEntry extends AppConfigurationEntry {

		public NTLoginModuleAppConfigurationEntry(LoginModuleControlFlag controlFlag, boolean debug, boolean debugNative) {
			super("com.sun.security.auth.module.NTLoginModule", controlFlag,
					Map.of("debug", Boolean.toString(debug), "debugNative", Boolean.toString(debugNative)));
		}
	}
}
