package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * An asset import that a client (importer/AssetImporter) set up with POST /api/imports and has
 * not started yet: the profile, the owner, the temp directory its files are uploaded into (none
 * for a direct import) and which of the announced files have arrived. Sessions are held in memory
 * by id; one left unstarted for a day is dropped with its temp directory.
 */
class AssetImportUploadSession {

	private static final Duration MAX_AGE = Duration.ofDays(1);
	private static final Map<String, AssetImportUploadSession> SESSIONS = new ConcurrentHashMap<>();

	final String id = UUID.randomUUID().toString();
	final Instant created = Instant.now();
	final ImportProfile profile;
	final PssUserOrGroup owner;
	/** Null for a direct import. */
	final ImportTemp importTemp;
	/** The server folder a direct import reads, as the client named it; when empty, the profile's own folder. */
	String importDir;
	/** The part names the client announced, and those received. */
	final Set<String> expectedFiles;
	final Set<String> receivedFiles = Collections.synchronizedSet(new HashSet<>());

	AssetImportUploadSession(ImportProfile profile, PssUserOrGroup owner, ImportTemp importTemp, List<String> expectedFiles) {
		this.profile = profile;
		this.owner = owner;
		this.importTemp = importTemp;
		this.expectedFiles = expectedFiles == null ? Set.of() : Set.copyOf(expectedFiles);
	}

	boolean isUpload() {
		return importTemp != null;
	}

	boolean allFilesReceived() {
		return receivedFiles.containsAll(expectedFiles);
	}

	static void add(AssetImportUploadSession session, Consumer<ImportTemp> cleanup) {
		// Sessions never started are dropped when the next one is set up.
		Instant oldest = Instant.now().minus(MAX_AGE);
		for (Iterator<AssetImportUploadSession> it = SESSIONS.values().iterator(); it.hasNext();) {
			AssetImportUploadSession old = it.next();
			if (old.created.isBefore(oldest)) {
				it.remove();
				cleanup.accept(old.importTemp);
			}
		}
		SESSIONS.put(session.id, session);
	}

	static AssetImportUploadSession get(String id) {
		return id == null ? null : SESSIONS.get(id);
	}

	static AssetImportUploadSession remove(String id) {
		return id == null ? null : SESSIONS.remove(id);
	}
}
