package com.albenex.pss.manager.auth;

import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Windows system calls used by the server: the name of the machine.
 */
public class WindowsSystemAuthUtil {

	private WindowsSystemAuthUtil() {
	}

	/**
	 * The NetBIOS name of the machine, from the environment or, failing that, the local host name.
	 */
	public static String machineName() throws IOException {
		String name = StringUtil.trimToNull(System.getenv("COMPUTERNAME"));
		if (name != null) {
			return name;
		}
		return InetAddress.getLocalHost().getHostName();
	}
}
