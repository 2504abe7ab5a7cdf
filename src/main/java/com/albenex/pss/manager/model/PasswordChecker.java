package com.albenex.pss.manager.model;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.PasswordStorage;

/**
 * Checks a user's password against the stored hash. A password changed through the central system is not
 * written locally (UserAndGroupLogic evicts the user and sends the new hash to the central server): until the
 * change comes back through replication the local row still holds the old hash, so the new hash is kept here
 * in memory (the "temporary in-memory password") and checked instead. Replication saving the user with a
 * hash other than the old one, or a local change committing, drops it.
 */
public class PasswordChecker {

	private record InMemPassword(String newHash, String oldHash) {
	}

	private final Map<Long, InMemPassword> inMemPasswords = new ConcurrentHashMap<>();

	public boolean isPasswordCorrect(PssUserOrGroup user, Credentials credentials) {
		if (user == null || credentials == null || credentials.getPassword() == null) {
			return false;
		}
		InMemPassword inMem = currentInMemPassword(user);
		String hash = inMem != null ? inMem.newHash() : user.getPasswordHash();
		if (hash == null || hash.isEmpty()) {
			return false;
		}
		try {
			return PasswordStorage.verifyPassword(credentials.getPassword(), hash);
		} catch (PasswordStorage.InvalidHashException e) {
			return false;
		}
	}

	/**
	 * True while the user's password is the in-memory one (the stored row still holds the hash replaced by
	 * a central password change).
	 */
	public boolean usingTempInMemPassword(PssUserOrGroup user) {
		return user != null && currentInMemPassword(user) != null;
	}

	/**
	 * @param committedLocally true when the new hash was written to the local database, false when it went
	 *                         only to the central system
	 */
	public void passwordChanged(PssUserOrGroup user, String oldPasswordHash, boolean committedLocally) {
		if (user.getId() == null) {
			return;
		}
		if (committedLocally) {
			inMemPasswords.remove(user.getId());
		} else {
			inMemPasswords.put(user.getId(), new InMemPassword(user.getPasswordHash(), oldPasswordHash));
		}
	}

	public void userSaved(PssUserOrGroup user) {
		if (user.getId() != null) {
			currentInMemPassword(user);
		}
	}

	private InMemPassword currentInMemPassword(PssUserOrGroup user) {
		if (user.getId() == null) {
			return null;
		}
		InMemPassword inMem = inMemPasswords.get(user.getId());
		if (inMem != null && !Objects.equals(inMem.oldHash(), user.getPasswordHash())) {
			// the stored hash has changed since (replicated back or changed again): the row is current
			inMemPasswords.remove(user.getId(), inMem);
			return null;
		}
		return inMem;
	}
}
