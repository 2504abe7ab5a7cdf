/*
 * Holds passwords registered per alias and, for each password callback WS-Security passes in,
 * fills in the password stored under that callback's identifier.
 */
package com.albenex.pss.ivr.input.ptz;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * Gives WS-Security the password of a user name for the UsernameToken sent to an ONVIF camera.
 */
public class UTPasswordCallback implements CallbackHandler {

	private final Map<String, String> passwords = new HashMap<>();

	public void setAliasPassword(String alias, String password) {
		// Registering the same alias again replaces its earlier password.
		passwords.put(alias, password);
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof WSPasswordCallback) {
				WSPasswordCallback pc = (WSPasswordCallback) callback;
				String password = passwords.get(pc.getIdentifier());
				// An unknown identifier leaves the callback's password unset rather than failing.
				if (password != null) {
					pc.setPassword(password);
				}
			} else {
				// Callbacks earlier in the array have already been filled when this aborts the
				// loop.
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
