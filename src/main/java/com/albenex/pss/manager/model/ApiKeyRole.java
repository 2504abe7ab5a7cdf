/*
 * Defines the fixed roles an API key can hold, each binding one WebServerConfig.AddressFunction
 * and an EnumSet of PssPermission values passed to its constructor. Callers read the required
 * function, test single permissions with hasPermission or read the whole set with getPermissions.
 * SUPER_AGENT is special-cased by identity in hasPermission and isAdmin rather than through its
 * set, so asking per permission and reading the set give different answers for that role. All of
 * this state is built once when the enum class loads and is shared by every caller.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssPermission;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Only SUPER_AGENT and USES_SYSTEM_ROLE pass no permissions, so both get an empty set.
 * hasPermission still returns true for SUPER_AGENT but false for every permission on
 * USES_SYSTEM_ROLE. CAMERA_AGENT, MOBILE_APP, TVM_AGENT, BAS_AGENT and BAS_AGENT_BOOTSTRAP require
 * AddressFunction.DEVICE, and every other constant requires WEB.
 */
public enum ApiKeyRole {
	/** An API Key with full access; no permission checks are done against it. */
	SUPER_AGENT(WebServerConfig.AddressFunction.WEB),

	/** A API Key used by a poller agent to list new recordings. */
	VIDEO_POLLER(
		WebServerConfig.AddressFunction.WEB
		, PssPermission.VIDEO_ACCESS_ALL
		, PssPermission.VIDEO_PLAY_ALL
		, PssPermission.VIDEO_DELETE_ALL
		, PssPermission.VIDEO_EXPUNGE_ALL
		, PssPermission.VIDEO_DOWNLOAD_ALL
		, PssPermission.USER_VIEW_ALL
		, PssPermission.USER_GROUP_VIEW_ALL
		, PssPermission.USER_DELETE_ALL
		, PssPermission.USER_CREATE
		, PssPermission.USER_GROUP_CREATE
		, PssPermission.VIEW_PRERECORDINGS
		, PssPermission.ROLES_VIEW
		, PssPermission.ROLES_EDIT
		, PssPermission.USER_ASSIGN_SAME_TIER_ROLES
		, PssPermission.USER_ASSIGN_HIGHER_PRIVILEGE_ROLES
		, PssPermission.GROUP_FIELDS_VIEW_1
		, PssPermission.GROUP_FIELDS_VIEW_2
		, PssPermission.GROUP_FIELDS_VIEW_3
		, PssPermission.GROUP_FIELDS_VIEW_4
		, PssPermission.GROUP_FIELDS_VIEW_5
		, PssPermission.GROUP_FIELDS_VIEW_6
		, PssPermission.GROUP_FIELDS_VIEW_7
		, PssPermission.GROUP_FIELDS_VIEW_8
		, PssPermission.GROUP_FIELDS_VIEW_9
		, PssPermission.GROUP_FIELDS_VIEW_10
		, PssPermission.GROUP_FIELDS_VIEW_11
		, PssPermission.GROUP_FIELDS_VIEW_12
		, PssPermission.GROUP_FIELDS_VIEW_13
		, PssPermission.GROUP_FIELDS_VIEW_14
		, PssPermission.GROUP_FIELDS_VIEW_15
		, PssPermission.GROUP_FIELDS_VIEW_16
		, PssPermission.GROUP_FIELDS_VIEW_17
		, PssPermission.GROUP_FIELDS_VIEW_18
		, PssPermission.GROUP_FIELDS_VIEW_19
		, PssPermission.GROUP_FIELDS_VIEW_20
	),

	/** An API Key used by a camera agent to link to this server. Cannot be used on the web interface. */
	CAMERA_AGENT(WebServerConfig.AddressFunction.DEVICE, PssPermission.EXTERNAL_AGENT_CONNECT),

	/** An API Key used for access by the DMZ export server. */
	DMZ_EXPORT_SERVER(WebServerConfig.AddressFunction.WEB, PssPermission.EXPORT_DMZ_RETRIEVE, PssPermission.EXPORT_DMZ_POST_AUDIT_EVENTS),

	/** An API Key used for access by the native authentication client */
	AUTHENTICATION_CLIENT(WebServerConfig.AddressFunction.WEB, PssPermission.NATIVE_USER_AUTHENTICATE),
	/** An API Key to be used by the User Import tool. */
	USER_IMPORT_TOOL(
		WebServerConfig.AddressFunction.WEB
		, PssPermission.USER_VIEW_ALL
		, PssPermission.USER_GROUP_VIEW_ALL
		, PssPermission.USER_CHANGE_TOUCH_ASSIGN_ALL
		, PssPermission.USER_ENABLE_ALL, PssPermission.USER_DISABLE_ALL
		, PssPermission.USER_EDIT_DISPLAY_NAME_ALL
		, PssPermission.USER_GROUP_EDIT_DISPLAY_NAME_ALL
		, PssPermission.USER_ENFORCE_PASSWORD_CHANGE_ALL
		, PssPermission.USER_UNENFORCE_PASSWORD_CHANGE_ALL
		, PssPermission.USER_ADD_NETWORK_ALL
		, PssPermission.USER_GROUP_ADD_NETWORK_ALL
		, PssPermission.USER_EDIT_NETWORK_ALL
		, PssPermission.USER_GROUP_EDIT_NETWORK_ALL
		, PssPermission.USER_REMOVE_NETWORK_ALL
		, PssPermission.USER_GROUP_REMOVE_NETWORK_ALL
		, PssPermission.USER_CHANGE_PASSWORD_ALL
		, PssPermission.USER_SET_PASSWORD_FOR_NEW
		, PssPermission.USER_EDIT_SHARING_ALL
		, PssPermission.USER_GROUP_EDIT_SHARING_ALL
		, PssPermission.USER_EDIT_ROLES_ALL
		, PssPermission.USER_GROUP_EDIT_ROLES_ALL
		, PssPermission.USER_CREATE, PssPermission.USER_GROUP_CREATE
		, PssPermission.USER_EDIT_EMAIL_ALL, PssPermission.USER_EDIT_MOBILE_ALL
		, PssPermission.USER_TEST_EMAIL_NOTIFICATION_ALL, PssPermission.USER_TEST_MOBILE_NOTIFICATION_ALL
		, PssPermission.USER_EDIT_AUTHENTICATION_ID_ALL
		, PssPermission.USER_EDIT_USER_PROPERTY_ALL
		, PssPermission.USER_EDIT_2FA_ANY
		, PssPermission.USER_DELETE_ALL
		, PssPermission.USER_GROUP_DELETE_ALL
		, PssPermission.USER_EDIT_EXTERNAL_APP_CONFIG_ALL
		, PssPermission.USER_ASSIGN_HIGHER_PRIVILEGE_ROLES
		, PssPermission.USER_REASSIGN
		, PssPermission.USER_EDIT_GROUPS_ALL
		, PssPermission.USER_GROUP_EDIT_GROUPS_ALL
		, PssPermission.USER_VIEW_PERM_REPORT_ALL
		, PssPermission.USER_GROUP_VIEW_PERM_REPORT_ALL
		, PssPermission.USER_VIEW_BLUETOOTH_PAIRING_ALL
		, PssPermission.USER_REMOVE_BLUETOOTH_PAIRING_ALL
		, PssPermission.MOBILE_APP_PROVISION_ALL
		, PssPermission.AUDIT_ADD_MIDDLEWARE_EVENT
		, PssPermission.WIFI_PASSWORD_VIEW
		, PssPermission.USER_IMPORT_TOOL_SETTINGS_VIEW
		, PssPermission.USER_IMPORT_TOOL_SETTINGS_EDIT
		, PssPermission.USER_VIEW_DEVICE_AFFINITY_ALL
		, PssPermission.USER_CLEAR_DEVICE_AFFINITY_ALL
		, PssPermission.USER_EDIT_SAME_TIER
		, PssPermission.USER_EDIT_HIGHER_TIER
		, PssPermission.USER_ASSIGN_SAME_TIER_ROLES
		, PssPermission.USER_SEARCH_ANALYTICS_TRACKING_ID
	),

	/** An api key that is used by a system role */
	USES_SYSTEM_ROLE(WebServerConfig.AddressFunction.WEB),

	/** An API key used to connect to the incident manipulator. */
	INCIDENT_MANIPULATOR(
		WebServerConfig.AddressFunction.WEB
		, PssPermission.INCIDENT_CREATE_EMPTY
		, PssPermission.INCIDENT_CREATE_CUSTOM_ANON_SHARE
		, PssPermission.INCIDENT_CREATE_FROM_EVIDENCE
		, PssPermission.INCIDENT_ACCESS_ALL
		, PssPermission.INCIDENT_ACCESS_DELETED_ALL
		, PssPermission.INCIDENT_CHANGE_OWNER_ALL
		, PssPermission.INCIDENT_SHARE_ALL, PssPermission.INCIDENT_VIEW_SHARE_ALL
		, PssPermission.INCIDENT_EDIT_ALL, PssPermission.INCIDENT_PLAY_CLIPS_ALL, PssPermission.INCIDENT_EXPORT_ALL
		, PssPermission.INCIDENT_DELETE_ALL, PssPermission.INCIDENT_PUSH_ALL, PssPermission.INCIDENT_REINSTATE_ALL
		, PssPermission.INCIDENT_PUSH_ALL, PssPermission.INCIDENT_PULL_ALL, PssPermission.INCIDENT_ANON_SHARE_ALL
		, PssPermission.INCIDENT_RESTRICT_ALL
		, PssPermission.INCIDENT_ANON_SHARE_ALL
		, PssPermission.INCIDENT_ADD_ATTACHMENT_ALL, PssPermission.INCIDENT_VIEW_ATTACHMENT_ALL
		, PssPermission.INCIDENT_DELETE_ATTACHMENT_ALL
		, PssPermission.INCIDENT_CLONE_ALL
		, PssPermission.INCIDENT_BULK_EDIT
		, PssPermission.INCIDENT_SEARCH
		, PssPermission.INCIDENT_VIEW_LOCATION_ALL, PssPermission.INCIDENT_EDIT_LOCATION_ALL
		, PssPermission.INCIDENT_VIEW_AUDIT_LOG_ALL
		, PssPermission.VIDEO_ACCESS_ALL
		, PssPermission.VIDEO_ADD_TO_INCIDENT_ALL
		, PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE
		, PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE
		, PssPermission.INCIDENT_ADD_CLIPS
		, PssPermission.VIDEO_LIST_RESTRICTED
		, PssPermission.VIDEO_ADD_TO_INCIDENT_RESTRICTED
		, PssPermission.INCIDENT_LIST_RESTRICTED_ALL
		, PssPermission.INCIDENT_SEARCH_ONLY_SHARED
		, PssPermission.INCIDENT_SEARCH_ONLY_EXTERNAL_LINK
		, PssPermission.INCIDENT_SEARCH_ADVANCED_FILTER
		, PssPermission.INCIDENT_USE_SAVED_SEARCH
		, PssPermission.INCIDENT_VIEW_LOCATION_ALL
		, PssPermission.INCIDENT_EDIT_LOCATION_ALL
		, PssPermission.INCIDENTCLIP_EDIT_BOUNDS_NEW, PssPermission.INCIDENTCLIP_EDIT_BOUNDS_EXISTING
			, PssPermission.INCIDENTCLIP_EDIT_BOUNDS_CLONED
		, PssPermission.INCIDENTCLIP_REDACT_NEW, PssPermission.INCIDENTCLIP_REDACT_EXISTING
			, PssPermission.INCIDENTCLIP_REDACT_CLONED
		, PssPermission.INCIDENTCLIP_DELETE_EXISTING, PssPermission.INCIDENTCLIP_DELETE_CLONED
		, PssPermission.INCIDENTCLIP_EDIT_NOTES_NEW, PssPermission.INCIDENTCLIP_EDIT_NOTES_EXISTING
			, PssPermission.INCIDENTCLIP_EDIT_NOTES_CLONED
		, PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_NEW, PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING
			, PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_CLONED
		, PssPermission.INCIDENTCLIP_SELECT_STREAM_NEW, PssPermission.INCIDENTCLIP_SELECT_STREAM_EXISTING
			, PssPermission.INCIDENTCLIP_SELECT_STREAM_CLONED
		, PssPermission.INCIDENT_CREATE_COMPOSITE_NEW, PssPermission.INCIDENT_CREATE_COMPOSITE_EXISTING
			, PssPermission.INCIDENT_CREATE_COMPOSITE_CLONED
		, PssPermission.INCIDENT_EDIT_COMPOSITE_NEW, PssPermission.INCIDENT_EDIT_COMPOSITE_EXISTING
			, PssPermission.INCIDENT_EDIT_COMPOSITE_CLONED
		, PssPermission.INCIDENT_DELETE_COMPOSITE_NEW, PssPermission.INCIDENT_DELETE_COMPOSITE_EXISTING
			, PssPermission.INCIDENT_DELETE_COMPOSITE_CLONED
		, PssPermission.INCIDENT_CREATE_FROM_INCIDENT
		, PssPermission.INCIDENT_ADD_TO_EXISTING_INCIDENT
		, PssPermission.INCIDENT_ADD_TO_INCIDENT_OWNED
		, PssPermission.INCIDENT_ADD_TO_INCIDENT_SHARED
		, PssPermission.INCIDENT_ADD_TO_INCIDENT_SUPERVISED
		, PssPermission.INCIDENT_ADD_TO_INCIDENT_ALL
		, PssPermission.GROUP_FIELDS_VIEW_1
		, PssPermission.GROUP_FIELDS_VIEW_2
		, PssPermission.GROUP_FIELDS_VIEW_3
		, PssPermission.GROUP_FIELDS_VIEW_4
		, PssPermission.GROUP_FIELDS_VIEW_5
		, PssPermission.GROUP_FIELDS_VIEW_6
		, PssPermission.GROUP_FIELDS_VIEW_7
		, PssPermission.GROUP_FIELDS_VIEW_8
		, PssPermission.GROUP_FIELDS_VIEW_9
		, PssPermission.GROUP_FIELDS_VIEW_10
		, PssPermission.GROUP_FIELDS_VIEW_11
		, PssPermission.GROUP_FIELDS_VIEW_12
		, PssPermission.GROUP_FIELDS_VIEW_13
		, PssPermission.GROUP_FIELDS_VIEW_14
		, PssPermission.GROUP_FIELDS_VIEW_15
		, PssPermission.GROUP_FIELDS_VIEW_16
		, PssPermission.GROUP_FIELDS_VIEW_17
		, PssPermission.GROUP_FIELDS_VIEW_18
		, PssPermission.GROUP_FIELDS_VIEW_19
		, PssPermission.GROUP_FIELDS_VIEW_20
	),

	/** API key used by an edge NVR. */
	VIDEO_EDGE_NVR(WebServerConfig.AddressFunction.WEB, PssPermission.VIDEO_EDGE_NVR),

	/** API Key used by the mobile app. */
	MOBILE_APP(WebServerConfig.AddressFunction.DEVICE, PssPermission.MOBILE_APP_CONFIG_UPDATE, PssPermission.EXTERNAL_AGENT_CONNECT),

	/** API key used by the TVM agent */
	TVM_AGENT(WebServerConfig.AddressFunction.DEVICE, PssPermission.EXTERNAL_AGENT_CONNECT),

	/** API key used by the DEMS Migration tool */
	DEMS_MIGRATION_TOOL(WebServerConfig.AddressFunction.WEB, PssPermission.DEMS_MIGRATION),

	/** API key used by the BAS agent */
	BAS_AGENT(WebServerConfig.AddressFunction.DEVICE, PssPermission.BAS_AGENT_CONNECT),

	/** API key used by the BAS agent when bootstrapping */
	BAS_AGENT_BOOTSTRAP(WebServerConfig.AddressFunction.DEVICE, PssPermission.BAS_BOOTSTRAP),

	/** API key used by API Monitoring tools */
	API_MONITORING(
		WebServerConfig.AddressFunction.WEB
		, PssPermission.VIEW_LIVE_STATS
		, PssPermission.STORAGE_CONFIG_VIEW
		, PssPermission.LICENCES_VIEW
	);

	/**
	 * Set once in the constructor and returned unchanged by getRequiredFunction.
	 */
	private final WebServerConfig.AddressFunction requiredFunction;
	/**
	 * Permissions granted to this constant, built once in the constructor. EnumSet stores them as
	 * bits in enum order, so the order a constant lists them in does not matter and membership
	 * tests are cheap.
	 */
	private final EnumSet<PssPermission> permissions;

	/**
	 * Permissions arrive as varargs so each constant can list them inline; a constant given none
	 * passes an empty array.
	 */
	ApiKeyRole(WebServerConfig.AddressFunction function, PssPermission... permissions) {
		// A Java assert runs only when the JVM is started with -ea. Without it, a null function
		// would be stored and returned by getRequiredFunction.
		assert function != null;
		requiredFunction = function;

		// EnumSet.copyOf on a plain collection throws IllegalArgumentException when the collection
		// is empty, because it cannot find the element type. Zero permissions therefore take the
		// noneOf branch instead. copyOf also collapses repeats, so a permission listed twice in
		// one constant is held once.
		this.permissions = permissions.length == 0 ?
			EnumSet.noneOf(PssPermission.class) : EnumSet.copyOf(Arrays.asList(permissions));
	}

	public WebServerConfig.AddressFunction getRequiredFunction() {
		// Returns the function fixed at construction, for example DEVICE for CAMERA_AGENT and WEB
		// for DMZ_EXPORT_SERVER.
		return requiredFunction;
	}

	/** Checks for whether the permission is granted. SUPER_AGENT is granted every permission. */
	public boolean hasPermission(PssPermission permission) {
		// The identity test comes first, so SUPER_AGENT passes for any argument without consulting
		// its empty set. Other roles do a set lookup: VIDEO_EDGE_NVR.hasPermission(VIDEO_EDGE_NVR)
		// is true, while VIDEO_EDGE_NVR.hasPermission(VIDEO_ACCESS_ALL) is false. A null argument
		// on any other role returns false, as EnumSet.contains does for null.
		return this == SUPER_AGENT || permissions.contains(permission);
	}

	/** If true, no permission checks are done against this key. */
	public boolean isAdmin() {
		// Matches the shortcut in hasPermission; no other constant counts as admin, whatever its
		// set holds.
		return this == SUPER_AGENT;
	}
	/**
	 * Identity test against USER_IMPORT_TOOL; enum constants are singletons, so == is exact.
	 */
	public boolean isUserImportTool() { return this == USER_IMPORT_TOOL; }

	public Set<PssPermission> getPermissions() {
		// Returns the constant's own EnumSet, not a copy, so every caller of this role shares it.
		// For SUPER_AGENT the set is empty even though hasPermission grants everything, so code
		// that iterates this set has to handle that role separately.
		return permissions;
	}
}
