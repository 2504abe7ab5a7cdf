/*
 * Pairs an audit user with a client description, the string that audit entries show as who acted
 * and from where. from() builds the client through getClientName, which reads the request's remote
 * address and X-Forwarded-For header. join then merges the two and uses the static proxy list to
 * strip entries. setTrustedWebProxies replaces that shared static list, and every later join call
 * depends on it.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// Binds together an operator and a client for the sake of audit logging
//
public class AuditSession implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * A null user makes isSystem true, and getUsername falls back to AuditUser.SYSTEM_USER.
	 */
	public final static AuditSession SYSTEM = new AuditSession(null, null); // Standard system audit session
	public final static AuditSession NO_AUDIT = new AuditSession(AuditUser.SYSTEM_USER_NO_AUDIT, null); // In general, not logged (don't use normally)

	public final static String LOCAL_PROXY_SECRET_HDR = "X-PSS-Proxy";
	/**
	 * Computed once when the class is initialised. getClientName compares the request header
	 * against this value.
	 */
	public final static String LOCAL_PROXY_SECRET_VALUE = StringUtil.generateSignature(20);

	/**
	 * Stays null until setTrustedWebProxies finds at least one non-empty entry. While null, join
	 * does no filtering at all.
	 */
	private static List<String> trustedProxies = null; // Just a list of IP-addresses (no port number or other fancy stuff)

	private final AuditUser user;
	private final String client; // If the client is null/empty, we assume it wasn't set (rather than set to empty deliberately)

	public AuditSession(AuditUser user, String client) {
		this.user = user;
		this.client = client;
	}

	@Override
	public String toString() {
		if (!StringUtil.isEmpty(getClient())) {
			return getUsername() + " on " + getClient();
		} else {
			return getUsername();
		}
	}

	public static AuditSession from(AuditUser user, HttpServletRequest req) {
		return new AuditSession(user, getClientName(req));
	}

	/**
	 * The header is read before the address, because the address may be replaced by a configured
	 * proxy name below.
	 */
	public static String getClientName(HttpServletRequest req) {
		String hdr = req.getHeader("X-Forwarded-For");
		String clientAddr = req.getRemoteAddr();
		// Only a loopback caller that also sends the matching header value is renamed. The
		// replacement name comes from the server bundle of the Logic stored in the servlet
		// context.
		if ("127.0.0.1".equals(clientAddr)) {
			// Optional PSS-Proxy secret check
			if (LOCAL_PROXY_SECRET_VALUE.equals(req.getHeader(LOCAL_PROXY_SECRET_HDR))) {
				Logic logic = (Logic)req.getServletContext().getAttribute("PssResource-Logic");
				clientAddr = logic.getServerBundle().getString(UiBundle.Key.CentralProxyName);
			}
		}
		return join(clientAddr, hdr);
	}

	public static String join(String clientAddress, String forwardedFor) {
		if (trustedProxies != null) {
			if (clientAddress != null && !StringUtil.isEmpty(forwardedFor) && isTrustedProxy(clientAddress)) {
				clientAddress = null; // Nuke it
			}
			if (!StringUtil.isEmpty(forwardedFor)) {
				if (forwardedFor.contains(",")) {
					String[] proxies = forwardedFor.split(",");
					StringBuilder sb = new StringBuilder(forwardedFor.length());
					for (String p : proxies) {
						p = p.trim();
						if (sb.length() == 0) {
							sb.append(p); // Always keep the left-most (original) entry
						} else if (!isTrustedProxy(p)) {
							// Not trusted - keep it
							sb.append(',');
							sb.append(p);
						}
					}
					// If we've basically nuked the list, we clear it
					forwardedFor = (sb.length() == 0 ? null : sb.toString());
				} else {
					// Single entry in the list - keep it, trimmed
					forwardedFor = forwardedFor.trim();
				}
			}
		}

		String result;
		if (StringUtil.isEmpty(forwardedFor)) {
			result = clientAddress;
		} else if (StringUtil.isEmpty(clientAddress)) {
			result = forwardedFor;
		} else {
			result = forwardedFor + "," + clientAddress;
		}

		if (result != null) {
			// Example: "0:0:0:0:0:0:0:1" becomes "::1".
			result = result.replace("0:0:0:0:0:0:0", ":"); // Shorten IPv6 loopback
		}
		return result;
	}

	private static boolean isTrustedProxy(String p) {
		// Callers must check trustedProxies for null first. join does this with its outer if.
		return trustedProxies.contains(p.trim());
	}

	public static void setTrustedWebProxies(String trustedWebProxies) {
		// The old list is discarded on every call. Passing null, or a string with no non-empty
		// entries, switches filtering off.
		trustedProxies = null;
		if (trustedWebProxies != null) {
			String[] proxies = trustedWebProxies.split(",");
			for (String p: proxies) {
				if (!StringUtil.isEmpty(p)) {
					if (trustedProxies == null) {
						trustedProxies = new ArrayList<String>();
					}
					trustedProxies.add(p.trim());
				}
			}
		}
	}

	public boolean isSystem() {
		// Will be null if this is created with a null user
		return getUser() == null || getUser().isSystem();
	}

	public PssUserOrGroup getPssUser() {
		return getUser() == null ? null : getUser().getPssUser();
	}

	public String getUsername() {
		// The name is always printed without a prefix.
		return (getUser() == null ? AuditUser.SYSTEM_USER : getUser()).getFullUsername(false);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, so equal sessions hash alike.
		result = prime * result + ((getClient() == null) ? 0 : getClient().hashCode());
		result = prime * result + ((getUser() == null) ? 0 : getUser().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AuditSession other = (AuditSession) obj;
		if (getClient() == null) {
			if (other.getClient() != null)
				return false;
		} else if (!getClient().equals(other.getClient()))
			return false;
		if (getUser() == null) {
			if (other.getUser() != null)
				return false;
		} else if (!getUser().equals(other.getUser()))
			return false;
		return true;
	}

	public AuditUser getUser() {
		return user;
	}

	public String getClient() {
		return client;
	}

}
