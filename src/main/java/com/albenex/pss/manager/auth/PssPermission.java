/*
 * Defines the permission constants, each with a stable database id plus a category, action and
 * relationship, and builds the lookup tables around them once, when the enum class is first
 * initialised. The single static block runs after every constant has been constructed. It first
 * registers rules that tie one permission to one or more others. It then fills the table of
 * permissions granted with admin and a second admin-related set, reduces all database ids to a
 * short hash, and indexes every constant by database id. That last pass throws an Error on a
 * duplicate id or on a duplicate category/action/relationship triple, so a bad constant list stops
 * the class from loading at all.
 */
package com.albenex.pss.manager.auth;

import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.util.CollectionUtil;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

/**
 * Declaration order does not affect what is stored, since persistence goes through dbOrdinal
 * rather than Enum.ordinal(). Reordering constants leaves both the ids and PERMISSIONS_HASH
 * unchanged.
 */
public enum PssPermission {

	;
	/**
	 * Keyed by permission, each value a test over a set of permissions. A LinkedHashMap keeps
	 * insertion order, so iterating it gives entries in the order they were added. It is declared
	 * above the static block, and static initializers run in source order, so it already exists
	 * when the block runs; enum constructors run earlier and cannot refer to it.
	 */
	private static final Map<PssPermission, Predicate<Set<PssPermission>>> AUTO_GRANT_PERMISSIONS = new LinkedHashMap<>();

	/**
	 * Assigned once in the static block to a HashMap that holds null values, so a null from get()
	 * cannot tell a listed permission with no related permission from one not listed; use
	 * containsKey to test membership. The field is public and not final, so any caller can replace
	 * it or change its contents after class initialisation.
	 */
	public static Map<PssPermission, PssPermission> PERMISSION_FOR_ADMIN_GRANT;

	/**
	 * Built in the static block. It holds the first eleven keys of PERMISSION_FOR_ADMIN_GRANT plus
	 * VEHICLE_OPERATE and further recorder, import, settings and login permissions. VIDEO_IMPORT
	 * appears only in that map and ASSET_IMPORT only in this set, so the two collections are not
	 * kept in step automatically.
	 */
	private static HashSet<PssPermission> NON_RECORDER_ADMIN_PERMISSIONS;

	/**
	 * The first ten hex digits of an MD5 over the sorted database ids. It changes whenever a
	 * permission is added or removed or gets a different dbOrdinal, and it is unaffected by
	 * declaration order.
	 */
	public static String PERMISSIONS_HASH;

	/**
	 * Orders by description, ignoring case, so two permissions whose descriptions differ only in
	 * case compare as equal. A sorted set built with this comparator keeps only one of them.
	 */
	public static final Comparator<PssPermission> COMPARE_NAME = (o1, o2) -> o1.getDescription().compareToIgnoreCase(o2.getDescription());

	/**
	 * Persistent id for the permission, independent of the enum's position. It must be unique
	 * across all constants: the static block throws an Error on the first repeat.
	 */
	public final int dbOrdinal;

	/**
	 * Together with action and relationship this forms an identity key. When action is non-null,
	 * no two constants may share all three values, and the static block enforces that rule.
	 */
	private final PssPermissionCategory category;

	private final PssPermissionAction action;

	private final PssPermissionRelationship relationship;

	/**
	 * Reverse index from dbOrdinal to constant, filled for every constant by the static block. It
	 * is complete only once class initialisation has finished.
	 */
	private static final HashMap<Integer, PssPermission> DB_ORDINAL_TO_PERMISSION = new HashMap<>();

	static {
		// Each call names the permission being registered first and the permission or permissions
		// it is tied to after it. Here the separate add, delete and redact clip permissions at
		// each scope are tied back to the single edit-clips permission of the same scope, so one
		// edit permission maps onto three narrower ones.
		splitFrom(XXX_INCIDENT_ADD_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(XXX_INCIDENT_ADD_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
		splitFrom(XXX_INCIDENT_ADD_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
		splitFrom(XXX_INCIDENT_ADD_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);
		splitFrom(XXX_INCIDENT_DELETE_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(XXX_INCIDENT_DELETE_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
		splitFrom(XXX_INCIDENT_DELETE_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
		splitFrom(XXX_INCIDENT_DELETE_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);
		splitFrom(XXX_INCIDENT_REDACT_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(XXX_INCIDENT_REDACT_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
		splitFrom(XXX_INCIDENT_REDACT_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
		splitFrom(XXX_INCIDENT_REDACT_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);
		// Both incident creation permissions are tied to the one create permission.
		splitFrom(INCIDENT_CREATE_FROM_EVIDENCE, XXX_INCIDENT_CREATE);
		splitFrom(INCIDENT_CREATE_EMPTY, XXX_INCIDENT_CREATE);
		// Order matters in this pair. INCIDENT_USE_VIDEO_AS_EVIDENCE is registered from any of the
		// four add-to-incident scopes, and the next call then uses it as the source for the
		// recording permission, forming a two-step chain.
		addIfAny(INCIDENT_USE_VIDEO_AS_EVIDENCE, VIDEO_ADD_TO_INCIDENT_ALL, VIDEO_ADD_TO_INCIDENT_OWNED, VIDEO_ADD_TO_INCIDENT_SUPERVISED, VIDEO_ADD_TO_INCIDENT_SHARED);
		splitFrom(INCIDENT_USE_RECORDING_AS_EVIDENCE, INCIDENT_USE_VIDEO_AS_EVIDENCE);
		// The per-clip bounds, redact, delete, notes and bookmark permissions for new, existing
		// and cloned clips are each tied only to the owned-scope edit, redact or delete
		// permission, never to the shared, supervised or all variants.
		splitFrom(INCIDENTCLIP_EDIT_BOUNDS_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_BOUNDS_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_BOUNDS_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_REDACT_NEW, XXX_INCIDENT_REDACT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_REDACT_EXISTING, XXX_INCIDENT_REDACT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_REDACT_CLONED, XXX_INCIDENT_REDACT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_DELETE_EXISTING, XXX_INCIDENT_DELETE_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_DELETE_CLONED, XXX_INCIDENT_DELETE_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_NOTES_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_NOTES_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_NOTES_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		
		// cloning needs both creating incidents from evidence and access to the incident
		addIfAll(INCIDENT_CLONE_OWNED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_OWNED);
		addIfAll(INCIDENT_CLONE_SHARED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_SHARED);
		addIfAll(INCIDENT_CLONE_SUPERVISED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_SUPERVISED);
		addIfAll(INCIDENT_CLONE_ALL, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_ALL);

		// INCIDENT_ADD_CLIPS is tied to the owned add-clips permission, which was itself tied to
		// the owned edit permission at the top, so this is another chain.
		splitFrom(INCIDENT_ADD_CLIPS,XXX_INCIDENT_ADD_CLIPS_OWNED);

		splitFrom(RECORDER_TOUCH_ASSIGN_MULTI, RECORDER_TOUCH_ASSIGN); 

		// List permissions follow access at the same scope. There is no all-scope list entry in
		// this group, and none in the incident group below.
		splitFrom(VIDEO_LIST_OWNED, VIDEO_ACCESS_OWNED);
		splitFrom(VIDEO_LIST_SHARED, VIDEO_ACCESS_SHARED);
		splitFrom(VIDEO_LIST_SUPERVISED, VIDEO_ACCESS_SUPERVISED);
		
		splitFrom(INCIDENT_LIST_OWNED, INCIDENT_ACCESS_OWNED);
		splitFrom(INCIDENT_LIST_SHARED, INCIDENT_ACCESS_SHARED);
		splitFrom(INCIDENT_LIST_SUPERVISED, INCIDENT_ACCESS_SUPERVISED);
		
		// addIfAny takes a variable number of sources. Quality control accepts any playback
		// permission, for video or for incident clips, at any scope. The same source list is used
		// again further down for screenshots.
		addIfAny(VIDEO_CONTROL_QUALITY, VIDEO_PLAY_ALL, VIDEO_PLAY_OWNED, VIDEO_PLAY_SHARED, VIDEO_PLAY_SUPERVISED,
				 INCIDENT_PLAY_CLIPS_ALL, INCIDENT_PLAY_CLIPS_OWNED, INCIDENT_PLAY_CLIPS_SHARED, INCIDENT_PLAY_CLIPS_SUPERVISED );
		
		// existing reports managers can also see and schedule reports
		splitFrom(SCHEDULED_REPORTS_MANAGE, REPORTS_MANAGE);
		splitFrom(SCHEDULED_REPORTS_VIEW, REPORTS_MANAGE);
		splitFrom(REPORTS_VIEW, REPORTS_MANAGE);

		splitFrom(DOCK_CONTROLLERS_BULK_EDIT, RECORDER_BULK_EDIT);
		
		// Every supervised and all-scope user-management action, plus user creation, is tied to
		// SETTINGS_MANAGE. One permission therefore backs this whole group.
		splitFrom(USER_VIEW_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_VIEW_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_CHANGE_TOUCH_ASSIGN_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_CHANGE_TOUCH_ASSIGN_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_ENABLE_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_ENABLE_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_DISABLE_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_DISABLE_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_DISPLAY_NAME_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_DISPLAY_NAME_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_ENFORCE_PASSWORD_CHANGE_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_ENFORCE_PASSWORD_CHANGE_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_UNENFORCE_PASSWORD_CHANGE_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_UNENFORCE_PASSWORD_CHANGE_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_ADD_NETWORK_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_ADD_NETWORK_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_NETWORK_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_NETWORK_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_REMOVE_NETWORK_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_REMOVE_NETWORK_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_CHANGE_PASSWORD_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_CHANGE_PASSWORD_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_SHARING_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_SHARING_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_ROLES_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_ROLES_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_CREATE,  SETTINGS_MANAGE);

		// These calls tie RECORDER_VIEW_LIVE_ALL and RECORDER_VIEW_SUPERVISED to each other in
		// both directions, and LIVE_ALL is also the source for LIVE_OWNED. Editing either of the
		// paired rules therefore changes what the other depends on.
		addIfAny(RECORDER_VIEW_LIVE_ALL, RECORDER_VIEW_ALL_ASSIGNED, RECORDER_VIEW_SUPERVISED);
		splitFrom(RECORDER_VIEW_ON_DASHBOARD_OWN, RECORDER_VIEW_OWN);
		splitFrom(RECORDER_VIEW_LIVE_OWNED, RECORDER_VIEW_LIVE_ALL);
		splitFrom(RECORDER_VIEW_SUPERVISED, RECORDER_VIEW_LIVE_ALL);

		// anyone with video access permission now has video search
		addIfAny(VIDEO_SEARCH, VIDEO_ACCESS_OWNED, VIDEO_ACCESS_SHARED, VIDEO_ACCESS_SUPERVISED, VIDEO_ACCESS_ALL);
		// Incident search mirrors the video search rule above, accepting any of the four incident
		// access scopes.
		addIfAny(INCIDENT_SEARCH, INCIDENT_ACCESS_OWNED, INCIDENT_ACCESS_SHARED, INCIDENT_ACCESS_SUPERVISED, INCIDENT_ACCESS_ALL);

		// The switch-view, full-screen and manual-record permissions all come from XXX_IVR_INCAR.
		splitFrom(XXX_IVR_SWITCH_VIEW, XXX_IVR_INCAR);
		splitFrom(XXX_IVR_FULL_SCREEN, XXX_IVR_INCAR);
		splitFrom(XXX_IVR_MANUAL_RECORD, XXX_IVR_INCAR);

		splitFrom(USER_EDIT_EMAIL_ALL, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_EMAIL_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(NOTIFICATION_RECEIVE_LOGIN_ANY, SETTINGS_MANAGE);
		splitFrom(NOTIFICATION_RECEIVE_STREAM_ME, SETTINGS_MANAGE);
		splitFrom(NOTIFICATION_RECEIVE_STREAM_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_EXTERNAL_APP_CONFIG_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_EXTERNAL_APP_CONFIG_ALL, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_2FA_ANY, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_2FA_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(USER_TEST_EMAIL_NOTIFICATION_ALL, SETTINGS_MANAGE);
		splitFrom(USER_TEST_EMAIL_NOTIFICATION_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(USER_TEST_MOBILE_NOTIFICATION_ALL, SETTINGS_MANAGE);
		splitFrom(USER_TEST_MOBILE_NOTIFICATION_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_MOBILE_ALL, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_MOBILE_SUPERVISED, SETTINGS_MANAGE);
		// QR-code configuration is tied to the recorder reset permission, not to SETTINGS_MANAGE
		// like its neighbours.
		splitFrom(RECORDER_CONFIGURE_WITH_QR_CODE, RECORDER_RESET );
		
		splitFrom(ROLES_VIEW, SETTINGS_MANAGE);
		splitFrom(ROLES_EDIT, SETTINGS_MANAGE);

		splitFrom(LOGIN_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(LOGIN_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(VIDEO_LIST_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(VIDEO_LIST_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(MESSAGES_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(MESSAGES_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(THEME_RESOURCES_VIEW, SETTINGS_MANAGE);
		splitFrom(THEME_RESOURCES_EDIT, SETTINGS_MANAGE);
		splitFrom(XXX_PLAYER_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(XXX_PLAYER_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(LANGUAGE_VIEW, SETTINGS_MANAGE);
		splitFrom(LANGUAGE_EDIT, SETTINGS_MANAGE);
		splitFrom(MAPS_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(MAPS_SETTINGS_EDIT, SETTINGS_MANAGE);

		// All device, dock controller and edge controller image permissions, the view ones
		// included, come from DEVICE_IMAGES_EDIT rather than from a view permission.
		splitFrom(DEVICE_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
		splitFrom(DOCK_CONTROLLER_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
		splitFrom(DOCK_CONTROLLER_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
		splitFrom(EDGE_CONTROLLER_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
		splitFrom(EDGE_CONTROLLER_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
		
		splitFrom(DEVICE_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(DEVICE_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(DEVICE_PROFILES_VIEW, SETTINGS_MANAGE);
		splitFrom(DEVICE_PROFILES_EDIT, SETTINGS_MANAGE);
		splitFrom(ACCESSKEY_VIEW, SETTINGS_MANAGE);
		splitFrom(ACCESSKEY_EDIT, SETTINGS_MANAGE);
		splitFrom(XXX_IVR_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(XXX_IVR_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(XXX_TVM_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(XXX_TVM_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(STREAMING_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(STREAMING_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(WIFI_PROFILES_VIEW, SETTINGS_MANAGE);
		splitFrom(WIFI_PROFILES_EDIT, SETTINGS_MANAGE);
		splitFrom(BANDWIDTH_RULES_VIEW, SETTINGS_MANAGE);
		splitFrom(BANDWIDTH_RULES_EDIT, SETTINGS_MANAGE);
		splitFrom(AUTO_FETCH_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(AUTO_FETCH_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(SITE_MANAGER_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(SITE_MANAGER_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(CLEARANCE_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(CLEARANCE_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(DELETION_POLICY_VIEW, SETTINGS_MANAGE);
		splitFrom(DELETION_POLICY_EDIT, SETTINGS_MANAGE);
		splitFrom(INCIDENT_EXPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(INCIDENT_EXPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(FILE_EXPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(FILE_EXPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(PASSWORD_COMPLEXITY_VIEW, SETTINGS_MANAGE);
		splitFrom(PASSWORD_COMPLEXITY_EDIT, SETTINGS_MANAGE);
		splitFrom(REPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(REPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(USER_DEFINED_FIELDS_CONFIG_VIEW, SETTINGS_MANAGE);
		splitFrom(USER_DEFINED_FIELDS_CONFIG_EDIT, SETTINGS_MANAGE);
		splitFrom(STORAGE_CONFIG_VIEW, SETTINGS_MANAGE);
		splitFrom(STORAGE_CONFIG_EDIT, SETTINGS_MANAGE);
		splitFrom(WEB_SERVER_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(WEB_SERVER_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(BACKUPS_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(BACKUPS_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(LICENCES_VIEW, SETTINGS_MANAGE);
		splitFrom(LICENCES_EDIT, SETTINGS_MANAGE);
		splitFrom(SERVER_RESTART, SETTINGS_MANAGE);
		splitFrom(XXX_SILOS_VIEW, SETTINGS_MANAGE);
		splitFrom(XXX_SILOS_EDIT, SETTINGS_MANAGE);
		// This is one of the few entries here that accepts either SETTINGS_MANAGE or
		// SETTINGS_MANAGE_ADVANCED. It is also the source for the application-warning dashboard
		// notification further down, which in turn feeds the licence-breach notification.
		addIfAny(SYSTEM_STATUS_VIEW, SETTINGS_MANAGE, SETTINGS_MANAGE_ADVANCED );
		splitFrom(DATABASE_EXPORT, SETTINGS_MANAGE);
		splitFrom(PLATFORM_CHANGE_REQUEST_SUBMIT, SETTINGS_MANAGE);
		
		// Grid status needs the advanced settings permission, unlike the rest of this block.
		splitFrom(GRID_STATUS_VIEW, SETTINGS_MANAGE_ADVANCED );
		splitFrom(UI_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(LOGIN_MODE_EDIT, SETTINGS_MANAGE);
		splitFrom(DEVICE_AUDIT_LOGS_DOWNLOAD, SETTINGS_MANAGE);
		splitFrom(ABOUT_LEGAL_VIEW, SETTINGS_MANAGE);

		// Setting a password for a new user is tied to the all-scope change-password permission,
		// which is itself tied to SETTINGS_MANAGE above, so this reaches SETTINGS_MANAGE in two
		// steps.
		splitFrom(USER_SET_PASSWORD_FOR_NEW, USER_CHANGE_PASSWORD_ALL);
		splitFrom(USER_REASSIGN, SETTINGS_MANAGE);
		
		splitFrom(DEVICE_FIRMWARE_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(DEVICE_FIRMWARE_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(XXX_DEVICE_CREATE_CONFIG_FILE, SETTINGS_MANAGE);
		splitFrom(IMPORT_PROFILE_VIEW, SETTINGS_MANAGE);
		splitFrom(IMPORT_PROFILE_EDIT, SETTINGS_MANAGE);
		
		addIfAny(VIDEO_TAKE_SCREENSHOT, VIDEO_PLAY_ALL, VIDEO_PLAY_OWNED, VIDEO_PLAY_SHARED, VIDEO_PLAY_SUPERVISED,
				 INCIDENT_PLAY_CLIPS_ALL, INCIDENT_PLAY_CLIPS_OWNED, INCIDENT_PLAY_CLIPS_SHARED, INCIDENT_PLAY_CLIPS_SUPERVISED );	

		// The manual-assign permissions accept any of the own, supervised or all assign scopes.
		splitFrom(RECORDER_TOUCH_ASSIGN_ALLOCATED, RECORDER_TOUCH_ASSIGN );
		addIfAny(RECORDER_MANUAL_ASSIGN_SINGLE, RECORDER_ASSIGN_OWN, RECORDER_ASSIGN_SUPERVISED, RECORDER_ASSIGN_ALL);
		addIfAny(RECORDER_MANUAL_ASSIGN_PERMANENT, RECORDER_ASSIGN_OWN, RECORDER_ASSIGN_SUPERVISED, RECORDER_ASSIGN_ALL);

		splitFrom(SHARING_POLICY_VIEW, SETTINGS_MANAGE);
		splitFrom(SHARING_POLICY_EDIT, SETTINGS_MANAGE);
		
		// These single-source calls give the two permission-report views their own rules. The
		// user-group report permissions further down are tied to these two, so they chain through
		// them.
		addIfAny(USER_VIEW_PERM_REPORT_SUPERVISED, USER_VIEW_SUPERVISED);
		addIfAny(USER_VIEW_PERM_REPORT_ALL, USER_VIEW_ALL);
		
		splitFrom(STREAMING_SERVER_VIEW, WIFI_PROFILES_VIEW);
		splitFrom(STREAMING_SERVER_EDIT, WIFI_PROFILES_EDIT);
		splitFrom(DEVICE_TIMECODE_TRACK_VIEW, DEVICE_PROFILES_VIEW);
		splitFrom(DEVICE_TIMECODE_TRACK_EDIT, DEVICE_PROFILES_EDIT);
		
		// Each user-group permission is tied to the user permission with the same action and
		// scope, so group rights follow user rights one for one.
		splitFrom(USER_GROUP_VIEW_ALL, USER_VIEW_ALL);
		splitFrom(USER_GROUP_VIEW_SUPERVISED, USER_VIEW_SUPERVISED);
		splitFrom(USER_GROUP_DELETE_ALL, USER_DELETE_ALL);
		splitFrom(USER_GROUP_DELETE_SUPERVISED, USER_DELETE_SUPERVISED);
		splitFrom(USER_GROUP_EDIT_DISPLAY_NAME_ALL, USER_EDIT_DISPLAY_NAME_ALL);
		splitFrom(USER_GROUP_EDIT_DISPLAY_NAME_SUPERVISED, USER_EDIT_DISPLAY_NAME_SUPERVISED);
		splitFrom(USER_GROUP_ADD_NETWORK_ALL, USER_ADD_NETWORK_ALL);
		splitFrom(USER_GROUP_ADD_NETWORK_SUPERVISED, USER_ADD_NETWORK_SUPERVISED);
		splitFrom(USER_GROUP_EDIT_NETWORK_ALL, USER_EDIT_NETWORK_ALL);
		splitFrom(USER_GROUP_EDIT_NETWORK_SUPERVISED, USER_EDIT_NETWORK_SUPERVISED);
		splitFrom(USER_GROUP_REMOVE_NETWORK_ALL, USER_REMOVE_NETWORK_ALL);
		splitFrom(USER_GROUP_REMOVE_NETWORK_SUPERVISED, USER_REMOVE_NETWORK_SUPERVISED);
		splitFrom(USER_GROUP_EDIT_SHARING_ALL, USER_EDIT_SHARING_ALL);
		splitFrom(USER_GROUP_EDIT_SHARING_SUPERVISED, USER_EDIT_SHARING_SUPERVISED);
		splitFrom(USER_GROUP_EDIT_ROLES_ALL, USER_EDIT_ROLES_ALL);
		splitFrom(USER_GROUP_EDIT_ROLES_SUPERVISED, USER_EDIT_ROLES_SUPERVISED);
		splitFrom(USER_GROUP_EDIT_GROUPS_ALL, USER_EDIT_GROUPS_ALL);
		splitFrom(USER_GROUP_EDIT_GROUPS_SUPERVISED, USER_EDIT_GROUPS_SUPERVISED);
		splitFrom(USER_GROUP_CREATE, USER_CREATE);
		splitFrom(USER_GROUP_VIEW_PERM_REPORT_SUPERVISED, USER_VIEW_PERM_REPORT_SUPERVISED);
		splitFrom(USER_GROUP_VIEW_PERM_REPORT_ALL, USER_VIEW_PERM_REPORT_ALL);
		
		// Derestricting an incident is tied to restricting at the same scope.
		splitFrom(INCIDENT_DERESTRICT_ALL, INCIDENT_RESTRICT_ALL);
		splitFrom(INCIDENT_DERESTRICT_OWNED, INCIDENT_RESTRICT_OWNED);
		splitFrom(INCIDENT_DERESTRICT_SHARED, INCIDENT_RESTRICT_SHARED);
		splitFrom(INCIDENT_DERESTRICT_SUPERVISED, INCIDENT_RESTRICT_SUPERVISED);
	
		// Configuration replication follows the auto-fetch settings permissions, which are
		// themselves tied to SETTINGS_MANAGE, so it reaches SETTINGS_MANAGE indirectly.
		splitFrom(CONFIGURATION_REPLICATION_SETTINGS_VIEW, AUTO_FETCH_SETTINGS_VIEW);
		splitFrom(CONFIGURATION_REPLICATION_SETTINGS_EDIT, AUTO_FETCH_SETTINGS_EDIT);
		
		// Mobile app settings follow device settings, view to view and edit to edit.
		splitFrom(MOBILE_APP_SETTINGS_VIEW, DEVICE_SETTINGS_VIEW);
		splitFrom(MOBILE_APP_SETTINGS_EDIT, DEVICE_SETTINGS_EDIT);
		
		// Viewing shares at each scope is tied to sharing at that scope, for videos here and for
		// incidents below.
		splitFrom(VIDEO_VIEW_SHARE_ALL, VIDEO_SHARE_ALL);
		splitFrom(VIDEO_VIEW_SHARE_OWNED, VIDEO_SHARE_OWNED);
		splitFrom(VIDEO_VIEW_SHARE_SHARED, VIDEO_SHARE_SHARED);
		splitFrom(VIDEO_VIEW_SHARE_SUPERVISED, VIDEO_SHARE_SUPERVISED);
		splitFrom(INCIDENT_VIEW_SHARE_ALL, INCIDENT_SHARE_ALL);
		splitFrom(INCIDENT_VIEW_SHARE_OWNED, INCIDENT_SHARE_OWNED);
		splitFrom(INCIDENT_VIEW_SHARE_SHARED, INCIDENT_SHARE_SHARED);
		splitFrom(INCIDENT_VIEW_SHARE_SUPERVISED, INCIDENT_SHARE_SUPERVISED);
		
		// The name, service-required flag, auto-upgrade, IP, touch-assign and force-unassign
		// configuration permissions are all tied to RECORDER_CONFIGURE_CUSTOM_STATUS.
		splitFrom(RECORDER_CONFIGURE_NAME, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_SET_SERVICE_REQUIRED, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_CLEAR_SERVICE_REQUIRED, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_CONFIGURE_AUTO_UPGRADE, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_CONFIGURE_IP, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_CONFIGURE_TOUCH_ASSIGN, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_CONFIGURE_FORCE_UNASSIGN, RECORDER_CONFIGURE_CUSTOM_STATUS);
		
		// Grid config follows the advanced settings file permission of the same kind.
		splitFrom(GRID_CONFIG_VIEW, ADVANCED_SETTINGS_FILE_VIEW);
		splitFrom(GRID_CONFIG_EDIT, ADVANCED_SETTINGS_FILE_EDIT);

		// The large, gallery and list views, and the map view further down, accept video search or
		// any list scope. The VIDEO_SEARCH used here is the one registered above from the four
		// access scopes.
		addIfAny(VIDEO_LARGE_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
		addIfAny(VIDEO_GALLERY_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
		addIfAny(VIDEO_LIST_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);

		splitFrom(VIDEO_SEARCH_BOOKMARKED, VIDEO_SEARCH);

		// The same-tier edit permission accepts any one of the all-scope user and user-group edit
		// permissions listed. USER_ASSIGN_SAME_TIER_ROLES then takes it as its only source.
		addIfAny(USER_EDIT_SAME_TIER, USER_EDIT_ROLES_ALL, USER_EDIT_GROUPS_ALL, USER_ADD_NETWORK_ALL, USER_EDIT_NETWORK_ALL, 
				USER_REMOVE_NETWORK_ALL, USER_EDIT_SHARING_ALL, USER_EDIT_DISPLAY_NAME_ALL, USER_EDIT_EMAIL_ALL, USER_EDIT_MOBILE_ALL, USER_EDIT_AUTHENTICATION_ID_ALL,
				USER_EDIT_EXTERNAL_APP_CONFIG_ALL, USER_CHANGE_TOUCH_ASSIGN_ALL, USER_DISABLE_ALL, USER_ENABLE_ALL, USER_ENFORCE_PASSWORD_CHANGE_ALL, USER_UNENFORCE_PASSWORD_CHANGE_ALL, 
				USER_REMOVE_BLUETOOTH_PAIRING_ALL, USER_CHANGE_PASSWORD_ALL, USER_GROUP_EDIT_NETWORK_ALL, USER_GROUP_EDIT_ROLES_ALL, USER_GROUP_EDIT_SHARING_ALL, USER_GROUP_EDIT_DISPLAY_NAME_ALL, USER_GROUP_EDIT_GROUPS_ALL);
		addIfAny(USER_ASSIGN_SAME_TIER_ROLES, USER_EDIT_SAME_TIER);
		
		// Each dashboard notification is tied to the access, export, import, licence or status
		// permission that matches its subject. The export and import notifications use the
		// own-scope manage permissions.
		splitFrom(DASHBOARD_NOTIFICATION_VIDEO_SHARE, VIDEO_ACCESS_SHARED);
		splitFrom(DASHBOARD_NOTIFICATION_VIDEO_OWNERSHIP, VIDEO_ACCESS_OWNED);
		splitFrom(DASHBOARD_NOTIFICATION_VIDEO_DOWNLOADED, VIDEO_ACCESS_OWNED);
		splitFrom(DASHBOARD_NOTIFICATION_INCIDENT_SHARE, INCIDENT_ACCESS_SHARED);
		splitFrom(DASHBOARD_NOTIFICATION_INCIDENT_OWNERSHIP, INCIDENT_ACCESS_OWNED);
		splitFrom(DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS, EXPORT_MANAGE_OWN);
		splitFrom(DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS, ASSET_IMPORT_MANAGE_OWN);
		splitFrom(DASHBOARD_NOTIFICATION_LICENCE_WARNING , LICENCES_VIEW);
		splitFrom(DASHBOARD_NOTIFICATION_APPLICATION_WARNING, SYSTEM_STATUS_VIEW);

		// Stream selection for new, existing and cloned clips follows bounds editing for the same
		// kind of clip, which is tied to the owned edit-clips permission near the top.
		splitFrom(INCIDENTCLIP_SELECT_STREAM_NEW, INCIDENTCLIP_EDIT_BOUNDS_NEW );
		splitFrom(INCIDENTCLIP_SELECT_STREAM_EXISTING, INCIDENTCLIP_EDIT_BOUNDS_EXISTING);
		splitFrom(INCIDENTCLIP_SELECT_STREAM_CLONED, INCIDENTCLIP_EDIT_BOUNDS_CLONED);
		splitFrom(VEHICLE_NETWORK_PROFILES_EDIT, DEVICE_PROFILES_EDIT);
		splitFrom(VEHICLE_NETWORK_PROFILES_VIEW, DEVICE_PROFILES_VIEW);
		
		addIfAny(USER_EDIT_USER_PROPERTY_ALL, USER_EDIT_AUTHENTICATION_ID_ALL);
		addIfAny(USER_EDIT_USER_PROPERTY_SUPERVISED, USER_EDIT_AUTHENTICATION_ID_SUPERVISED);
		
		splitFrom(VEHICLE_NETWORK_PROFILE_IMPORT, DEVICE_PROFILE_IMPORT);
		splitFrom(VEHICLE_NETWORK_PROFILE_EXPORT, DEVICE_PROFILE_EXPORT);
		
		splitFrom(XXX_BOUNDARY_SERVICE_SETTINGS_EDIT, WEB_SERVER_SETTINGS_EDIT);
		splitFrom(XXX_BOUNDARY_SERVICE_SETTINGS_VIEW, WEB_SERVER_SETTINGS_VIEW);
		
		// This addIfAll call has a single source, DEVICE_IMAGES_VIEW, which is itself tied to
		// DEVICE_IMAGES_EDIT above.
		addIfAll(VEHICLE_IMAGES_VIEW, DEVICE_IMAGES_VIEW);
		addIfAll(VEHICLE_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
		
		// The vehicle delete, forgotten, remote and bulk-edit permissions each mirror the recorder
		// permission of the same name.
		splitFrom(VEHICLE_DELETE, RECORDER_DELETE);
		splitFrom(VEHICLE_VIEW_FORGOTTEN, RECORDER_VIEW_FORGOTTEN);
		splitFrom(VEHICLE_VIEW_REMOTE, RECORDER_VIEW_REMOTE);
		splitFrom(VEHICLE_BULK_EDIT, RECORDER_BULK_EDIT);
		
		splitFrom(VEHICLE_AUDIT_LOGS_DOWNLOAD, DEVICE_AUDIT_LOGS_DOWNLOAD);
		splitFrom(DEVICE_REQUEST_STATE_CAPTURE, DEVICE_AUDIT_LOGS_DOWNLOAD);
		
		splitFrom(APN_VIEW, DEVICE_PROFILES_VIEW);
		splitFrom(APN_EDIT, DEVICE_PROFILES_EDIT);

		// The watermark toggle accepts redaction of new, existing or cloned clips.
		addIfAny(REDACTOR_PLAYBACK_WATERMARK_TOGGLE, INCIDENTCLIP_REDACT_NEW, INCIDENTCLIP_REDACT_EXISTING, INCIDENTCLIP_REDACT_CLONED);
		
		// The licence-breach notification accepts either of two notifications registered above,
		// which are tied to LICENCES_VIEW and SYSTEM_STATUS_VIEW.
		addIfAny(DASHBOARD_NOTIFICATION_LICENCE_BREACH, DASHBOARD_NOTIFICATION_APPLICATION_WARNING, DASHBOARD_NOTIFICATION_LICENCE_WARNING);
		
		addIfAny(VIDEO_MAP_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
		splitFrom(THUMBNAIL_VIEW, PLAYBACK_POLICY_SETTINGS_VIEW);
		splitFrom(THUMBNAIL_EDIT, PLAYBACK_POLICY_SETTINGS_EDIT);
		
		splitFrom(EXTERNAL_NOTIFICATIONS_VIEW, EMAIL_PROPERTIES_VIEW);
		splitFrom(EXTERNAL_NOTIFICATIONS_EDIT, EMAIL_PROPERTIES_EDIT);
		
		// Device return reminders accept any of the listed notification permissions, including the
		// filespace and escalation ones.
		addIfAny(NOTIFICATION_RECEIVE_DEVICE_RETURN_REMINDERS, NOTIFICATION_RECEIVE_LOGIN_ANY, NOTIFICATION_RECEIVE_STREAM_ME, NOTIFICATION_RECEIVE_STREAM_SUPERVISED
				, NOTIFICATION_FILESPACE_THRESHOLD, NOTIFICATION_RECEIVE_ESCALATION_ME, NOTIFICATION_RECEIVE_ESCALATION_SUPERVISED);

		// No source permission is passed, so the varargs array that addIfAny receives is empty.
		addIfAny(DASHBOARD_NOTIFICATION_RECORDING_REVIEW);
		
		// Cancelling reports accepts either manage permission. SCHEDULED_REPORTS_MANAGE is itself
		// tied to REPORTS_MANAGE above.
		addIfAny(CANCEL_REPORTS, REPORTS_MANAGE, SCHEDULED_REPORTS_MANAGE);
		
		// permissions granted along with the admin permission, each mapped to a related access permission or null
		PERMISSION_FOR_ADMIN_GRANT = new HashMap<PssPermission, PssPermission>() {{
			// Recorder operation and the touch-assign family have no related permission, so their
			// values are null.
			put(PssPermission.RECORDER_OPERATE, null);
			put(PssPermission.RECORDER_TOUCH_ASSIGN, null);	
			put(PssPermission.RECORDER_TOUCH_ASSIGN_MULTI, null);
			put(PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATED, null);
			put(PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE, null);
			// Each list permission maps to the access permission at the same scope, matching the
			// rules above that tie list to access.
			put(PssPermission.VIDEO_LIST_OWNED, PssPermission.VIDEO_ACCESS_OWNED);
			put(PssPermission.VIDEO_LIST_SHARED, PssPermission.VIDEO_ACCESS_SHARED);
			put(PssPermission.VIDEO_LIST_SUPERVISED, PssPermission.VIDEO_ACCESS_SUPERVISED);
			put(PssPermission.INCIDENT_LIST_OWNED, PssPermission.INCIDENT_ACCESS_OWNED);
			put(PssPermission.INCIDENT_LIST_SHARED, PssPermission.INCIDENT_ACCESS_SHARED);
			put(PssPermission.INCIDENT_LIST_SUPERVISED, PssPermission.INCIDENT_ACCESS_SUPERVISED);
			
			// VIDEO_IMPORT and VEHICLE_OPERATE also map to null.
			put(PssPermission.VIDEO_IMPORT, null);
			put(PssPermission.VEHICLE_OPERATE, null);
		}};
		
		// Double-brace initialisation creates an anonymous HashSet subclass. Its contents are set
		// here, but the set itself stays mutable.
		NON_RECORDER_ADMIN_PERMISSIONS = new HashSet<PssPermission>() {{
			add(PssPermission.RECORDER_OPERATE);
			add(PssPermission.RECORDER_TOUCH_ASSIGN);
			add(PssPermission.RECORDER_TOUCH_ASSIGN_MULTI);
			add(PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATED);
			add(PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE);
			add(PssPermission.VIDEO_LIST_OWNED);
			add(PssPermission.VIDEO_LIST_SHARED);
			add(PssPermission.VIDEO_LIST_SUPERVISED);
			add(PssPermission.INCIDENT_LIST_OWNED);
			add(PssPermission.INCIDENT_LIST_SHARED);
			add(PssPermission.INCIDENT_LIST_SUPERVISED);
			
			// Beyond the entries shared with PERMISSION_FOR_ADMIN_GRANT, the set adds the
			// all-scope touch assign, RTSP view at every scope and Wi-Fi password view.
			add(PssPermission.RECORDER_TOUCH_ASSIGN_ALL);
			add(PssPermission.RECORDER_VIEW_RTSP_ALL);
			add(PssPermission.RECORDER_VIEW_RTSP_OWNED); 
			add(PssPermission.RECORDER_VIEW_RTSP_SUPERVISED);
			add(PssPermission.WIFI_PASSWORD_VIEW);
			
			add(PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD);
			
			add(PssPermission.ASSET_IMPORT);
			
			add(PssPermission.VEHICLE_OPERATE);
			
			add(PssPermission.MSI_PORTAL_SETTINGS_EDIT);

			add(PssPermission.PENDO_ANALYTICS_ACCEPT_AGREEMENT);
			add(PssPermission.LOGIN_OIDC_PROVIDER);
		}};
		
		// Every constant's dbOrdinal is collected, duplicates included. The duplicate check comes
		// later, so the hash is computed even for an id list that is about to be rejected.
		List<Integer> ordinals = new ArrayList<>();
		for (PssPermission p : PssPermission.values()){
			ordinals.add(p.dbOrdinal);
		}
		
		// Sorting makes the hash depend only on the set of ids, not on declaration order: ids 7,
		// 2, 5 and 2, 5, 7 both hash as 2, 5, 7.
		Collections.sort(ordinals);
		// short fingerprint of the set of db ordinals
		PERMISSIONS_HASH = DigestUtils.md5Hex(StringUtil.cList(ordinals)).substring(0, 10);

		// A local map used only to detect a repeated category/action/relationship key; it is
		// discarded after the loop.
		HashMap<String, PssPermission> uniqueActionMap = new HashMap<String, PssPermission>();
		for (PssPermission permission : PssPermission.values()) {
			// HashMap.put returns the constant previously stored under the same id, so a non-null
			// result means two constants share a dbOrdinal.
			PssPermission old = DB_ORDINAL_TO_PERMISSION.put(permission.dbOrdinal, permission);
			if (old!=null) {
				// The message names both clashing constants and suggests the id returned by
				// findFreeOrdinal. An Error thrown from a static initializer is not wrapped, so
				// class initialisation fails and any later use of the enum throws
				// NoClassDefFoundError.
				int free = findFreeOrdinal(PssPermission.values());
				throw new Error("PssPermissions have duplicate db ordinals " + old+" & "+permission + " try? " + free);
			}
			
			// Constants with a null action are skipped, so any number of them may share a category
			// and relationship.
			if(permission.action != null) {
				// String concatenation turns null into "null", so a null relationship still yields
				// a key ending in "::null". Two constants with equal category and action and no
				// relationship therefore clash.
				String key = permission.category + "::" + permission.action + "::" + permission.relationship;
				old = uniqueActionMap.put(key, permission);
				// A repeated key means two constants describe the same action on the same category
				// and relationship, and the Error aborts class loading here as well.
				if(old != null) {
					throw new Error("PssPermissions have duplicate category/action/relationship combo '"+old+"' & '"+permission+"'");
				}
			}
		}
	}

    /**
     * Registers newPermission so that it is granted exactly to the users who already hold
     * oldPermission.
     */
    private static void splitFrom(PssPermission newPermission, PssPermission oldPermission) {
        // put returns the previous predicate, so a second registration for the same permission
        // trips the assert when assertions are enabled; without them, the later predicate silently
        // replaces the earlier one.
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms ->
                perms.contains(oldPermission));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    /**
     * The new permission will be auto-granted to users who already have *any* of the specified permissions
     */
    private static void addIfAny(PssPermission newPermission, PssPermission... oldPermissions) {
        // With no old permissions given, anyMatch over an empty stream is false, so the new
        // permission is never auto-granted.
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms ->
                Stream.of(oldPermissions).anyMatch(perms::contains));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    /**
     * The new permission will be auto-granted to users who already have *all* of the specified permissions
     */
    private static void addIfAll(PssPermission newPermission, PssPermission... oldPermissions) {
        // With no old permissions given, allMatch over an empty stream is true, so the new
        // permission is auto-granted to every user.
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms ->
                Stream.of(oldPermissions).allMatch(perms::contains));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    public static Set<PssPermission> getLoginPermissions() {
        // A fresh mutable set is built on each call, so callers may add to or remove from it
        // without affecting later calls.
        return new HashSet<>(Arrays.asList(LOGIN_MANAGER_WEBSITE, LOGIN_SWING_UI));
    }

    /**
     * HashMap.get returns null for a number that no constant uses, so callers must handle an
     * unknown stored value.
     */
    public static PssPermission fromDbOrdinal(int dbOrdinal) {
        return DB_ORDINAL_TO_PERMISSION.get(dbOrdinal);
    }

    /**
     * The category list here is an exclusion list, so the result holds every permission outside
     * AGENT_SPECIAL and NOTIFICATION_RECEIVE, including INTERNAL and REMOVED ones, sorted by name.
     */
    public static List<PssPermission> getAdminPermissions() {
        List<PssPermission> permissions = getPermissions(CollectionUtil.list(new PssPermissionCategory[]{
                PssPermissionCategory.AGENT_SPECIAL, PssPermissionCategory.NOTIFICATION_RECEIVE}));
        permissions.removeAll(NON_RECORDER_ADMIN_PERMISSIONS);
        return permissions;
    }

    public static List<PssPermission> getCategoryPermissions(PssPermissionCategory... categories) {
        Collection<PssPermissionCategory> cats = Arrays.asList(categories);

        List<PssPermission> permissions = new ArrayList<>(values().length);
        // Filters the already-pruned visible list, so INTERNAL, AGENT_SPECIAL and REMOVED
        // permissions are never returned, even if those categories are requested.
        for (PssPermission perm : getPermissions()) {
            if (cats.contains(perm.category)) {
                permissions.add(perm);
            }
        }

        return permissions;
    }

    /**
     * Get all the permissions, sorted by name
     */
    public static List<PssPermission> getPermissions() {
        //Exclude internal non-visitable permissions by default
        List<PssPermissionCategory> vis = CollectionUtil.list(new PssPermissionCategory[]{
                PssPermissionCategory.INTERNAL, PssPermissionCategory.AGENT_SPECIAL, PssPermissionCategory.REMOVED});
        return getPermissions(vis);
    }

    /**
     * Walks all constants, keeps those whose category is not excluded, and sorts them with
     * COMPARE_NAME; an empty exclusion collection returns every constant.
     */
    private static List<PssPermission> getPermissions(Collection<PssPermissionCategory> excludedCategories) {
        List<PssPermission> permissions = new ArrayList<>(values().length);
        for (PssPermission perm : values()) {
            if (!excludedCategories.contains(perm.category)) {
                permissions.add(perm);
            }
        }
        permissions.sort(COMPARE_NAME);
        return permissions;
    }

    /**
     * Returns the registered auto-grant entries that come after the given dbOrdinal, in registry
     * order. For example, with entries 10, 11 and 12 and an argument of 11, entries 10 and 11 are
     * skipped and only 12 is returned. If no entry matches the number, the result is empty.
     */
    public static Map<PssPermission, Predicate<Set<PssPermission>>> getAutoGrantPermissionMap(int lastAutoGrantedPermissionId) {
        LinkedHashMap<PssPermission, Predicate<Set<PssPermission>>> result = new LinkedHashMap<>();
        // Zero means nothing has been applied yet, so the result starts from the first entry.
        boolean foundId = lastAutoGrantedPermissionId == 0;
        for (Map.Entry<PssPermission, Predicate<Set<PssPermission>>> entry : AUTO_GRANT_PERMISSIONS.entrySet()) {
            if (!foundId) {
                // The matching entry itself is skipped by the continue, because it was already
                // granted; only entries after it are collected.
                foundId = entry.getKey().dbOrdinal == lastAutoGrantedPermissionId;
                continue;
            }
            // An entry with a null predicate is left out of the result, but its key can still
            // serve as the starting point above.
            if (entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public static int getLatestAutoGrantPermissionId() {
        // reduce((a, b) -> b) keeps the last key in iteration order. Passing this number back to
        // getAutoGrantPermissionMap therefore yields an empty map. With an empty registry,
        // Optional.get throws NoSuchElementException.
        return AUTO_GRANT_PERMISSIONS.keySet().stream().reduce((a, b) -> b).get().dbOrdinal;
    }

    /**
     * Marks permissions as advanced-only according to which optional features are licensed
     */
    public static void setVisibilityBasedOnLicensedFeatures() {
        // SETTINGS_MANAGE_ADVANCED and WIFI_PASSWORD_VIEW are set advanced-only regardless of
        // licence; every other assignment below is recomputed from the licence, so a repeat call
        // can also clear the flag.
        SETTINGS_MANAGE_ADVANCED.advancedOnly = true;

        boolean notificationsLicensed = PssOptionalFeature.hasNotification();
        // Category-wide calls overwrite any earlier per-permission value for members of that
        // category, so the order of statements in this method decides the final flag.
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.NOTIFICATION_RECEIVE, !notificationsLicensed);

        USER_EDIT_EMAIL_ALL.advancedOnly = !notificationsLicensed;
        USER_EDIT_EMAIL_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_EDIT_MOBILE_ALL.advancedOnly = !notificationsLicensed;
        USER_EDIT_MOBILE_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_TEST_EMAIL_NOTIFICATION_ALL.advancedOnly = !notificationsLicensed;
        USER_TEST_EMAIL_NOTIFICATION_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_TEST_MOBILE_NOTIFICATION_ALL.advancedOnly = !notificationsLicensed;
        USER_TEST_MOBILE_NOTIFICATION_SUPERVISED.advancedOnly = !notificationsLicensed;

        boolean createCompositeClipsLicensed = PssOptionalFeature.hasCreateCompositeClips();
        INCIDENT_CREATE_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_CREATE_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_CREATE_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;

        boolean devicesLicensed = PssOptionalFeature.hasDevices();
        DEVICE_TIMECODE_TRACK_EDIT.advancedOnly = !devicesLicensed;
        DEVICE_TIMECODE_TRACK_VIEW.advancedOnly = !devicesLicensed;

        boolean streamingLicenced = PssOptionalFeature.hasStreaming();
        STREAMING_SETTINGS_VIEW.advancedOnly = !streamingLicenced;
        STREAMING_SETTINGS_EDIT.advancedOnly = !streamingLicenced;
        // Streaming-server permissions stay hidden unless both streaming and devices are licensed.
        STREAMING_SERVER_VIEW.advancedOnly = !streamingLicenced || !devicesLicensed;
        STREAMING_SERVER_EDIT.advancedOnly = !streamingLicenced || !devicesLicensed;

        boolean clearanceLicenced = PssOptionalFeature.hasClearance();
        // Clearance settings need both the clearance and the streaming features.
        CLEARANCE_SETTINGS_VIEW.advancedOnly = !clearanceLicenced || !streamingLicenced;
        CLEARANCE_SETTINGS_EDIT.advancedOnly = !clearanceLicenced || !streamingLicenced;

        boolean centralManagerLicenced = PssOptionalFeature.hasCentralManager();
        EDGE_CONTROLLER_IMAGES_VIEW.advancedOnly = !centralManagerLicenced;
        EDGE_CONTROLLER_IMAGES_EDIT.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_OWNED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_SHARED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_SUPERVISED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_ALL.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_LARGE_UPLOAD.advancedOnly = !centralManagerLicenced;

        boolean mediaFieldsLicensed = PssOptionalFeature.hasMediaProps();
        VIDEO_EDIT_CUSTOM_FIELD_ALL.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_OWNED.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_SUPERVISED.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_SHARED.advancedOnly = !mediaFieldsLicensed;
        // These two flags are overwritten below once the incidents licence is known, so their
        // final value needs both incidents and media fields.
        AUTO_INCIDENT_CREATION_SETTINGS_VIEW.advancedOnly = !mediaFieldsLicensed;
        AUTO_INCIDENT_CREATION_SETTINGS_EDIT.advancedOnly = !mediaFieldsLicensed;

        boolean assetImportLicensed = PssOptionalFeature.hasAssetImport();
        IMPORT_PROFILE_VIEW.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_EDIT.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_IMPORT.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_EXPORT.advancedOnly = !assetImportLicensed;
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.ASSET_MANAGEMENT, !assetImportLicensed);

        boolean childIncidentsLicensed = PssOptionalFeature.hasNestedIncident();
        INCIDENT_CREATE_FROM_INCIDENT.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_EXISTING_INCIDENT.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_OWNED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_SHARED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_SUPERVISED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_ALL.advancedOnly = !childIncidentsLicensed;

        boolean tvmLicensed = PssOptionalFeature.hasTvm();
        TVM_SETTINGS_VIEW.advancedOnly = !tvmLicensed;
        TVM_SETTINGS_EDIT.advancedOnly = !tvmLicensed;
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.TVM, !tvmLicensed);

        boolean selfServiceLicensed = PssOptionalFeature.hasSelfService();
        // Self-service settings need the notifications feature as well as self service.
        SELF_SERVICE_SETTINGS_VIEW.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_EDIT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_IMPORT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_EXPORT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;

        boolean onvifPssAuthLicensed = PssOptionalFeature.hasOnvifPssAuth();
        RECORDER_VIEW_RTSP_OWNED.advancedOnly = !onvifPssAuthLicensed;
        RECORDER_VIEW_RTSP_SUPERVISED.advancedOnly = !onvifPssAuthLicensed;
        RECORDER_VIEW_RTSP_ALL.advancedOnly = !onvifPssAuthLicensed;

        boolean userImportToolLicensed = PssOptionalFeature.hasUserImportTool();
        USER_IMPORT_TOOL_SETTINGS_VIEW.advancedOnly = !userImportToolLicensed;
        USER_IMPORT_TOOL_SETTINGS_EDIT.advancedOnly = !userImportToolLicensed;

        boolean incidentsLicences = PssOptionalFeature.hasIncidents();
        AUTO_INCIDENT_CREATION_SETTINGS_VIEW.advancedOnly = !incidentsLicences || !mediaFieldsLicensed;
        AUTO_INCIDENT_CREATION_SETTINGS_EDIT.advancedOnly = !incidentsLicences || !mediaFieldsLicensed;

        WIFI_PASSWORD_VIEW.advancedOnly = true;

        boolean apiKeyBearerAuthLicensed = PssOptionalFeature.hasApiKeyBearerAuth();
        API_KEY_BEARER_SETTINGS_VIEW.advancedOnly = !apiKeyBearerAuthLicensed;
        API_KEY_BEARER_SETTINGS_EDIT.advancedOnly = !apiKeyBearerAuthLicensed;

        boolean fipsLicensed = PssOptionalFeature.hasFips();
        CRYPTOGRAPHY_SETTINGS_VIEW.advancedOnly = !fipsLicensed;
        CRYPTOGRAPHY_SETTINGS_EDIT.advancedOnly = !fipsLicensed;
        
        boolean cceRecordingsLicensed = PssOptionalFeature.hasCCEvidenceRecordings();
        MANAGE_CCE_EXPORT_VIEW.advancedOnly = !cceRecordingsLicensed;

        boolean companionAppLicensed = PssOptionalFeature.hasCompanionApp();
        // Mobile-app streaming is shown only when both devices and the companion app are licensed.
        MOBILE_APP_ALLOW_STREAMING.advancedOnly = !devicesLicensed || !companionAppLicensed;

        boolean aiTranscriptionLicensed = PssOptionalFeature.hasAiTranscription();
        ASSISTED_TRANSCRIPTION_SETTINGS_VIEW.advancedOnly = !aiTranscriptionLicensed;
        ASSISTED_TRANSCRIPTION_SETTINGS_EDIT.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_EDIT_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_EDIT_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_EDIT_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_EDIT_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VIEW_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VIEW_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VIEW_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VIEW_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_SEARCH_ASSISTED_TRANSCRIPTION.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_SEARCH_ASSISTED_TRANSCRIPTION.advancedOnly = !aiTranscriptionLicensed;
    }

    /**
     * Applies one flag value to every constant in the category, whether or not it was set
     * individually earlier.
     */
    private static void makePermissionInCategoryAdvancedOnly(PssPermissionCategory category, boolean advancedOnly) {
        for (PssPermission p : PssPermission.values()) {
            if (p.category == category) {
                p.advancedOnly = advancedOnly;
            }
        }
    }

    /**
     * This is the text shown in the UI indicating what the permission is.
     */
    private final String description;

    /**
     * Defaults to dbOrdinal when no explicit value is given; getDisplayOrder only uses it for
     * permissions without an action.
     */
    public final double displayOrder;

    /**
     * Some permissions should only ever be visible if they are part of an advanced package. These are permissions
     * that should not be given to users in the majority of licenses.
     */
    private boolean advancedOnly;

    /**
     * Leaves action, relationship and displayOrder null, so displayOrder falls back to the
     * ordinal.
     */
    PssPermission(int ordinal, String description, PssPermissionCategory category) {
        this(ordinal, description, category, null, null, null);
    }

    PssPermission(int ordinal, String description, PssPermissionCategory category, double displayOrder) {
        this(ordinal, description, category, null, null, displayOrder);
    }

    PssPermission(int ordinal, String description, PssPermissionCategory category, PssPermissionAction action, PssPermissionRelationship relationship) {
        this(ordinal, description, category, action, relationship, null);
    }

    PssPermission(int ordinal, String description, PssPermissionCategory category, PssPermissionAction action, PssPermissionRelationship relationship, Double displayOrder) {
        // Action and relationship must be both set or both null, because getDisplayOrder uses
        // relationship whenever action is non-null; the check runs only with assertions enabled.
        assert (action != null) == (relationship != null) : "bad permissions " + ordinal + " " + description;
        this.dbOrdinal = ordinal;
        this.category = category;
        // Runs while the enum class initialises, so the manager name is substituted once for each
        // constant and is fixed from then on.
        this.description = description.replace("%MGR%", Brand.getManagerName());
        this.action = action;
        this.relationship = relationship;
        // For example, a constant built with ordinal 42 and no display order gets 42.0.
        this.displayOrder = displayOrder == null ? ordinal : displayOrder;
    }

    /**
     * Returns the lowest ordinal from 1 upwards that no value uses, or 0 if there is none
     */
    private static int findFreeOrdinal(PssPermission[] values) {
        // Uses Java's zero-based Enum ordinals rather than dbOrdinal. For constants with ordinals
        // 0, 1 and 2, the candidates 1 and 2 are present and the loop returns 3.
        List<Integer> list = Stream.of(values).map(Enum::ordinal).toList();
        for (int i = 1; i < values.length + 1; i++) {
            if (!list.contains(i)) {
                return i;
            }
        }
        return 0;
    }

    public PssPermissionCategory getCategory() {
        return this.category;
    }

    public String getDescription() {
        return this.description;
    }

    public PssPermissionAction getAction() {
        return action;
    }

    public PssPermissionRelationship getRelationship() {
        return relationship;
    }

    /**
     * Builds an integer sort key: category first, then actionless permissions in a band after the
     * action-based ones. For example, category 2 with no action and a displayOrder of 5.5 gives
     * 2,000,000 + 900,550 = 2,900,550. Category 2 with action 3 and relationship 1 gives
     * 2,000,013.
     */
    public int getDisplayOrder() {
        int result = category.ordinal() * 1000000;
        if (this.action == null) {
            // The cast truncates, so display orders that differ by less than 0.01 can share a key.
            result += (int) (900000.0 + displayOrder * 100.0);
        } else {
            // Keys stay distinct between actions only while relationship ordinals are below 4, and
            // actioned keys stay under the 900000 band only while action*4+relationship is smaller
            // than that.
            result += action.ordinal() * 4 + relationship.ordinal();
        }
        return result;
    }

    /**
     * Allow them to be shown as a string
     */
    @Override
    public String toString() {
        // Lists and combo boxes therefore show the branded description; name() still gives the
        // constant name.
        return this.getDescription();
    }

    /**
     * Whether this permission is only shown as part of an advanced package
     */
    public boolean isAdvancedOnly() {
        // False until setVisibilityBasedOnLicensedFeatures sets it, and after that it holds the
        // value from the most recent call.
        return advancedOnly;
    }

}
