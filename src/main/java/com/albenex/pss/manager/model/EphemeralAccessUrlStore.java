package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.TemporaryAccessUrl.AccessUrlType;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access links that live in memory only, such as the live view links of streaming devices, and
 * the auth tokens handed out after the password of a protected link was given.
 *
 * <p>Links are found by their url path. Expired links and tokens are dropped when they are next
 * looked at, so the store needs no timer. Everything is lost when the server stops, which is
 * intended: a restarted server makes new links when devices stream again.
 */
public class EphemeralAccessUrlStore {

	/** How long an auth token for a password protected link stays valid, in milliseconds. */
	public static final long AUTH_TOKEN_LIFETIME_MS = 60L * 60 * 1000;
	private static final int AUTH_TOKEN_LENGTH = 32;

	private final Map<String, TemporaryAccessUrl> urlsByPath = new ConcurrentHashMap<>();
	private final Map<String, AuthToken> tokensByPath = new ConcurrentHashMap<>();

	private record AuthToken(String token, long expiresAtMs) {
	}

	public EphemeralAccessUrlStore() {
	}

	/** The live link with that path, or null if there is none or it has expired. */
	public TemporaryAccessUrl getForPath(String urlPath) {
		if (urlPath == null)
			return null;
		TemporaryAccessUrl url = urlsByPath.get(urlPath);
		if (url != null && url.isExpired()) {
			urlsByPath.remove(urlPath, url);
			tokensByPath.remove(urlPath);
			return null;
		}
		return url;
	}

	/**
	 * The live link of that type to the device of the controller for that recipient, or null if
	 * there is none or it has expired.
	 */
	public TemporaryAccessUrl getForController(DeviceController controller, AccessUrlType type, AuditUser recipient) {
		if (controller == null)
			return null;
		return getForDevice(controller.getDevice(), type, recipient);
	}

	private TemporaryAccessUrl getForDevice(Device device, AccessUrlType type, AuditUser recipient) {
		List<TemporaryAccessUrl> urls = findAll(device, type, recipient);
		return urls.isEmpty() ? null : urls.get(0);
	}

	private List<TemporaryAccessUrl> findAll(Device device, AccessUrlType type, AuditUser recipient) {
		List<TemporaryAccessUrl> result = new ArrayList<>();
		if (device == null)
			return result;
		for (TemporaryAccessUrl url : new ArrayList<>(urlsByPath.values())) {
			if (url.isExpired()) {
				urlsByPath.remove(url.getUrlPath(), url);
				tokensByPath.remove(url.getUrlPath());
				continue;
			}
			if (url.getType() == type && sameDevice(url.getLiveViewDevice(), device)
					&& sameUser(url.getRecipientUser(), recipient)) {
				result.add(url);
			}
		}
		return result;
	}

	/**
	 * Makes a new link of that type to the device for that recipient, valid for timeoutMs
	 * milliseconds from now.
	 */
	public TemporaryAccessUrl createUrl(AccessUrlType type, Device device, AuditUser recipient, long timeoutMs) {
		TemporaryAccessUrl url = TemporaryAccessUrl.createEphemeral(type, device, recipient, expiryFromNow(timeoutMs));
		// A clash of two random 32 character paths is not expected, but never hand out a path twice.
		while (urlsByPath.putIfAbsent(url.getUrlPath(), url) != null) {
			url.createPath();
		}
		return url;
	}

	/**
	 * Makes sure the device has a link of that type for the recipient that is valid for timeoutMs
	 * milliseconds from now. Existing links keep their path and get the new expiry, which may be
	 * shorter than before (when a device stops streaming); a link is made if there is none.
	 */
	public void checkAndRefreshLinks(Device device, AccessUrlType type, AuditUser recipient, long timeoutMs) {
		List<TemporaryAccessUrl> existing = findAll(device, type, recipient);
		if (existing.isEmpty()) {
			createUrl(type, device, recipient, timeoutMs);
		} else {
			Date expiry = expiryFromNow(timeoutMs);
			for (TemporaryAccessUrl url : existing) {
				url.setExpiryDate(expiry);
			}
		}
	}

	/** Forgets the link with that path and its auth token. */
	public void remove(String urlPath) {
		if (urlPath != null) {
			urlsByPath.remove(urlPath);
			tokensByPath.remove(urlPath);
		}
	}

	/**
	 * Makes a new auth token for the link, replacing any earlier one. The caller gives it to a
	 * client that has proved it knows the password of the link.
	 */
	public String createAuthToken(TemporaryAccessUrl accessUrl) {
		String token = StringUtil.generateSecureRandom(AUTH_TOKEN_LENGTH);
		tokensByPath.put(accessUrl.getUrlPath(), new AuthToken(token, DateUtil.currentTimeMillis() + AUTH_TOKEN_LIFETIME_MS));
		return token;
	}

	/** The valid auth token of the link, or null if none was made or it has expired. */
	public String getAuthToken(TemporaryAccessUrl accessUrl) {
		if (accessUrl == null || accessUrl.getUrlPath() == null)
			return null;
		AuthToken token = tokensByPath.get(accessUrl.getUrlPath());
		if (token == null)
			return null;
		if (token.expiresAtMs() < DateUtil.currentTimeMillis()) {
			tokensByPath.remove(accessUrl.getUrlPath(), token);
			return null;
		}
		return token.token();
	}

	private static Date expiryFromNow(long timeoutMs) {
		return new Date(DateUtil.currentTimeMillis() + timeoutMs);
	}

	private static boolean sameDevice(Device a, Device b) {
		if (a == null || b == null)
			return a == b;
		if (a.getId() != null && b.getId() != null)
			return a.getId().equals(b.getId());
		return a == b;
	}

	private static boolean sameUser(AuditUser a, AuditUser b) {
		if (a == null || b == null)
			return a == b;
		if (a.getId() != null && b.getId() != null)
			return a.getId().equals(b.getId());
		return Objects.equals(a, b);
	}
}
