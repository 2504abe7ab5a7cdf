/*
 * Holds a username, domain and password as a char array, so the password can be overwritten in
 * place once it is no longer needed. Static factories create each kind of credential; the domain
 * always starts as null. clearPassword and clear wipe the password array and replace it with one
 * shared empty array.
 */
package com.albenex.pss.manager.auth;

import com.albenex.pss.manager.util.OsUtil;

import java.io.Serializable;
import java.util.Arrays;

public class Credentials implements Serializable {

	private static final long serialVersionUID = 675929715575192658L;
	
	private static final String EMPTY_USERNAME = "";
	/**
	 * Shared by every instance after clearing. Filling an empty array changes nothing, so sharing
	 * it is harmless.
	 */
	private static final char[] EMPTY_PASSWORD = new char[0];

	public static Credentials forNewUser() {
		return new Credentials(EMPTY_USERNAME, null, EMPTY_PASSWORD);
	}
	
	public static Credentials forAppUser(String username, char[] password) {
		return new Credentials(username, null, password);
	}
	
	/**
	 * The password stays null until ensurePasswordSet or clearPassword replaces it with the empty
	 * array.
	 */
	public static Credentials forAppUser(String username) {
		return new Credentials(username, null, null);
	}
	
	public static Credentials forAnonymousAppUser(char[] password) {
		return new Credentials(null, null, password);
	}

	/**
	 * Copies only the username and domain. The source keeps its own password array untouched, and
	 * the copy ends up with the empty password.
	 */
	public static Credentials withClearPassword(Credentials credentials) {
		Credentials newCredentials = new Credentials(credentials.username, credentials.domain, null);
		newCredentials.clearPassword();
		
		return newCredentials;		
	}

	private String username;
	private String domain;
	private char[] password;
	
	private Credentials(String username, String domain, char[] password) {
		this.username = username;
		this.domain = domain;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}
	
	public String getDomain() {
		return domain;
	}
	
	/**
	 * Returns the internal array itself. overwritePassword later fills this same array, including
	 * any copy a caller still holds.
	 */
	public char[] getPassword() {
		return password;
	}
	
	public void ensurePasswordSet() {
		if(password == null) {
			clearPassword();
		}
	}
	
	public void clearPassword() {
		overwritePassword();
		
		password = EMPTY_PASSWORD;
	}
	
	public void overwritePassword() {
		if(password != null) {
            Arrays.fill(password, 'X');			
		}
	}
	
	public void clear() {
		// Sets the username to an empty string rather than null, so toString no longer falls back
		// to "anonymous".
		username = "";
		domain = null;
		clearPassword();
	}	

	@Override
	public String toString() {
		String username = this.username == null ? "anonymous" : this.username;
		
		return OsUtil.renderUserDomain(username, domain);
	}
}
