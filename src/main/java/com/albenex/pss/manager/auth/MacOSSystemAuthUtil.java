package com.albenex.pss.manager.auth;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;

/**
 * macOS system calls used by the server: the name of the machine.
 */
public class MacOSSystemAuthUtil {

	private MacOSSystemAuthUtil() {
	}

	/**
	 * The local host name of the machine, as scutil reports it.
	 */
	public static String machineName() throws IOException {
		return runForName("scutil", "--get", "LocalHostName");
	}

	private static String runForName(String... command) throws IOException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = IoUtil.readUtf8InputStream(process.getInputStream());
		try {
			if (process.waitFor() != 0) {
				throw new IOException(command[0] + " failed: " + output);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted running " + command[0], e);
		}
		String name = StringUtil.trimToNull(output);
		if (name == null) {
			throw new IOException(command[0] + " gave no machine name");
		}
		return name;
	}
}
