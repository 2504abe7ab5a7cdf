/*
 * Converts between a user's OIDC UUID and the subject string, and parses positive database ids.
 * The parsers return null instead of throwing.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

import java.util.UUID;

final class PssOidcIdentifiers {

	private PssOidcIdentifiers() {
	}

	static String subject(UUID oidcUuid) {
		if (oidcUuid == null)
			throw new IllegalArgumentException("A persistent user OIDC UUID is required");
		return oidcUuid.toString();
	}

	/**
	 * Example: an uppercase UUID is 36 characters long and parses, but toString gives lowercase,
	 * so the method returns null.
	 */
	static UUID oidcUuid(String subject) {
		if (subject == null || subject.length() != 36)
			return null;
		try {
			UUID id = UUID.fromString(subject);
			// Only the canonical string form is accepted
			return id.toString().equals(subject) ? id : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Null, non-numeric, zero and negative input all give null, while "42" gives 42.
	 */
	static Long databaseId(String value) {
		try {
			long id = Long.parseLong(value);
			return id > 0 ? id : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
