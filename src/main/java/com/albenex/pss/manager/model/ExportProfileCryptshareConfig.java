package com.albenex.pss.manager.model;

import java.util.Arrays;
import java.util.List;

/**
 * The offsite service configuration of an export profile that sends exports through the file transfer service:
 * the recipients (e-mail addresses, as the user entered them: separated by commas, semicolons or white space).
 */
public class ExportProfileCryptshareConfig {
	public String recipients;

	/**
	 * The recipients one by one, without blanks.
	 */
	public List<String> recipientsAsList() {
		if (recipients == null) {
			return List.of();
		}
		return Arrays.stream(recipients.split("[,;\\s]+")).map(String::trim).filter(s -> !s.isEmpty()).toList();
	}
}
