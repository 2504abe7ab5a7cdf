/*
 * Plain mutable holder that groups an ID token, an access token and a nonce state so they travel
 * together.
 */
package com.albenex.pss.manager.logic.authentication;

public class AuthTokens {
	public String idToken;
	public String accessToken;
	public String nonceState;
	
	public AuthTokens(String idToken, String accessToken, String nonceState) {
		this.idToken = idToken;
		this.accessToken = accessToken;
		this.nonceState = nonceState;
	}
}
