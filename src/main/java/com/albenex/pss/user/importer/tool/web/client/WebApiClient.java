/*
 * Provides the importer's high-level API calls (sign-in, paged listing of users and groups,
 * create, update and delete, roles and audit entries) on top of an HttpClientWrapper. One of the
 * initialise methods must run first: it stores the wrapper, waits for the server and, unless
 * sessionless authentication is used, posts a login. Every later call goes through that stored
 * wrapper, and a non-null limit turns on paging for the list requests.
 */
package com.albenex.pss.user.importer.tool.web.client;

import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.AuditLogEntry;
import com.albenex.pss.user.importer.tool.web.client.model.LoginRequest;
import com.albenex.pss.user.importer.tool.web.client.model.LoginResponse;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.reference.ApiUrls;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebApiClient {
	private static final Log LOG = Log.makeLog();

	private static final int DEFAULT_LIMIT = 1000; // limit to fetch in GET requests.
	private static final int DEFAULT_TIMEOUT_SECS = 120 * 1; // http connection timeout.
	
	private final String apiUrl;
	private final int timeoutSecs;
	private Integer limit;
	private final boolean anonEnabled;
	private HttpClientWrapper httpClient;

	/**
	 * A timeout of zero or less becomes 120 seconds. A null limit stays null and disables paging,
	 * and a limit of zero or less becomes 1000, so 0 gives 1000.
	 */
	public WebApiClient (final String apiUrl, final int timeoutSecs, final Integer limit, final boolean anonEnabled) {
		this.apiUrl = apiUrl;
		this.timeoutSecs = (timeoutSecs <= 0) ? DEFAULT_TIMEOUT_SECS : timeoutSecs;
		if (limit != null) {
			this.limit = limit <= 0 ? DEFAULT_LIMIT : limit;
		}
		this.anonEnabled = anonEnabled;
	}

	/**
	 * Used for API key auth whether Digest or Basic is chosen. With sessionless auth the
	 * credentials go on each request, so no login post is made.
	 */
	public void initialiseDigest (HttpClientWrapper httpClient, boolean sessionlessAuth) throws Throwable {
		initialiseHttpClientAndWaitForConnection(httpClient);

		if (!sessionlessAuth) {
			attemptDigestAuthLogin();
		}
	}

	public void initialiseBasic (HttpClientWrapper httpClient, String username, String password) throws Throwable {
		initialiseHttpClientAndWaitForConnection(httpClient);

		attemptPasswordLogin(username, password);
	}

	/**
	 * Must run before any request method; until then httpClient is null.
	 */
	private void initialiseHttpClientAndWaitForConnection(HttpClientWrapper httpClient) throws Throwable {
		this.httpClient = httpClient;
		this.httpClient.waitForServerReady();
	}

	/**
	 * Initialise the client to authenticate with an API key and secret
	 * @param apikey
	 * @param apisecret
	 * @throws Throwable
	 */
	public void initialiseApiKeyAuth(String apikey, String apisecret, boolean sessionlessAuth, boolean useDigestAuth) throws Throwable {
		initialiseDigest(new HttpClientWrapper(this.apiUrl, this.timeoutSecs, apikey, apisecret, sessionlessAuth, useDigestAuth), sessionlessAuth);
	}

	public void initialisePasswordAuth (String username, String password) throws Throwable {
		initialiseBasic(new HttpClientWrapper(this.apiUrl, this.timeoutSecs), username, password);
	}

	private void attemptDigestAuthLogin() throws Throwable {
		final LoginResponse response = httpClient.post(ApiUrls.getDigestAuthUrl(), null, LoginResponse.class);

		if (!response.isSuccess()) {
			throw new Exception(response.getErrorMessage());
		}
	}

	private void attemptPasswordLogin(String username, String password) throws Exception {
		final LoginRequest request = new LoginRequest();
		request.setUserName(username);
		request.setPassword(password);

		// Opens a public session first, so the cookies and CSRF header it sets go with the login
		// post.
		httpClient.initPublicSession();

		final LoginResponse response = httpClient.post(ApiUrls.getPasswordAuthUrl(), request, LoginResponse.class);
		if (!response.isSuccess()) {
			throw new Exception(response.getErrorMessage());
		}
	}

	/**
	 * Fetches all users or all groups. With a limit, later pages pass the last received id as
	 * lastId. With limit 1000, a first page of 1000 items triggers another request, and a page of
	 * 400 ends the loop. Paging also stops when a page adds nothing new to the set, as judged by
	 * UserOrGroup equality. This prevents an endless loop if the server keeps returning the same
	 * items.
	 */
	public Set<UserOrGroup> getUserOrGroupList(final UserOrGroup.PssUserType type) {
		final String name = type == UserOrGroup.PssUserType.USER ? "users" : "groups";

		LOG.info("Fetching " + name + " list...");

		String limitQuery = limit != null ? "&limit=" + limit : "";
		String userOrGroupQuery = "includeWifiPassword=true&type=" + type + limitQuery;

		UserOrGroup[] usersOrGroupsArray = httpClient.get(ApiUrls.getUserListUrl(), userOrGroupQuery, UserOrGroup[].class);

		final Set<UserOrGroup> usersOrGroups = new HashSet<>(Arrays.asList(usersOrGroupsArray));

		if (limit != null) {
			boolean makeRequest = usersOrGroupsArray.length == limit;

			while (makeRequest) {
				LOG.info("Fetching next " + limit + " " + name + "...");
				userOrGroupQuery = "includeWifiPassword=true&type=" + type + limitQuery + "&lastId=" + usersOrGroupsArray[usersOrGroupsArray.length - 1].getId();
				usersOrGroupsArray = httpClient.get(ApiUrls.getUserListUrl(), userOrGroupQuery, UserOrGroup[].class);

				if (usersOrGroups.addAll(Arrays.asList(usersOrGroupsArray))) {
					makeRequest = usersOrGroupsArray.length >= limit;
				} else {
					makeRequest = false;
				}
			}
		}

		return usersOrGroups;
	}

	/**
	 * Adds the groups into the users set, so items equal under UserOrGroup equality appear once.
	 * The list order follows HashSet iteration, which is unspecified.
	 */
	public List<UserOrGroup> getUserGroupList() {
		final Set<UserOrGroup> users = getUserOrGroupList(UserOrGroup.PssUserType.USER);
		final Set<UserOrGroup> groups = getUserOrGroupList(UserOrGroup.PssUserType.GROUP);

		users.addAll(groups);
		LOG.trace("Received " + users.size() + " results.");
		return new ArrayList<>(users);
	}

	public UserOrGroup createUserOrGroup(UserOrGroup user) {
		// The logged name comes from anonymise(anonEnabled), so the log follows the anonymisation
		// setting.
		LOG.trace("Creating user/group " + user.anonymise(anonEnabled).getUserName() + "...");
		return httpClient.post(ApiUrls.getUserListUrl(), user, UserOrGroup.class);
	}

	public void updateUserOrGroup(UserOrGroup user) {
		LOG.trace("Updating user/group " + user.anonymise(anonEnabled).getUserName() + "...");
		httpClient.put(ApiUrls.getUserUrl(user.getId()), user);
	}

	public void deleteUserOrGroup(final UserOrGroup user) {
		LOG.trace("Deleting user/group " + user.anonymise(anonEnabled).getUserName() + "...");
		httpClient.delete(ApiUrls.getUserUrl(user.getId()));
	}

	public List<Role> getRoleList() {
		LOG.trace("Fetching role list...");

		List<Role> roles = Arrays.asList(httpClient.get(ApiUrls.getRoleListUrl(), Role[].class));

		LOG.trace("Received " + roles.size() + " results.");
		return roles;
	}

	public void createAuditEntry(List<AuditLogEntry> entries) {
		LOG.trace("Creating audit log entry...");
		httpClient.post(ApiUrls.getAuditLogUrl(), entries);
	}

	/**
	 * Sends one MIDDLEWARE_EVENT entry stamped with the local host name and the current time. If
	 * the host name can't be resolved, the failure is only logged and nothing is sent; errors from
	 * the post itself propagate.
	 */
	public void sendAuditEntryWithMessage(String message) {
		try {
			List<AuditLogEntry> auditEntries = new ArrayList<>();

			AuditLogEntry auditLogEntry = new AuditLogEntry();
			auditLogEntry.setMachineName(InetAddress.getLocalHost().getHostName());
			auditLogEntry.setTimeStamp(System.currentTimeMillis());
			auditLogEntry.setEventType("MIDDLEWARE_EVENT");
			auditLogEntry.setMessage(message);

			auditEntries.add(auditLogEntry);

			createAuditEntry(auditEntries);
		} catch (UnknownHostException e) {
			LOG.trace("Error while creating audit entries: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the id of the created role, and throws an Error if the response body is null.
	 */
	public long createRole(String name) throws Throwable {
		LOG.info("Creating role " + name);
		final Role role = new Role();
		role.setName(name);
		Role res = httpClient.post(ApiUrls.getRoleListUrl(), role, Role.class);
		if (res == null) {
			throw new Error("Failed to create role " + name);
		} else {
			return res.getId();
		}
	}
}
