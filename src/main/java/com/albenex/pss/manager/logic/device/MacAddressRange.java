package com.albenex.pss.manager.logic.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The range of MAC addresses that share a prefix of whole octets (such as "04" or "04:1a"), as
 * the lowest and highest address in the form the pairing profiles store them: lower case hex
 * octets joined by colons.
 */
public class MacAddressRange {
	private static final int MAC_OCTETS = 6;

	private final MacAddressRangeType type;
	private final String minMacRange;
	private final String maxMacRange;

	/** The prefix is not one to five hex octets. */
	public static class MacAddressRangeParseException extends Exception {
		private static final long serialVersionUID = 1L;

		public MacAddressRangeParseException(String message) {
			super(message);
		}
	}

	/**
	 * @param prefix one to five octets, two hex digits each, separated by ':' or '-' or written
	 *               together
	 */
	public MacAddressRange(String prefix, MacAddressRangeType type) throws MacAddressRangeParseException {
		this.type = type;
		List<String> octets = parseOctets(prefix);
		StringBuilder min = new StringBuilder();
		StringBuilder max = new StringBuilder();
		for (int i = 0; i < MAC_OCTETS; i++) {
			if (i > 0) {
				min.append(':');
				max.append(':');
			}
			if (i < octets.size()) {
				min.append(octets.get(i));
				max.append(octets.get(i));
			} else {
				min.append("00");
				max.append("ff");
			}
		}
		this.minMacRange = min.toString();
		this.maxMacRange = max.toString();
	}

	private List<String> parseOctets(String prefix) throws MacAddressRangeParseException {
		if (prefix == null) {
			throw new MacAddressRangeParseException("Missing " + type + " MAC prefix");
		}
		String hex = prefix.trim().toLowerCase(Locale.ROOT).replace(":", "").replace("-", "");
		if (hex.isEmpty() || hex.length() % 2 != 0 || hex.length() / 2 >= MAC_OCTETS || !hex.matches("[0-9a-f]+")) {
			throw new MacAddressRangeParseException("Invalid " + type + " MAC prefix: " + prefix);
		}
		String sep = prefix.trim().replaceAll("[0-9a-fA-F]", "");
		if (!sep.isEmpty() && sep.length() != hex.length() / 2 - 1) {
			throw new MacAddressRangeParseException("Invalid " + type + " MAC prefix: " + prefix);
		}
		List<String> octets = new ArrayList<>();
		for (int i = 0; i < hex.length(); i += 2) {
			octets.add(hex.substring(i, i + 2));
		}
		return octets;
	}

	public String getMinMacRange() {
		return minMacRange;
	}

	public String getMaxMacRange() {
		return maxMacRange;
	}

	@Override
	public String toString() {
		return type + " " + minMacRange + " - " + maxMacRange;
	}
}
