package com.albenex.pss.manager.model.search;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An opaque continuation token of a paged read: the parts (numbers as text) joined and encoded URL-safe, so a
 * client passes it back unchanged. A token that does not decode parses to no parts.
 */
public final class ReadToken {
	private static final String SEPARATOR = ":";

	private ReadToken() {
	}

	public static String build(String... parts) {
		return Base64.getUrlEncoder().withoutPadding()
				.encodeToString(String.join(SEPARATOR, parts).getBytes(StandardCharsets.UTF_8));
	}

	public static String[] parse(String token) {
		if (token == null || token.isEmpty()) {
			return new String[0];
		}
		try {
			String text = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
			return text.split(SEPARATOR, -1);
		} catch (IllegalArgumentException e) {
			return new String[0];
		}
	}
}
