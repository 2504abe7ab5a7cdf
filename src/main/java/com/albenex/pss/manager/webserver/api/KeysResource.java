package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The shareable keys as a device agent is given them: description, fingerprint and the public key
 * text (OpenSSH form), the same three values ssh/SetShareableKey sends to a device over SSH. The
 * private key text is never sent. Reached through the locator ExternalAgentResource "keys".
 */
@PssPermissionRequired(type = ApiAuthType.DEVICE)
public class KeysResource extends PssSubResource {

	public static class PublicKeyAdto extends KeyAdto {
		public boolean isDefault;

		public PublicKeyAdto() {
		}

		PublicKeyAdto(Key key, Key defaultKey) {
			description = key.getDescription();
			fingerprint = key.getFingerprint();
			publicKey = key.getPublicKeyText();
			isDefault = defaultKey != null && fingerprint.equals(defaultKey.getFingerprint());
		}
	}

	public KeysResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public List<PublicKeyAdto> getKeys() {
		Key defaultKey = getLogic().shareableKeyLogic().getDefaultShareableKey();
		return getLogic().shareableKeyLogic().getShareableKeys(true).stream()
				.map(k -> new PublicKeyAdto(k, defaultKey)).collect(Collectors.toList());
	}

	@GET
	@Path("default")
	public PublicKeyAdto getDefaultKey() {
		Key defaultKey = getLogic().shareableKeyLogic().getDefaultShareableKey();
		if (defaultKey == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return new PublicKeyAdto(defaultKey, defaultKey);
	}

	@GET
	@Path("{fingerprint}")
	public PublicKeyAdto getKey(@PathParam("fingerprint") String fingerprint) {
		Key key = getLogic().shareableKeyLogic().getShareableKey(fingerprint);
		if (key == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return new PublicKeyAdto(key, getLogic().shareableKeyLogic().getDefaultShareableKey());
	}
}
