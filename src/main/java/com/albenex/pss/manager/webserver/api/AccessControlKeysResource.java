/*
 * Serves the shareable key list and its edits. Every method goes through ShareableKeyLogic. Each
 * single-key endpoint resolves its path fingerprint through findKey, so an unknown fingerprint
 * answers 404 before anything changes. The list marks the default key by comparing fingerprints
 * with the default key, which is read once per request. Import, default change and deletion pass
 * the audit session to the logic; the description update does not.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.ShareableKeyLogic;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The shareable (access control) keys that devices and other sites are given, one of them the
 * default. Keys are named by their fingerprint. A key is imported from its private key text
 * (PEM); exporting gives that text back and needs its own permission.
 */
@PssPermissionRequired(PssPermission.ACCESSKEY_VIEW)
public class AccessControlKeysResource extends PssSubResource {

	private static final Log LOG = Log.makeLog();

	/** A key as listed: KeyAdto and whether it is the default key. */
	public static class AccessControlKeyAdto extends KeyAdto {
		/**
		 * True only for the key whose fingerprint equals the default key's fingerprint.
		 */
		public boolean isDefault;

		public AccessControlKeyAdto() {
		}

		AccessControlKeyAdto(Key key, Key defaultKey) {
			description = key.getDescription();
			fingerprint = key.getFingerprint();
			// With no default key set, every key gets false instead of failing on the null
			// default.
			isDefault = defaultKey != null && StringUtil.areEqual(defaultKey.getFingerprint(), key.getFingerprint());
		}
	}

	public AccessControlKeysResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	private ShareableKeyLogic keyLogic() {
		return getLogic().shareableKeyLogic();
	}

	@GET
	public List<AccessControlKeyAdto> getKeys() {
		// The default key is read once, before the stream, so every listed key is compared against
		// the same key.
		Key defaultKey = keyLogic().getDefaultShareableKey();
		return keyLogic().getShareableKeys(true).stream()
				.map(k -> new AccessControlKeyAdto(k, defaultKey)).collect(Collectors.toList());
	}

	/** Imports a key from its private key text (the request body) under the given description. */
	@POST
	@Consumes({MediaType.APPLICATION_OCTET_STREAM, MediaType.TEXT_PLAIN})
	@PssPermissionRequired(PssPermission.ACCESSKEY_EDIT)
	public AccessControlKeyAdto importKey(@QueryParam("description") String description, byte[] keyText) {
		// Both the key text and a non-blank description are required; if either is missing, the
		// request gets the noData answer before the text is parsed.
		if (keyText == null || keyText.length == 0 || StringUtil.isEmpty(description)) {
			throw noData();
		}
		Key key;
		// The body bytes are decoded as UTF-8 and given to Key as a char array. Any
		// RuntimeException from parsing becomes a 400 with errorAccessKeyInvalid, and the cause is
		// only logged, not sent back.
		try {
			key = new Key(description.trim(), new String(keyText, StandardCharsets.UTF_8).toCharArray(), true);
		} catch (RuntimeException e) {
			LOG.error(e, "Could not read the uploaded key");
			throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorAccessKeyInvalid");
		}
		// The fingerprint is only known once the text is parsed, so the duplicate check must come
		// after building the Key. Importing the same private key again, even under another
		// description, gives errorAccessKeyDuplicate.
		if (keyLogic().getShareableKey(key.getFingerprint()) != null) {
			throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorAccessKeyDuplicate");
		}
		keyLogic().addKey(key, getAuditSession());
		// The default key is read after addKey, so isDefault shows the state after the import.
		return new AccessControlKeyAdto(key, keyLogic().getDefaultShareableKey());
	}

	@PUT
	@Path("/{fingerprint}")
	@PssPermissionRequired(PssPermission.ACCESSKEY_EDIT)
	public AccessControlKeyAdto updateKey(@PathParam("fingerprint") String fingerprint, KeyAdto adto) {
		// The body is checked before the lookup, so an unknown fingerprint sent with an empty body
		// answers noData, not 404.
		if (adto == null || StringUtil.isEmpty(adto.description)) {
			throw noData();
		}
		Key key = findKey(fingerprint);
		keyLogic().updateShareableKeyDescription(key, adto.description.trim());
		return new AccessControlKeyAdto(key, keyLogic().getDefaultShareableKey());
	}

	@PUT
	@Path("/{fingerprint}/default")
	@PssPermissionRequired(PssPermission.ACCESSKEY_EDIT)
	public void setDefaultKey(@PathParam("fingerprint") String fingerprint) {
		keyLogic().setDefaultShareableKey(findKey(fingerprint), getAuditSession());
	}

	@DELETE
	@Path("/{fingerprint}")
	@PssPermissionRequired(PssPermission.ACCESSKEY_EDIT)
	public void deleteKey(@PathParam("fingerprint") String fingerprint) {
		keyLogic().deleteShareableKey(findKey(fingerprint), getAuditSession());
	}

	@GET
	@Path("/{fingerprint}/export")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@PssPermissionRequired(PssPermission.ACCESSKEY_EXPORT)
	public Response exportKey(@PathParam("fingerprint") String fingerprint) {
		Key key = findKey(fingerprint);
		// The body is the stored key text as UTF-8. The download name keeps only letters, digits,
		// dot, underscore and hyphen from the description, so "Site A/1" becomes "Site_A_1.pem".
		return Response.ok(key.getKeyText().getBytes(StandardCharsets.UTF_8))
				.header("Content-Disposition", "attachment; filename=\"" + key.getDescription().replaceAll("[^A-Za-z0-9._-]", "_") + ".pem\"")
				.build();
	}

	/**
	 * Shared lookup for every single-key endpoint: a null from the logic becomes 404, so callers
	 * never get null.
	 */
	private Key findKey(String fingerprint) {
		Key key = keyLogic().getShareableKey(fingerprint);
		if (key == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return key;
	}
}
