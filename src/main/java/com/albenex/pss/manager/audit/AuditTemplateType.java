/*
 * Catalogues audit messages: each constant pairs an AuditEntry.EventType with a pattern string
 * whose numbered placeholders are filled in by whoever records the event. The enum only stores the
 * two values and hands them back through getEventType and getTemplateText, so no formatting or
 * argument checking happens here. Many constants share one event type and differ only in wording
 * or in which optional details they carry. The constant therefore decides the message, and the
 * event type only groups it. The patterns use java.text.MessageFormat syntax: numbered braces,
 * doubled apostrophes for a literal quote, and number subformats such as {0,number,#}.
 */
package com.albenex.pss.manager.audit;

import com.albenex.pss.manager.model.AuditEntry;

/**
 * Constants are listed in declaration order, which is the order values() returns. Each constant
 * fixes its event type and text once, when the enum class is initialised. The constructor of an
 * enum is implicitly private, so no other code can create templates at runtime. Adding a message
 * means adding a constant here with a matching AuditEntry.EventType value.
 */
public enum AuditTemplateType {

	/**
	 * A pattern with no braces prints exactly as written, whatever arguments a caller passes.
	 * Under MessageFormat rules, arguments beyond the highest placeholder index are ignored, so
	 * passing extra values is harmless.
	 */
	ADVANCED_SETTINGS_UPDATED(AuditEntry.EventType.ADVANCED_SETTINGS_UPDATED, "Advanced settings file has been updated"),

	/**
	 * The enabled and disabled messages share REDIRECT_SYSTEM_CONFIGURATION_UPDATED, so the caller
	 * picks the constant by the new state. Only the enabled form has a slot: {0} carries the value
	 * the configuration now points at. For example, an argument of "host-b" renders "...has been
	 * enabled at host-b.".
	 */
	SYSTEM_CONFIG_REDIRECT_ENABLED(AuditEntry.EventType.REDIRECT_SYSTEM_CONFIGURATION_UPDATED, "The redirect system configuration has been enabled at {0}."),
	SYSTEM_CONFIG_REDIRECT_DISABLED(AuditEntry.EventType.REDIRECT_SYSTEM_CONFIGURATION_UPDATED, "The redirect system configuration has been disabled."),
	APPLICATION_RESTART(AuditEntry.EventType.APPLICATION_RESTART, "Requested server restart"),
	AGREEMENT_BYPASSED(AuditEntry.EventType.AGREEMENT_BYPASSED, "Administrator login bypassed user agreement"),
	AGREEMENT_CONFIRMED(AuditEntry.EventType.AGREEMENT_CONFIRMED, "User agreed to user agreement"),
	/**
	 * The completed and failed scan messages share one event type and take the same two arguments,
	 * so only the constant tells success from failure. Argument {0} is the file and {1} the scan
	 * result or error text. ANTIVIRUS_SCAN further down has the same type and text as the
	 * completed form.
	 */
	ANTIVIRUS_SCAN_COMPLETED(AuditEntry.EventType.ANTIVIRUS_SCAN, "OPSWAT scan for file {0} completed: {1}"),
	ANTIVIRUS_SCAN_FAILED(AuditEntry.EventType.ANTIVIRUS_SCAN, "OPSWAT scan for file {0} failed: {1}"),
	/**
	 * Key creation messages all use API_KEY_ADD, and the constant names the path by which the key
	 * was made. Where a plain and a _WITH_EXPIRY form exist, the caller must choose by whether the
	 * key has an expiry. Under MessageFormat, an index with no matching argument is printed as the
	 * literal placeholder. So formatting the expiry form with only two arguments leaves "{2}" in
	 * the stored text.
	 */
	API_KEY_ADD_CREATED(AuditEntry.EventType.API_KEY_ADD, "Created API key: {0}, role={1}"), // {0} key, {1} roles csv
	API_KEY_ADD_CREATED_WITH_EXPIRY(AuditEntry.EventType.API_KEY_ADD, "Created API key: {0}, role={1}, expiry={2}"), // {0} key, {1} roles csv, {2} expiry
	API_KEY_ADD_AUTO_CREATED(AuditEntry.EventType.API_KEY_ADD, "Auto created API key for {0} {1}"), // {0} entity type, {1} entity name
	API_KEY_ADD_DEVICE_AUTO_CREATED(AuditEntry.EventType.API_KEY_ADD, "Auto created device API key {0}"), // {0} key
	API_KEY_ADD_TVM_AUTO_CREATED(AuditEntry.EventType.API_KEY_ADD, "Auto created TVM agent API key {0}"), // {0} key
	/**
	 * Here the category comes first and the key second, unlike the single-argument auto-created
	 * forms around it. A caller that reuses argument lists between these constants must reorder
	 * them to match.
	 */
	API_KEY_ADD_BOOTSTRAP_CREATED(AuditEntry.EventType.API_KEY_ADD, "Created {0} bootstrap API key {1}"), // {0} category, {1} key
	API_KEY_ADD_DOCK_CONTROLLER_AUTO_CREATED(AuditEntry.EventType.API_KEY_ADD, "Auto created DockController API key {0}"), // {0} key
	API_KEY_ADD_RTA_CREATED(AuditEntry.EventType.API_KEY_ADD, "Created DockController RTA API key {0}"), // {0} key
	/**
	 * A non-Number, non-Date argument is printed through its toString(). The whole array of
	 * entities therefore appears inline as one string after "Created API key, ".
	 */
	API_KEY_ADD_CREATED_WITH_KEY(AuditEntry.EventType.API_KEY_ADD, "Created API key, {0}"), // {0} entities and their keys: JSONArray<JSONObject<String, Object>>
	/**
	 * Removal messages all use API_KEY_DELETE and come in pairs, with and without expiry, for
	 * plain removal, replacement, RTA removal, dock-controller deletion and expiry. The
	 * dock-controller pair adds the controller id as {0}. That pushes the key name to {1}, the
	 * roles to {2} and the expiry to {3}, so its argument order is not the same as in the other
	 * pairs.
	 */
	API_KEY_DELETE(AuditEntry.EventType.API_KEY_DELETE, "Removed API key: name={0}, role={1}"), // {0} key, {1} roles csv
	API_KEY_DELETE_WITH_EXPIRY(AuditEntry.EventType.API_KEY_DELETE, "Removed API key: name={0}, role={1}, expiry={2}"), // {0} key, {1} roles csv, {2} expiry
	API_KEY_DELETE_REPLACED(AuditEntry.EventType.API_KEY_DELETE, "API key replaced: name={0}, role={1}"), // {0} key, {1} roles csv
	API_KEY_DELETE_REPLACED_WITH_EXPIRY(AuditEntry.EventType.API_KEY_DELETE, "API key replaced: name={0}, role={1}, expiry={2}"), // {0} key, {1} roles csv, {2} expiry
	API_KEY_DELETE_RTA(AuditEntry.EventType.API_KEY_DELETE, "RTA API key removed: name={0}, role={1}"), // {0} key, {1} roles
	API_KEY_DELETE_RTA_WITH_EXPIRY(AuditEntry.EventType.API_KEY_DELETE, "RTA API key removed: name={0}, role={1}, expiry={2}"), // {0} key, {1} roles, {2} expiry
	API_KEY_DELETE_DOCK_CONTROLLER(AuditEntry.EventType.API_KEY_DELETE, "Deleted API key for deleted DockController {0}: name={1}, role={2}"), // {0} dc id, {1} key, {2} roles
	API_KEY_DELETE_DOCK_CONTROLLER_WITH_EXPIRY(AuditEntry.EventType.API_KEY_DELETE, "Deleted API key for deleted DockController {0}: name={1}, role={2}, expiry={3}"), // {0} dc id, {1} key, {2} roles, {3} expiry
	API_KEY_DELETE_EXPIRED(AuditEntry.EventType.API_KEY_DELETE, "API key expired: name={0}, role={1}"), // {0} key, {1} roles
	API_KEY_DELETE_EXPIRED_WITH_EXPIRY(AuditEntry.EventType.API_KEY_DELETE, "API key expired: name={0}, role={1}, expiry={2}"), // {0} key, {1} roles, {2} expiry
	/**
	 * Both login messages use API_KEY_LOGIN but take different data. The key form takes the key
	 * name and key value. The bearer form takes a username and a roles list and has no key value.
	 */
	API_KEY_LOGIN(AuditEntry.EventType.API_KEY_LOGIN, "API client {0} logged in with key {1}"), // {0} key name, {1} key value
	API_KEY_LOGIN_BEARER(AuditEntry.EventType.API_KEY_LOGIN, "API (bearer) client {0} logged in with roles {1}"), // {0} username, {1} roles csv
	API_KEY_UPDATE(AuditEntry.EventType.API_KEY_UPDATE, "Updating API key"),

	/**
	 * Inside a pattern, two apostrophes print as one, so each value shows in single quotes. For
	 * example, mcc "234" renders "mcc: '234'". The PASSWORD variants print a fixed "***" and have
	 * no slot for a password, so no password value can reach the text through this pattern. The
	 * USER variants add the user as {3}.
	 */
	APN_CREATED(AuditEntry.EventType.APN_CREATED, "Created new APN mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}''"),
	APN_CREATED_USER(AuditEntry.EventType.APN_CREATED, "Created new APN mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'' user: ''{3}''"),
	APN_CREATED_PASSWORD(AuditEntry.EventType.APN_CREATED, "Created new APN mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'', password: ***"),
	APN_CREATED_USER_PASSWORD(AuditEntry.EventType.APN_CREATED, "Created new APN mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'' user: ''{3}'', password: ***"),
	/**
	 * The update forms mirror the four creation forms with the same argument order. Only the verb
	 * and the event type change, so a caller can build one argument list and switch constants by
	 * operation.
	 */
	APN_UPDATED(AuditEntry.EventType.APN_UPDATED, "Updated APN with mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}''"),
	APN_UPDATED_USER(AuditEntry.EventType.APN_UPDATED, "Updated APN with mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'' user: ''{3}''"),
	APN_UPDATED_PASSWORD(AuditEntry.EventType.APN_UPDATED, "Updated APN with mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'', password: ***"),
	APN_UPDATED_USER_PASSWORD(AuditEntry.EventType.APN_UPDATED, "Updated APN with mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'' user: ''{3}'', password: ***"),
	/**
	 * Deletion takes only mcc and mnc, without the APN name, and prints them unquoted. "Deleted
	 * APN mcc: 234, mnc: 15" is the shape for arguments "234" and "15".
	 */
	APN_DELETED(AuditEntry.EventType.APN_DELETED, "Deleted APN mcc: {0}, mnc: {1}"),

	/**
	 * No space follows {0}, so any separator must come inside the argument itself. An argument of
	 * "Node A: " yields "Node A: Shutting down". The start message on the next line already has a
	 * space after {0}.
	 */
	APPLICATION_SHUTDOWN(AuditEntry.EventType.APPLICATION_SHUTDOWN, "{0}Shutting down"),
	APPLICATION_START(AuditEntry.EventType.APPLICATION_START,"{0} Starting Application: {1}"),

	/**
	 * These import messages take no arguments. The event type carries the state and the text only
	 * echoes it, so the audit row's other fields must identify which import is meant.
	 */
	ASSET_IMPORT_COMPLETE(AuditEntry.EventType.ASSET_IMPORT_COMPLETE, "Import Completed"),
	ASSET_IMPORT_CREATE(AuditEntry.EventType.ASSET_IMPORT_CREATE, "Import Created"),
	ASSET_IMPORT_FAILED(AuditEntry.EventType.ASSET_IMPORT_FAILED, "Import Failed"),
	ASSET_IMPORT_UPDATE(AuditEntry.EventType.ASSET_IMPORT_UPDATE, "Update"),
	/**
	 * Update and retry share ASSET_IMPORT_UPDATE. A reader of the log can only tell them apart by
	 * the one-word text.
	 */
	ASSET_IMPORT_UPDATE_RETRY(AuditEntry.EventType.ASSET_IMPORT_UPDATE, "Retry"),
	ASSET_IMPORT_DELETE(AuditEntry.EventType.ASSET_IMPORT_DELETE, ""),
	/**
	 * Three constants share ASSET_IMPORTED. The caller picks the original-of-converted, converted
	 * or plain form according to which copy of an asset was stored.
	 */
	ASSET_IMPORTED_ORIGINAL(AuditEntry.EventType.ASSET_IMPORTED, "Imported original of converted asset"),
	ASSET_IMPORTED_CONVERTED(AuditEntry.EventType.ASSET_IMPORTED, "Imported converted asset"),
	ASSET_IMPORTED(AuditEntry.EventType.ASSET_IMPORTED, "Imported asset"),

    /**
     * A plain {0} given a Number is printed with the locale's default number format. In an English
     * locale a count of 12000 appears as "12,000", unlike the {n,number,#} slots elsewhere, which
     * print raw digits. Argument {1} is the cutoff before which entries were removed.
     */
    AUDIT_LOGS_DELETED(AuditEntry.EventType.AUDIT_LOGS_DELETED, "Annual audit deletion deleted {0} audit log entries from before {1}"),

	/**
	 * Searches follow one pattern, reused for incidents, redaction projects and videos further
	 * down. A fixed NO_FILTERS text is logged when the search has no filters, and a FILTERS text
	 * otherwise, with the filter description as {0}. Passing an empty description to the FILTERS
	 * form would log "Audit search: " with nothing after it.
	 */
	AUDIT_SEARCH_NO_FILTERS(AuditEntry.EventType.AUDIT_SEARCH, "Audit search: no filters"),
	AUDIT_SEARCH_FILTERS(AuditEntry.EventType.AUDIT_SEARCH, "Audit search: {0}"),
	/**
	 * Cancellation shares AUDIT_SEARCH with the two search messages. It takes no argument, so it
	 * does not say which search was cancelled.
	 */
	AUDIT_SEARCH_CANCELLED( AuditEntry.EventType.AUDIT_SEARCH, "search cancelled"),

	/**
	 * Create, update and delete share BANDWIDTH_RULES. Each takes the rule as {0}, printed through
	 * its toString() unless it is a Number or Date.
	 */
	BANDWIDTH_RULES_CREATE(AuditEntry.EventType.BANDWIDTH_RULES, "Create {0}"),
	BANDWIDTH_RULES_UPDATE(AuditEntry.EventType.BANDWIDTH_RULES, "Update {0}"),
	BANDWIDTH_RULES_DELETE(AuditEntry.EventType.BANDWIDTH_RULES, "Delete {0}"),

	/**
	 * Takes four arguments: new-group count, new-group names, overwritten count and overwritten
	 * names. Counts in plain slots get locale grouping, so 1500 groups render as "1,500".
	 */
	BEACON_GROUPS_IMPORT(AuditEntry.EventType.BEACON_GROUPS_IMPORT, "Imported {0} new beacon group(s): {1}; {2} existing group(s) overwritten: {3}."),
	BEACON_GROUPS_EXPORT(AuditEntry.EventType.BEACON_GROUPS_EXPORT, "Beacon group(s) {0} exported to csv file."),
	BEACON_GROUP_DELETED(AuditEntry.EventType.BEACON_GROUP_DELETED, "Beacon group ''{0}'' (id: {1}) has been deleted."),

	/**
	 * The four change-password failure reasons share CHANGE_PASSWORD_FAILED, each with the user as
	 * {0}. The same wording is reused for the login, RTSP login and role-elevation failures
	 * further down. Only the event type shows which operation failed.
	 */
	CHANGE_PASSWORD_FAILED_CANNOT_AUTH_USER(AuditEntry.EventType.CHANGE_PASSWORD_FAILED, "Cannot authenticate user: {0}"),
	CHANGE_PASSWORD_FAILED_USER_LOCKED(AuditEntry.EventType.CHANGE_PASSWORD_FAILED, "User account is locked: {0}"),
	CHANGE_PASSWORD_FAILED_TEMP_PASSWORD_EXPIRED(AuditEntry.EventType.CHANGE_PASSWORD_FAILED, "Cannot authenticate user; temporary password expired: {0}"),
	CHANGE_PASSWORD_FAILED_BAD_2FA(AuditEntry.EventType.CHANGE_PASSWORD_FAILED, "Bad two factor authentication code: {0}"),

    CLIP_CAPTIONS_EXPORTED(AuditEntry.EventType.CLIP_CAPTIONS_EXPORTED, "Captions file downloaded: {0}"),

	/**
	 * Three of the four analysis messages are "{0}" plus one fixed word, so the file name becomes
	 * the start of the text. The FAILED form puts the file and the message on either side of ": ".
	 */
	COMPUTER_ANALYSIS_FAILED(AuditEntry.EventType.COMPUTER_ANALYSIS_FAILED, "{0}: {1}"), // {0} file {1} translated message
	COMPUTER_ANALYSIS_UPDATE(AuditEntry.EventType.COMPUTER_ANALYSIS_UPDATE, "{0} Update"), // {0} file
	COMPUTER_ANALYSIS_UPDATE_RETRY(AuditEntry.EventType.COMPUTER_ANALYSIS_UPDATE, "{0} Retry"), // {0} file
	COMPUTER_ANALYSIS_UPDATE_UNKNOWN(AuditEntry.EventType.COMPUTER_ANALYSIS_UPDATE, "{0} Unknown"), // {0} file

	/**
	 * The #-pattern subformat prints a Number with no grouping and no decimals, rounding half to
	 * even. A duration of 3600 renders "3600", and 12.6 renders "13". The call id and start time
	 * are plain slots.
	 */
	CRS_EMPTY_CALL_SKIPPED(AuditEntry.EventType.CRS_EMPTY_CALL_SKIPPED, "Empty CRS call Id: {0} Start Time: {1} Duration: {2,number,#}"), // ({0} call id, {1} start time, {2} duration)

	/**
	 * Export and reset of the crypto keys take no arguments, so neither message names which keys
	 * were involved.
	 */
	CRYPTO_KEY_EXPORT(AuditEntry.EventType.CRYPTO_KEY_EXPORT, "Export crypto.bin"),
	CRYPTO_KEY_RESET(AuditEntry.EventType.CRYPTO_KEY_RESET, "Crypto key reset - all keys have been deleted"),

	/**
	 * These three transfer messages share a "Transfer ID - {0} : Tracking ID - {1}" prefix, so a
	 * caller can build those two arguments once. Only the email-failure form reaches {3}, which
	 * carries the failure text after the recipient.
	 */
	CRYPTSHARE_EXPORT_COMPLETED(AuditEntry.EventType.CRYPTSHARE_EXPORT_COMPLETED, "Transfer ID - {0} : Tracking ID - {1} : Export complete"),
	CRYPTSHARE_SEND_EMAIL_FAILED(AuditEntry.EventType.CRYPTSHARE_SEND_EMAIL_FAILED, "Transfer ID - {0} : Tracking ID - {1} : Failed to send email to {2} : {3}"),
	CRYPTSHARE_SENT_EMAIL(AuditEntry.EventType.CRYPTSHARE_SENT_EMAIL, "Transfer ID - {0} : Tracking ID - {1} : Sent email to {2}"),

	/**
	 * The backslash-quotes are Java string escapes and have no meaning to MessageFormat. They
	 * print as plain double quotes, giving Deleted incident custom field "Notes" for arguments
	 * "incident" and "Notes".
	 */
	CUSTOM_FIELD_DELETED(AuditEntry.EventType.CUSTOM_FIELD_DELETED, "Deleted {0} custom field \"{1}\""),
	CUSTOM_FIELD_EXPORTED(AuditEntry.EventType.CUSTOM_FIELD_EXPORTED, "Custom fields {0} exported"),
	CUSTOM_FIELD_TABLE_ORDER_UPDATED(AuditEntry.EventType.CUSTOM_FIELD_TABLE_ORDER_UPDATED, " {0} {1} fields were: [{2}]. Now: [{3}]."),

	/**
	 * All four dashboard-message actions share DASHBOARD_MESSAGES. Only the update form has a
	 * second slot, printed inside square brackets.
	 */
	DASHBOARD_MESSAGES_UPDATED(AuditEntry.EventType.DASHBOARD_MESSAGES, "Updated {0}: [{1}]"),
	DASHBOARD_MESSAGES_HIDE(AuditEntry.EventType.DASHBOARD_MESSAGES, "Hide {0}"),
	DASHBOARD_MESSAGES_DELETE(AuditEntry.EventType.DASHBOARD_MESSAGES, "Delete {0}"),
	DASHBOARD_MESSAGES_CREATE(AuditEntry.EventType.DASHBOARD_MESSAGES, "Create {0}"),

	/**
	 * A lone "{0}" means the caller writes the whole message. The stored text is just the
	 * formatted argument, and a missing argument leaves the literal "{0}". The same holds for
	 * every other "{0}"-only template here.
	 */
	DELETION_POLICY_UPDATE(AuditEntry.EventType.DELETION_POLICY_UPDATE, "{0}"),
	DEBUG_STATE_RECORDED(AuditEntry.EventType.DEBUG_STATE_RECORDED, "{0}"),

	/**
	 * Device lifecycle messages from here take at most one argument, usually the device. Several
	 * take none and rely on the audit row to identify the device.
	 */
	DEVICE_ABANDON_DOWNLOADS(AuditEntry.EventType.DEVICE_ABANDON_DOWNLOADS, "Downloads abandoned by user"),
	DEVICE_ALLOCATE(AuditEntry.EventType.DEVICE_ALLOCATE, "Allocating device"),
	/**
	 * Device-assignment messages all use DEVICE_ASSIGN. Wifi, pairing and already-paired details
	 * each have their own constant instead of optional text. Arguments ("Cam7", "Standard", 30,
	 * "HD") render "Assigning Device (Cam7); Device profile: Standard (30fps @ HD)". In the
	 * already-paired forms, the partner device takes the next free index.
	 */
	DEVICE_ASSIGN(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}); Device profile: {1} ({2}fps @ {3})"),
	DEVICE_ASSIGN_WITH_WIFI(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}); Device profile: {1} ({2}fps @ {3}; Wifi profile: {4})"),
	DEVICE_ASSIGN_WITH_PAIRING(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}); Device profile: {1} ({2}fps @ {3}); with pairing"),
	DEVICE_ASSIGN_WITH_WIFI_AND_PAIRING(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}); Device profile: {1} ({2}fps @ {3}); Wifi profile: {4}; with pairing"),
	DEVICE_ASSIGN_WITH_ALREADY_PAIRED(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}); Device profile: {1} ({2}fps @ {3}); no pairing (paired with {4})"),
	DEVICE_ASSIGN_WITH_WIFI_ALREADY_PAIRED(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}); Device profile: {1} ({2}fps @ {3}); Wifi profile: {4}; no pairing (paired with {5})"),

	/**
	 * The RFID variants add a second identifier as {1} inside the first parentheses. Every later
	 * index moves up by one, so profile name, frame rate and resolution become {2}, {3} and {4}.
	 * Reusing an argument list from the non-RFID form puts the values in the wrong places.
	 */
	DEVICE_ASSIGN_RFID(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}; {1}); Device profile: {2} ({3}fps @ {4})"),
	DEVICE_ASSIGN_RFID_WITH_WIFI(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}; {1}); Device profile: {2} ({3}fps @ {4}; Wifi profile: {5})"),
	DEVICE_ASSIGN_RFID_WITH_PAIRING(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}; {1}); Device profile: {2} ({3}fps @ {4}); with pairing"),
	DEVICE_ASSIGN_RFID_WITH_WIFI_AND_PAIRING(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}; {1}); Device profile: {2} ({3}fps @ {4}); Wifi profile: {5}; with pairing"),
	DEVICE_ASSIGN_RFID_WITH_ALREADY_PAIRED(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}; {1}); Device profile: {2} ({3}fps @ {4}); no pairing (paired with {5})"),
	DEVICE_ASSIGN_RFID_WITH_WIFI_ALREADY_PAIRED(AuditEntry.EventType.DEVICE_ASSIGN, "Assigning Device ({0}; {1}); Device profile: {2} ({3}fps @ {4}); Wifi profile: {5}; no pairing (paired with {6})"),
	/**
	 * Pre-assign and its cancellation are separate event types. Only the pre-assign form names the
	 * target, as {1}.
	 */
	DEVICE_CANCEL_PRE_ASSIGN(AuditEntry.EventType.DEVICE_CANCEL_PRE_ASSIGN, "Cancel Pre-Assign Device {0}"),
	/**
	 * Two constants share DEVICE_CONFIGURE. DEVICE_CONFIGURE_UPDATED records the new
	 * configuration, and DEVICE_CONFIGURE names the device.
	 */
	DEVICE_CONFIGURE_UPDATED(AuditEntry.EventType.DEVICE_CONFIGURE, "Config updated to {0}."),
	DEVICE_CONFIGURE(AuditEntry.EventType.DEVICE_CONFIGURE, "Configure Device {0}"),
	DEVICE_DEALLOCATE(AuditEntry.EventType.DEVICE_DEALLOCATE, "Device Deallocated"),
	DEVICE_DELETE(AuditEntry.EventType.DEVICE_DELETE, "Delete Device {0}"),
	DEVICE_FORCE_UNASSIGN(AuditEntry.EventType.DEVICE_FORCE_UNASSIGN, "Device force unassigned from user {0}"),
	/**
	 * The three device-image messages print the image name in double quotes. Only the update form
	 * appends change details directly after the colon, with no space.
	 */
	DEVICE_IMAGE_ADD(AuditEntry.EventType.DEVICE_IMAGE_ADD, "\"{0}\" created."),
	DEVICE_IMAGE_DELETE(AuditEntry.EventType.DEVICE_IMAGE_DELETE, "\"{0}\" deleted"),
	DEVICE_IMAGE_UPDATE(AuditEntry.EventType.DEVICE_IMAGE_UPDATE, "\"{0}\" updated:{1}"),
	DEVICE_KEY_EXPORT_TO_WEB(AuditEntry.EventType.DEVICE_KEY_EXPORT, "Export Device Key to web"),
	DEVICE_KEY_IMPORT(AuditEntry.EventType.DEVICE_KEY_IMPORT, "AddKey: {0}"),
	DEVICE_KEY_DELETE(AuditEntry.EventType.DEVICE_KEY_DELETE, "DeleteKey: {0}"),
	DEVICE_MAINTENANCE(AuditEntry.EventType.DEVICE_MAINTENANCE, "Device maintenance {0}"),
	DEVICE_PRE_ASSIGN(AuditEntry.EventType.DEVICE_PRE_ASSIGN, "Pre-Assign Device {0} to {1}"),
	DEVICE_PROFILE_DELETED(AuditEntry.EventType.DEVICE_PROFILE_DELETED, "Deleted device profile \"{0}\""),
	DEVICE_PROFILE_EXPORTED(AuditEntry.EventType.DEVICE_PROFILE_EXPORTED, "Device profile: {0} exported to {1}"),
	DEVICE_REMOTE_START(AuditEntry.EventType.DEVICE_REMOTE_START, "Remote recording start"),
	DEVICE_REMOTE_STOP(AuditEntry.EventType.DEVICE_REMOTE_STOP, "Remote recording stop"),
	DEVICE_RESET(AuditEntry.EventType.DEVICE_RESET, "Reset Device {0}"),
	DEVICE_RESTART(AuditEntry.EventType.DEVICE_RESTART, "Restart device {0}"),
	DEVICE_RETRY_DOWNLOADS(AuditEntry.EventType.DEVICE_RETRY_DOWNLOADS, "Downloads retried by user"),
	/**
	 * Both return messages use DEVICE_RETURNED. The auto form marks a return that happened without
	 * the operator taking the device.
	 */
	DEVICE_RETURNED_AUTO(AuditEntry.EventType.DEVICE_RETURNED, "Device auto returned - not taken by operator"),
	DEVICE_RETURNED(AuditEntry.EventType.DEVICE_RETURNED, "Device Returned"),

	/**
	 * Saved-search creation comes in four forms per entity: with category and filters, category
	 * only, filters only, or neither. The caller picks by which parts are present, and the filters
	 * index is {2} or {1} depending on whether a category slot comes before it. For example, name
	 * "Night" in category "Team" renders "Saved device search 'Night' in 'Team'".
	 */
	DEVICE_SAVED_SEARCH_ADD_IN_CATEGORY_WITH_FILTER(AuditEntry.EventType.DEVICE_SAVED_SEARCH_ADD, "Saved device search ''{0}'' in ''{1}'' with filters: [{2}]"),
	DEVICE_SAVED_SEARCH_ADD_IN_CATEGORY(AuditEntry.EventType.DEVICE_SAVED_SEARCH_ADD, "Saved device search ''{0}'' in ''{1}''"),
	DEVICE_SAVED_SEARCH_ADD_WITH_FILTERS(AuditEntry.EventType.DEVICE_SAVED_SEARCH_ADD, "Saved device search ''{0}'' with filters: [{1}]"),
	DEVICE_SAVED_SEARCH_ADD(AuditEntry.EventType.DEVICE_SAVED_SEARCH_ADD, "Saved device search ''{0}''"),
	DEVICE_SAVED_SEARCH_DELETE(AuditEntry.EventType.DEVICE_SAVED_SEARCH_DELETE, "Deleted device search ''{0}''"),
	/**
	 * The edit form lists changes inside "[ " and " ]". Deletion takes only the search name.
	 */
	DEVICE_SAVED_SEARCH_EDIT(AuditEntry.EventType.DEVICE_SAVED_SEARCH_EDIT, "Modified device search ''{0}'' [ {1} ]"),

	/**
	 * Set and cleared share DEVICE_SERVICE_REQUIRED and take no arguments. The text alone records
	 * the new state.
	 */
	DEVICE_SERVICE_REQUIRED_SET(AuditEntry.EventType.DEVICE_SERVICE_REQUIRED, "Service required set"),
	DEVICE_SERVICE_REQUIRED_CLEARED(AuditEntry.EventType.DEVICE_SERVICE_REQUIRED, "Service required cleared"),
	/**
	 * The leading # sits outside the braces and prints literally. The {0,number,#} subformat then
	 * prints the serial without grouping, so 4096 becomes "certificate #4096" and not "#4,096".
	 */
	DEVICE_SIGNING_CERTIFICATE_CREATED(AuditEntry.EventType.DEVICE_SIGNING_CERTIFICATE_CREATED, "Device footage signing certificate #{0,number,#} for {1} signed by VMCA {2}"),

	/**
	 * The dock-controller and device upgrade forms all use DEVICE_UPGRADE. The dock-controller
	 * ones put the controller first and the image second, while the device form takes only the
	 * image.
	 */
	DEVICE_UPGRADE_DOCK_CONTROLLER_AUTO(AuditEntry.EventType.DEVICE_UPGRADE, "Auto upgrading DockController {0} with image: {1}"),
	DEVICE_UPGRADE_WITH_IMAGE(AuditEntry.EventType.DEVICE_UPGRADE, "Upgrading device with image: {0}"),
	DEVICE_UPGRADE_DOCK_CONTROLLER(AuditEntry.EventType.DEVICE_UPGRADE, "Upgrading DockController {0} with image: {1}"),
	DEVICE_UPGRADE_WITH_DID(AuditEntry.EventType.DEVICE_UPGRADE, "Device with DID {0} requested firmware upgrade"),
	/**
	 * Completion has a no-argument form for when the version is not known and a form that takes it
	 * as {0}. The caller picks by whether a version value is available.
	 */
	DEVICE_UPGRADE_COMPLETE_VERSION_UNKNOWN(AuditEntry.EventType.DEVICE_UPGRADE_COMPLETE, "Device upgrade complete: version unknown"),
	DEVICE_UPGRADE_COMPLETE_WITH_VERSION(AuditEntry.EventType.DEVICE_UPGRADE_COMPLETE, "Device upgrade complete: {0}"),
	DEVICE_UPGRADE_FAILED(AuditEntry.EventType.DEVICE_UPGRADE_FAILED, "Device upgrade failed: {0}"),

	/**
	 * All four live-view messages share DEVICE_VIEW_LIVE. Only the EXTRA form takes an argument,
	 * which replaces the leading word, as in "Tablet live view started".
	 */
	DEVICE_VIEW_LIVE(AuditEntry.EventType.DEVICE_VIEW_LIVE, "Device live view started"),
	DEVICE_VIEW_LIVE_USER(AuditEntry.EventType.DEVICE_VIEW_LIVE, "User live view started"),
	DEVICE_VIEW_LIVE_RTSP(AuditEntry.EventType.DEVICE_VIEW_LIVE, "RTSP live view played"),
	DEVICE_VIEW_LIVE_EXTRA(AuditEntry.EventType.DEVICE_VIEW_LIVE, "{0} live view started"),

	/**
	 * Cleared and applied share one event type. Only the applied form takes the rule as {1}, after
	 * the controller name.
	 */
	DOCKCONTROLLER_APPLY_BANDWIDTH_RULE_CLEARED(AuditEntry.EventType.DOCKCONTROLLER_APPLY_BANDWIDTH_RULE, "DockController {0} cleared bandwidth rule"), // param: DC name
	DOCKCONTROLLER_APPLY_BANDWIDTH_RULE_APPLIED(AuditEntry.EventType.DOCKCONTROLLER_APPLY_BANDWIDTH_RULE, "DockController {0} applied bandwidth rule {1}"), // params: DC name, BandwidthRule

	/**
	 * These two texts have no controller name, unlike the bandwidth-rule pair above. The event
	 * type and the audit row must supply it.
	 */
	DOCKCONTROLLER_APPLY_RFID_CONFIGURATION_CLEARED(AuditEntry.EventType.DOCKCONTROLLER_APPLY_RFID_CONFIGURATION, "cleared RFID Configuration"),
	DOCKCONTROLLER_APPLY_RFID_CONFIGURATION_APPLIED(AuditEntry.EventType.DOCKCONTROLLER_APPLY_RFID_CONFIGURATION, "applied RFID configuration {0}"), // param: DockControllerRfidConfiguration.toString()

	DOCKCONTROLLER_CONFIG_DOWNLOADED(AuditEntry.EventType.DOCKCONTROLLER_CONFIG_DOWNLOADED, "Downloaded dock controller configuration binary as {0}"),
	
	/**
	 * Controller configure, connect, delete and disconnect all take the controller as {0}.
	 * Configure also takes the changes, printed inside square brackets.
	 */
	DOCKCONTROLLER_CONFIGURE(AuditEntry.EventType.DOCKCONTROLLER_CONFIGURE, "DockController {0} configured [{1}]"),
	DOCKCONTROLLER_CONNECT(AuditEntry.EventType.DOCKCONTROLLER_CONNECT, "DockController {0} connected"),
	DOCKCONTROLLER_DELETE(AuditEntry.EventType.DOCKCONTROLLER_DELETE, "DockController {0} deleted"),
	DOCKCONTROLLER_DISCONNECT(AuditEntry.EventType.DOCKCONTROLLER_DISCONNECT, "DockController {0} disconnected"),

	DOCKCONTROLLER_DOCK_CHANGE_REQUEST_DOWNLOADED(AuditEntry.EventType.DOCKCONTROLLER_DOCK_CHANGE_REQUEST_DOWNLOADED, "Downloaded dock controller factory reset change request as {0}"), 
	DOCKCONTROLLER_LOG_DOWNLOADED(AuditEntry.EventType.DOCKCONTROLLER_LOG_DOWNLOADED, "Dock Controller: {0} logged in {1}"), 

	DOCKCONTROLLER_RESTART(AuditEntry.EventType.DOCKCONTROLLER_RESTART, "DockController {0} restart"),
	DOCKCONTROLLER_RTA_CONFIGURE(AuditEntry.EventType.DOCKCONTROLLER_RTA_CONFIGURE, "DockController {0} configured RTA bootstrap [{1}]"),
	DOCKCONTROLLER_RTA_DISABLE(AuditEntry.EventType.DOCKCONTROLLER_RTA_DISABLE, "DockController {0} disabled RTA"),

	/**
	 * The dock-controller saved searches use the same four-form choice and argument order as the
	 * device saved searches above, differing only in the noun and event types.
	 */
	DOCKCONTROLLER_SAVED_SEARCH_ADD_IN_CATEGORY_WITH_FILTER(AuditEntry.EventType.DOCKCONTROLLER_SAVED_SEARCH_ADD, "Saved dock controller search ''{0}'' in ''{1}'' with filters: [{2}]"),
	DOCKCONTROLLER_SAVED_SEARCH_ADD_IN_CATEGORY(AuditEntry.EventType.DOCKCONTROLLER_SAVED_SEARCH_ADD, "Saved dock controller search ''{0}'' in ''{1}''"),
	DOCKCONTROLLER_SAVED_SEARCH_ADD_WITH_FILTERS(AuditEntry.EventType.DOCKCONTROLLER_SAVED_SEARCH_ADD, "Saved dock controller search ''{0}'' with filters: [{1}]"),
	DOCKCONTROLLER_SAVED_SEARCH_ADD(AuditEntry.EventType.DOCKCONTROLLER_SAVED_SEARCH_ADD, "Saved dock controller search ''{0}''"),
	DOCKCONTROLLER_SAVED_SEARCH_DELETE(AuditEntry.EventType.DOCKCONTROLLER_SAVED_SEARCH_DELETE, "Deleted dock controller search ''{0}''"),
	DOCKCONTROLLER_SAVED_SEARCH_EDIT(AuditEntry.EventType.DOCKCONTROLLER_SAVED_SEARCH_EDIT, "Modified dock controller search ''{0}'' [ {1} ]"),
	
	/**
	 * This is the largest download message, with seven slots. A plain {3} given a Number follows
	 * locale rules, so 0.456 prints "0.456" before the literal "%". Speed in {6} uses default
	 * grouping, so 250000 prints "250,000".
	 */
	DOWNLOAD_ABANDONED(AuditEntry.EventType.DOWNLOAD_ABANDONED, "Video download abandoned: {0} (cause: {1}, transferred: {2} ({3}%), time: {4}, elapsed: {5}, speed: {6}bps)"),

	DOWNLOAD_CANCEL(AuditEntry.EventType.DOWNLOAD_CANCEL, "Cancelling download"),
	DOWNLOAD_DEVICE_LOGS(AuditEntry.EventType.DOWNLOAD_DEVICE_LOGS,"Download Device logs: {0}"),
	DOWNLOAD_FILE_DIGEST(AuditEntry.EventType.DOWNLOAD_FILE_DIGEST, "Digest: {0}"), // {0} digest

	/**
	 * Size uses the #-pattern subformat so byte counts print as raw digits: 1048576 stays
	 * "1048576", not "1,048,576". Time, elapsed and speed are plain slots and follow the default
	 * formats for their argument types.
	 */
	DOWNLOAD_FILE_DOWNLOADED(AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED, "Video download complete: {0} (size: {1,number,#}, time: {2}, elapsed: {3}, speed: {4}bps)"),
	/**
	 * The two push-upload forms share DOWNLOAD_FILE_DOWNLOADED with the completed-download form.
	 * They take only a name and a raw-digit size.
	 */
	DOWNLOAD_DEVICE_AUX_FILE_PUSHED(AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED, "Device aux file push upload complete: {0} (size: {1,number,#})"),
	DOWNLOAD_VIDEO_FILE_PUSHED(AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED, "Video file push upload complete: {0} (size: {1,number,#})"),
	/**
	 * The snapshot form shares the same event type but takes a snapshot and a video instead of
	 * sizes.
	 */
	DOWNLOAD_FILE_DOWNLOADED_SNAPSHOT(AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED, "Snapshot {0} downloaded for video {1}"),
	DOWNLOAD_FILE_OFFLOAD_DEFAULTS_ADDED(AuditEntry.EventType.DOWNLOAD_FILE_OFFLOAD_DEFAULTS_ADDED, "Assigned offload defaults: {0}"),
	DOWNLOAD_FILE_DOWNLOADED_COMPLETE(AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED, "Video download complete: {0} ((size: {1,number,#}), time: {2}, elapsed: {3}, speed: {4}bps)"),
	DOWNLOAD_FILE_DOWNLOADED_FORCED(AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED_FORCED, "Forced video download complete: {0} (size: {1,number,#}, time: {2}, elapsed: {3}, speed: {4}bps, forced by: {5}"),
	DOWNLOAD_SYSTEM_LOG(AuditEntry.EventType.DOWNLOAD_SYSTEM_LOG, "Download System logs: {0}"),

	/**
	 * Both outcomes of this upload step pass the whole message through {0}. Only the event type
	 * marks success or failure.
	 */
	EVIDENCE_COM_EVIDENCE_FAILED(AuditEntry.EventType.EVIDENCE_COM_EVIDENCE_FAILED, "{0}"),
	EVIDENCE_COM_EVIDENCE_UPLOADED(AuditEntry.EventType.EVIDENCE_COM_EVIDENCE_UPLOADED, "{0}"),

	/**
	 * Expired-share access has a plain form and a form naming, as {0}, the subject whose URL was
	 * used. Successful access takes the export as {0} and, in the USING_URL_FOR form, that subject
	 * as {1}.
	 */
	EXPORT_ANON_ACCESS_DOWNLOAD_FAILED(AuditEntry.EventType.EXPORT_ANON_ACCESS, "Download failed - share expired"),
	EXPORT_ANON_ACCESS_DOWNLOAD_FAILED_USING_URL_FOR(AuditEntry.EventType.EXPORT_ANON_ACCESS, "Download failed - share expired (using URL for {0})"),
	EXPORT_ANON_ACCESS_VIA_SHARED_URL(AuditEntry.EventType.EXPORT_ANON_ACCESS, "Accessing export {0} via shared URL"),
	EXPORT_ANON_ACCESS_VIA_SHARED_URL_USING_URL_FOR(AuditEntry.EventType.EXPORT_ANON_ACCESS, "Accessing export {0} via shared URL (using URL for {1})"),

	/**
	 * Create takes three slots, while update and delete take the URL and at most a change list.
	 * Delete has no expiry or recipients.
	 */
	EXPORT_ANON_SHARE_CREATE(AuditEntry.EventType.EXPORT_ANON_SHARE, "Create {0}: expires {1}, path:{2}"), // URL, expiry date, email recipients
	EXPORT_ANON_SHARE_UPDATED(AuditEntry.EventType.EXPORT_ANON_SHARE, "Updated {0}: Changed {1}"), // URL, details of updated fields
	EXPORT_ANON_SHARE_DELETE(AuditEntry.EventType.EXPORT_ANON_SHARE, "Delete {0}"), // URL

	/**
	 * The backoff seconds go into a plain {0}, so a Number of 1200 prints "1,200" under English
	 * locale rules. The limit on the next line is formatted the same way.
	 */
	EXPORT_AUTO_RETRY(AuditEntry.EventType.EXPORT_AUTO_RETRY, "Automatic retry of failed export job after {0} second backoff"),
	EXPORT_AUTO_RETRY_LIMIT_REACHED(AuditEntry.EventType.EXPORT_AUTO_RETRY_LIMIT_REACHED, "Automatic retry limit of {0} reached for failed job"),
	/**
	 * An export may be logged as awaiting confirmation and later as complete with confirmation.
	 * Both complete forms share EXPORT_COMPLETE, so only the constant shows whether a confirmation
	 * was involved.
	 */
	EXPORT_AWAITING_CONFIRMATION(AuditEntry.EventType.EXPORT_AWAITING_CONFIRMATION, "Export generated; awaiting confirmation: {0}"),
	EXPORT_COMPLETE_CONFIRMATION_RECEIVED(AuditEntry.EventType.EXPORT_COMPLETE, "Export complete (confirmation received): {0}"),
	EXPORT_COMPLETE(AuditEntry.EventType.EXPORT_COMPLETE, "Export complete: {0}"),
	/**
	 * Both creation forms use EXPORT_CREATE. The manual form adds {2} before the literal "
	 * priority", so "high" renders "...at high priority".
	 */
	EXPORT_CREATE_AUTO(AuditEntry.EventType.EXPORT_CREATE, "Auto create export job: {0} {1}"),
	EXPORT_CREATE_ADD_JOB(AuditEntry.EventType.EXPORT_CREATE, "Add Export Job: {0} {1} at {2} priority"),
	EXPORT_DELETE(AuditEntry.EventType.EXPORT_DELETE, "Delete: {0}"),
	/**
	 * Argument {0} is placed before the job name here, so the job name is the last word.
	 */
	EXPORT_DOWNLOAD_DIGEST(AuditEntry.EventType.EXPORT_DOWNLOAD_DIGEST, "Download digest {0} {1}"), // ({0} digest selection, {1} job name)
	EXPORT_FAILED(AuditEntry.EventType.EXPORT_FAILED, "Export Failed: {0}: {1}"),
	EXPORT_FILE_DIGEST(AuditEntry.EventType.EXPORT_FILE_DIGEST, "File {0} digest: {1}"), // ({0} file, {1} digest)
	EXPORT_PROFILE_ADD_ACCESS_CONTROL_LIST(AuditEntry.EventType.EXPORT_PROFILE_ADD_ACCESS_CONTROL_LIST, "Added {0} to access control list for {1}"),
	EXPORT_PROFILE_DELETED(AuditEntry.EventType.EXPORT_PROFILE_DELETED, "Deleted export profile \"{0}\""),
	EXPORT_PROFILE_EXPORTED(AuditEntry.EventType.EXPORT_PROFILE_EXPORTED, "Export profile: {0} as {1}"),
	EXPORT_PROFILE_REMOVE_ACCESS_CONTROL_LIST(AuditEntry.EventType.EXPORT_PROFILE_REMOVE_ACCESS_CONTROL_LIST, "Removed {0} from access control list for {1}"),
	/**
	 * Annotation and metadata updates share one layout, "Recording: {0} ({1}) : {2}", with
	 * different event types. Completion drops the third slot and creation keeps only the first.
	 */
	EXPORT_RECORDING_ANNOTATIONS_UPDATED(AuditEntry.EventType.EXPORT_RECORDING_ANNOTATIONS_UPDATED, "Recording: {0} ({1}) : {2}"),
	EXPORT_RECORDING_COMPLETED(AuditEntry.EventType.EXPORT_RECORDING_COMPLETED, "Recording: {0} ({1})"),
	EXPORT_RECORDING_CREATED(AuditEntry.EventType.EXPORT_RECORDING_CREATED, "Recording: {0}"),
	EXPORT_RECORDING_METADATA_UPDATED(AuditEntry.EventType.EXPORT_RECORDING_METADATA_UPDATED, "Recording: {0} ({1}) : {2}"),
	/**
	 * State changes print the old and new states around a literal arrow, so "open" and "closed"
	 * render "State: open -> closed".
	 */
	EXPORT_RECORDING_UPDATED(AuditEntry.EventType.EXPORT_RECORDING_UPDATED, "Recording: {0} ({1}) State: {2} -> {3}"),
	/**
	 * Undelete, update, retry and the unknown-action form all share EXPORT_UPDATE. The
	 * unknown-action form takes the action text itself as {0}.
	 */
	EXPORT_UNDELETE(AuditEntry.EventType.EXPORT_UPDATE, "Undelete: {0}"),
	EXPORT_UPDATE(AuditEntry.EventType.EXPORT_UPDATE, "Update: {0}"),
	EXPORT_RETRY(AuditEntry.EventType.EXPORT_UPDATE, "Retry: {0}"),
	EXPORT_ACTION_UNKNOWN( AuditEntry.EventType.EXPORT_UPDATE, "{0}: {1}"),
	EXPORT_DOWNLOAD(AuditEntry.EventType.EXPORT_DOWNLOAD, "Download export"),
	EXPORT_WATERMARK_APPLIED(AuditEntry.EventType.EXPORT_WATERMARK_APPLIED, "Applied watermark to export {0}"),

	/**
	 * File-space messages put the file space in {0}. The data-deleting form takes a byte count in
	 * a plain slot, so 5000000 prints "5,000,000 bytes" in an English locale.
	 */
	FILE_SPACE_CREATED(AuditEntry.EventType.FILE_SPACE_CREATED, "{0} created"),
	FILE_SPACE_DELETED(AuditEntry.EventType.FILE_SPACE_DELETED, "{0} deleted"),
	FILE_SPACE_DELETED_WITH_DATA(AuditEntry.EventType.FILE_SPACE_DELETED, "{0} deleted (including {1} bytes of data)"),
	FILE_SPACE_UPDATED(AuditEntry.EventType.FILE_SPACE_UPDATED, "{0} updated:{1}"),
	/**
	 * Key export uses its own event type, separate from the create, delete and update file-space
	 * types above.
	 */
	FILESPACE_KEY_EXPORT(AuditEntry.EventType.FILESPACE_KEY_EXPORT, "Export key for filespace: {0}"),

	/**
	 * Manual and automatic sharing share FOOTAGE_ADD_SHARE and take the same single argument.
	 */
	FOOTAGE_ADD_SHARE(AuditEntry.EventType.FOOTAGE_ADD_SHARE, "Shared video with {0}"),
	FOOTAGE_ADD_SHARE_AUTO(AuditEntry.EventType.FOOTAGE_ADD_SHARE, "Automatically shared video with {0}"),

	/**
	 * Three constants share FOOTAGE_ADDED_TO_INCIDENT. The composed-clip form takes only a
	 * project, and the other two take the video and the incident in that order.
	 */
	FOOTAGE_ADDED_TO_INCIDENT_COMPOSED_CLIP(AuditEntry.EventType.FOOTAGE_ADDED_TO_INCIDENT, "Added composed clip for project {0}"),
	FOOTAGE_ADDED_TO_INCIDENT_REINSATETED(AuditEntry.EventType.FOOTAGE_ADDED_TO_INCIDENT, "Video ({0}) in reinstated incident ({1})"),
	FOOTAGE_ADDED_TO_INCIDENT(AuditEntry.EventType.FOOTAGE_ADDED_TO_INCIDENT, "Video ({0}) added to incident ({1})."),

	FOOTAGE_CHANGE_OWNER(AuditEntry.EventType.FOOTAGE_CHANGE_OWNER, "Changed video owner to {0}"),
	/**
	 * The four deletion forms share FOOTAGE_DELETE. The REASON forms put the reason first and the
	 * file second, so file moves from {0} to {1}.
	 */
	FOOTAGE_DELETE_VIDEO_FILE(AuditEntry.EventType.FOOTAGE_DELETE, "Delete VideoFile entry, file={0}"),
	FOOTAGE_DELETE_DEVICE(AuditEntry.EventType.FOOTAGE_DELETE, "Delete device file, file={0}"),
	FOOTAGE_DELETE_VIDEO_FILE_REASON(AuditEntry.EventType.FOOTAGE_DELETE, "Delete VideoFile entry ({0}), file={1}"),  // reason, file
	FOOTAGE_DELETE_DEVICE_REASON(AuditEntry.EventType.FOOTAGE_DELETE, "Delete {0} DeviceFile entry, file={1}"), // reason, file
	/**
	 * The duplicate-deletion form takes no arguments and has its own event type.
	 */
	FOOTAGE_DELETE_DUPLICATE(AuditEntry.EventType.FOOTAGE_DELETE_DUPLICATE, "Deleting previously downloaded footage from device"),
	FOOTAGE_DELETION_REQUEST(AuditEntry.EventType.FOOTAGE_DELETION_REQUEST, "Video file deletion requested: {0}."), // {0} incident names

	/**
	 * The download and play forms take no arguments. The audit row's other fields must carry the
	 * file identity.
	 */
	FOOTAGE_DOWNLOAD(AuditEntry.EventType.FOOTAGE_DOWNLOAD, "Download file"),
	FOOTAGE_DOWNLOAD_FOR_NVR(AuditEntry.EventType.FOOTAGE_DOWNLOAD, "Download video file for nvr"),
	FOOTAGE_EDIT_DEVICE(AuditEntry.EventType.FOOTAGE_EDIT_DEVICE, "Edited video device to {0} (was {1})"),
	/**
	 * Location edits pick a constant by whether the old value was a point or a track and whether a
	 * new value is set. The clear forms take one argument, the old value, and the edit forms take
	 * the new value then the old one.
	 */
	FOOTAGE_EDIT_LOCATION_CLEAR_TRACK(AuditEntry.EventType.FOOTAGE_EDIT_LOCATION, "Clear location track of video (was track starting {0})"),
	FOOTAGE_EDIT_LOCATION_CLEAR(AuditEntry.EventType.FOOTAGE_EDIT_LOCATION, "Clear location of video (was {0})"),
	FOOTAGE_EDIT_LOCATION_WAS_TRACK(AuditEntry.EventType.FOOTAGE_EDIT_LOCATION, "Edit location of video to {0} (was track starting {1})"),
	FOOTAGE_EDIT_LOCATION(AuditEntry.EventType.FOOTAGE_EDIT_LOCATION, "Edit location of video to {0} (was {1})"),
	/**
	 * Operator, device and timestamp edits all print the new value as {0} and the old value as {1}
	 * in "(was ...)".
	 */
	FOOTAGE_EDIT_OPERATOR(AuditEntry.EventType.FOOTAGE_EDIT_OPERATOR, "Edited video operator to {0} (was {1})"),
	FOOTAGE_EDIT_PROPERTIES(AuditEntry.EventType.FOOTAGE_EDIT_PROPERTIES, "Edited video properties {0}"),
	FOOTAGE_EDIT_TIMESTAMPS(AuditEntry.EventType.FOOTAGE_EDIT_TIMESTAMPS, "Edited video start time to {0} (was {1})"),
	FOOTAGE_EXPORTED(AuditEntry.EventType.FOOTAGE_EXPORTED, "Exporting file {0}"),
	FOOTAGE_PLAY_VIDEO_DEMO_RTSP(AuditEntry.EventType.FOOTAGE_PLAY, "Play video file (demo rtsp)"),
	FOOTAGE_PLAY_VIEW(AuditEntry.EventType.FOOTAGE_PLAY, "View Video File"),
	FOOTAGE_PLAY_RTSP(AuditEntry.EventType.FOOTAGE_PLAY, "Play video file (rtsp)"),

	FOOTAGE_PREPARE_ANNOTATION_CREATED(AuditEntry.EventType.FOOTAGE_PREPARE_ANNOTATION, "Created a prepared annotation"),
	FOOTAGE_PREPARE_ANNOTATION_UPDATED(AuditEntry.EventType.FOOTAGE_PREPARE_ANNOTATION, "Updated a prepared annotation"),

	// The following are used if video has been deleted because incidents to which it belonged have been deleted.
	// It is probably normal for multiple incidents to use the same video.
	// In that case, the video remains live while at any one of it's multiple incidents is live.
	// The following are recorded when one or more (but not all) of a video's incidents are committed but not yet deleted.
	// The videos status becomes live.
	// For each incident one either of the following is audit logged.
	FOOTAGE_REINSTATE_MANUALLY_UNDELTED(AuditEntry.EventType.FOOTAGE_REINSTATE, "File {0} manually undeleted"),
	/**
	 * These two forms share FOOTAGE_REINSTATE and take the video as {0}. One adds that the
	 * reinstatement happened as part of an incident.
	 */
	FOOTAGE_REINSTATE(AuditEntry.EventType.FOOTAGE_REINSTATE, "Reinstated video file ({0})."),
	FOOTAGE_REINSTATE_AS_PART_OF_INCIDENT(AuditEntry.EventType.FOOTAGE_REINSTATE, "Reinstated video file ({0}) as part of an incident."),
	FOOTAGE_REMOVE_SHARE(AuditEntry.EventType.FOOTAGE_REMOVE_SHARE, "Removed video share for {0}"),
	/**
	 * Both removal forms share FOOTAGE_REMOVED_FROM_INCIDENT and take the video then the incident.
	 * The caller picks by whether the incident itself was deleted.
	 */
	FOOTAGE_REMOVED_FROM_INCIDENT_VIDEO_REMOVED(AuditEntry.EventType.FOOTAGE_REMOVED_FROM_INCIDENT, "Video ({0}) was in deleted incident ({1})"),
	FOOTAGE_REMOVED_FROM_INCIDENT(AuditEntry.EventType.FOOTAGE_REMOVED_FROM_INCIDENT, "Video ({0}) removed from incident ({1})."),
	FOOTAGE_RESTRICT(AuditEntry.EventType.FOOTAGE_RESTRICT, "Marked video as restricted"),
	FOOTAGE_SCREENSHOT(AuditEntry.EventType.FOOTAGE_SCREENSHOT, "Screen shot downloaded"),
	/**
	 * The two screenshot forms share FOOTAGE_SCREENSHOT. The caller adds the path only when one is
	 * available.
	 */
	FOOTAGE_SCREENSHOT_FOR(AuditEntry.EventType.FOOTAGE_SCREENSHOT, "Screen shot downloaded for {0}"), // {0} file path
	FOOTAGE_SET_LOCATION(AuditEntry.EventType.FOOTAGE_SET_LOCATION, "Set location of video to {0}"),
	FOOTAGE_UNRESTRICT(AuditEntry.EventType.FOOTAGE_UNRESTRICT, "Marked video as unrestricted"),
	FOOTAGE_UPLOADED(AuditEntry.EventType.FOOTAGE_UPLOADED, "Uploaded file {0} from site {1}"),
	FOOTAGE_VIEW(AuditEntry.EventType.FOOTAGE_VIEW, "View file"),

	/**
	 * The grid messages take the node as {0}. The disconnect form takes a cause in {0} and a
	 * detail in {1}, separated only by a space.
	 */
	GRID_CORE_FORGET(AuditEntry.EventType.GRID_CORE_FORGET, "Forgetting grid core {0}"),
	GRID_WORKER_CONNECT(AuditEntry.EventType.GRID_WORKER_CONNECT, "Grid worker connected {0}"),
	GRID_WORKER_CONVERT_TO_CORE(AuditEntry.EventType.GRID_WORKER_CONVERT_TO_CORE, "Converting grid worker {0} to a standby core node"),
	GRID_WORKER_DISCONNECT(AuditEntry.EventType.GRID_WORKER_DISCONNECT, "Grid worker disconnected because {0} {1}"),
	GRID_WORKER_FORGET(AuditEntry.EventType.GRID_WORKER_FORGET, "Forgetting grid worker {0}"),
	GRID_WORKER_LOGS_DOWNLOADED(AuditEntry.EventType.GRID_WORKER_LOGS_DOWNLOADED, "Download logs for worker {0} as {1}"),

	/**
	 * Config export has four forms, chosen by which configuration kinds the file holds.
	 * Replaceable kinds always come before mergable ones when both are present, so they fill {1}
	 * and {2} in that order.
	 */
	IMPORT_EXPORT_CONFIG_EXPORTED_REPLACABLE_AND_MERGABLE(AuditEntry.EventType.IMPORT_EXPORT_CONFIG_EXPORTED,"Exported system config file ''{0}'' containing replaceable configurations: {1} and mergable configurations: {2}"),
	IMPORT_EXPORT_CONFIG_EXPORTED_REPLACABLE(AuditEntry.EventType.IMPORT_EXPORT_CONFIG_EXPORTED,"Exported system config file ''{0}'' containing replaceable configurations: {1}"),
	IMPORT_EXPORT_CONFIG_EXPORTED_MERGABLE(AuditEntry.EventType.IMPORT_EXPORT_CONFIG_EXPORTED,"Exported system config file ''{0}'' containing mergable configurations: {1}"),
	IMPORT_EXPORT_CONFIG_EXPORTED_SYSTEM(AuditEntry.EventType.IMPORT_EXPORT_CONFIG_EXPORTED,"Exported system config file ''{0}'' containing"),
	/**
	 * Import results use four fixed sentence shapes around the configuration name. Only the
	 * constant records replace versus merge and success versus failure.
	 */
	IMPORT_EXPORT_CONFIG_IMPORTED_REPLACED(AuditEntry.EventType.IMPORT_EXPORT_CONFIG_IMPORTED, "Replaced {0} successfully."),
	IMPORT_EXPORT_CONFIG_IMPORTED_NOT_REPLACED(AuditEntry.EventType.IMPORT_EXPORT_CONFIG_IMPORTED, "{0} could not be replaced."),
	IMPORT_EXPORT_CONFIG_IMPORTED_MERGED(AuditEntry.EventType.IMPORT_EXPORT_CONFIG_IMPORTED, "Merged {0} successfully."),
	IMPORT_EXPORT_CONFIG_IMPORTED_NOT_MERGED(AuditEntry.EventType.IMPORT_EXPORT_CONFIG_IMPORTED, "{0} could not be merged."),

	IMPORT_FILE_IMPORTED(AuditEntry.EventType.IMPORT_FILE_IMPORTED, "Video import complete: {0} (size: {1,number,#}"),
	IMPORT_PROFILE_DELETED(AuditEntry.EventType.IMPORT_PROFILE_DELETED, "Deleted import profile \"{0}\""),
	IMPORT_PROFILE_EXPORTED(AuditEntry.EventType.IMPORT_PROFILE_EXPORTED, "Export import profile: {0} as {1}"),

	/**
	 * {0} and {1} are adjacent, so any separator before the extra detail must be part of {1}. For
	 * example, "ops" and " (read only)" render "Shared incident with ops (read only)".
	 */
	INCIDENT_ADD_SHARE(AuditEntry.EventType.INCIDENT_ADD_SHARE, "Shared incident with {0}{1}"),
	INCIDENT_ADD_SHARE_AUTO(AuditEntry.EventType.INCIDENT_ADD_SHARE, "Automatically shared incident with {0}"),

	/**
	 * Anonymous incident access has custom and plain forms, each with a USING_URL_FOR twin that
	 * adds the subject whose URL was used as {1}.
	 */
	INCIDENT_ANON_ACCESS_CUSTOM(AuditEntry.EventType.INCIDENT_ANON_ACCESS, "Accessing custom incident {0} via shared URL"),
	INCIDENT_ANON_ACCESS_CUSTOM_USING_URL_FOR(AuditEntry.EventType.INCIDENT_ANON_ACCESS, "Accessing custom incident {0} via shared URL (using URL for {1})"),
	INCIDENT_ANON_ACCESS(AuditEntry.EventType.INCIDENT_ANON_ACCESS, "Accessing incident {0} via shared URL"),
	INCIDENT_ANON_ACCESS_USING_URL_FOR(AuditEntry.EventType.INCIDENT_ANON_ACCESS, "Accessing incident {0} via shared URL (using URL for {1})"),

	/**
	 * Create, update and delete mirror the export-share messages in shape and argument order,
	 * under INCIDENT_ANON_SHARE.
	 */
	INCIDENT_ANON_SHARE_CREATE(AuditEntry.EventType.INCIDENT_ANON_SHARE, "Create {0}: expires {1}, path:{2}"), // URL, expiry date, email recipients
	INCIDENT_ANON_SHARE_UPDATE(AuditEntry.EventType.INCIDENT_ANON_SHARE, "Updated {0}: Changed {1}"), //URL, details of updated 
	INCIDENT_ANON_SHARE_DELETE(AuditEntry.EventType.INCIDENT_ANON_SHARE, "Delete {0}"), // URL

	/**
	 * Attachment add, remove, download and restore each take the attachment as {0} and have their
	 * own event type.
	 */
	INCIDENT_ATTACHMENT_ADD(AuditEntry.EventType.INCIDENT_ATTACHMENT_ADD, "Added attachment {0}"),
	INCIDENT_ATTACHMENT_DELETE(AuditEntry.EventType.INCIDENT_ATTACHMENT_DELETE, "Removed attachment {0}"),
	INCIDENT_ATTACHMENT_DOWNLOAD(AuditEntry.EventType.INCIDENT_ATTACHMENT_DOWNLOAD, "Downloaded attachment {0}"),
	INCIDENT_ATTACHMENT_RESTORE(AuditEntry.EventType.INCIDENT_ATTACHMENT_RESTORE, "Restored attachment {0}"),

	INCIDENT_CHANGE_OWNER(AuditEntry.EventType.INCIDENT_CHANGE_OWNER, "Changed incident owner to {0}"),
	INCIDENT_CHANGE_OWNER_AS_BULK(AuditEntry.EventType.INCIDENT_CHANGE_OWNER, "Changing incident owner as part of bulk reassign"),
	/**
	 * Despite the INCIDENT_ prefix, this constant is filed under FOOTAGE_CHANGE_OWNER. Filtering
	 * by event type groups it with video owner changes. The event type comes from the constructor
	 * argument, not from the constant name.
	 */
	INCIDENT_CHANGE_OWNER_VIDEO_AS_BULK(AuditEntry.EventType.FOOTAGE_CHANGE_OWNER, "Changing video owner as part of bulk reassign"),

	/**
	 * Child add, remove and update take the child first and the parent second.
	 */
	INCIDENT_CHILD_ADDED(AuditEntry.EventType.INCIDENT_CHILD_ADDED, "Incident {0} added to incident ({1})."),
	INCIDENT_CHILD_REMOVED(AuditEntry.EventType.INCIDENT_CHILD_REMOVED, "Incident {0} deleted from incident ({1})."),
	INCIDENT_CHILD_UPDATED(AuditEntry.EventType.INCIDENT_CHILD_UPDATED, "Incident {0} updated in incident ({1})."),
	/**
	 * Commit, create, import and download end with a detail slot after ". ". The clone form moves
	 * that slot to {2} because {1} holds the source incident.
	 */
	INCIDENT_COMMIT(AuditEntry.EventType.INCIDENT_COMMIT, "Committed incident ({0}). {1}"),
	INCIDENT_CREATE(AuditEntry.EventType.INCIDENT_CREATE, "Incident created ({0}). {1}"),
	INCIDENT_CREATE_CLONE(AuditEntry.EventType.INCIDENT_CREATE_CLONE, "Incident ({0}) cloned from ({1}). {2}"),
	/**
	 * The two delete forms are chosen by whether a reason exists. The no-reason form prints the
	 * fixed words "no reason" instead of a slot.
	 */
	INCIDENT_DELETE_REASON(AuditEntry.EventType.INCIDENT_DELETE, "Deleted incident ({0}): {1}"),
	INCIDENT_DELETE_NO_REASON(AuditEntry.EventType.INCIDENT_DELETE, "Deleted incident ({0}): no reason"),
	INCIDENT_DOWNLOADED(AuditEntry.EventType.INCIDENT_DOWNLOADED, "Incident imported from device ({0}). {1}"),
	INCIDENT_EDIT(AuditEntry.EventType.INCIDENT_EDIT, "Updated incident ({0}): {1}"),
	INCIDENT_IMPORT(AuditEntry.EventType.INCIDENT_IMPORT, "Incident imported ({0}). {1}"),
	INCIDENT_REINSTATE(AuditEntry.EventType.INCIDENT_REINSTATE, "Reinstated incident ({0})."),
	INCIDENT_REMOVE_SHARE(AuditEntry.EventType.INCIDENT_REMOVE_SHARE, "Removed incident share for {0}"),
	INCIDENT_RESTRICT(AuditEntry.EventType.INCIDENT_RESTRICT, "Marked video as restricted"),

	INCIDENT_SAVED_SEARCH_ADD_IN_CATEGORY_WITH_FILTER(AuditEntry.EventType.INCIDENT_SAVED_SEARCH_ADD, "Saved incident search ''{0}'' in ''{1}'' with filters: [{2}]"),
	INCIDENT_SAVED_SEARCH_ADD_IN_CATEGORY(AuditEntry.EventType.INCIDENT_SAVED_SEARCH_ADD, "Saved incident search ''{0}'' in ''{1}''"),
	INCIDENT_SAVED_SEARCH_ADD_WITH_FILTERS(AuditEntry.EventType.INCIDENT_SAVED_SEARCH_ADD, "Saved incident search ''{0}'' with filters: [{1}]"),
	INCIDENT_SAVED_SEARCH_ADD(AuditEntry.EventType.INCIDENT_SAVED_SEARCH_ADD, "Saved incident search ''{0}''"),
	INCIDENT_SAVED_SEARCH_DELETE(AuditEntry.EventType.INCIDENT_SAVED_SEARCH_DELETE, "Deleted incident search ''{0}''"),
	INCIDENT_SAVED_SEARCH_EDIT(AuditEntry.EventType.INCIDENT_SAVED_SEARCH_EDIT, "Modified incident search ''{0}'' [ {1} ]"),

	INCIDENT_SEARCH_NO_FILTERS(AuditEntry.EventType.INCIDENT_SEARCH, "Incident search: no filters"),
	INCIDENT_SEARCH_FILTERS(AuditEntry.EventType.INCIDENT_SEARCH, "Incident search: {0}"),
	/**
	 * The centre form takes the new state as {0}. The site form has fixed text.
	 */
	INCIDENT_STATE_CHANGE_FROM_CENTRE(AuditEntry.EventType.INCIDENT_STATE_CHANGE_FROM_CENTRE, "incident is {0}"),
	INCIDENT_STATE_CHANGE_FROM_SITE(AuditEntry.EventType.INCIDENT_STATE_CHANGE_FROM_SITE, "incident is local"),
	INCIDENT_UNRESTRICT(AuditEntry.EventType.INCIDENT_UNRESTRICT, "Marked video as unrestricted"),

	/**
	 * The reason form appends {0} after "Access granted " with no separator, so the argument
	 * should carry its own leading punctuation if any is wanted.
	 */
	INCIDENT_ACCESS_REASON(AuditEntry.EventType.INCIDENT_ACCESS_REASON, "Access granted {0}"),
	INCIDENT_ACCESS_NO_REASON(AuditEntry.EventType.INCIDENT_ACCESS_REASON, "Access granted"),
	INCIDENT_VIEW(AuditEntry.EventType.INCIDENT_VIEW, "Incident viewed"),

	/**
	 * Licence delete and import each take the licence as {0}.
	 */
	LICENCE_DELETE(AuditEntry.EventType.LICENCE_DELETE, "Deleted licence {0}"),
	LICENCE_IMPORT(AuditEntry.EventType.LICENCE_IMPORT, "Imported licence {0}"),

	/**
	 * Adding a default file and importing a new one both use LOCALE_ADDED. Only the wording tells
	 * them apart.
	 */
	LOCALE_ADDED(AuditEntry.EventType.LOCALE_ADDED, "Adding default language file for locale {0}"),
	LOCALE_IMPORTED(AuditEntry.EventType.LOCALE_ADDED, "Imported new language file for locale {0}"),
	LOCALE_DELETED(AuditEntry.EventType.LOCALE_DELETED, "Deleted language file for locale {0}"),
	/**
	 * The three help-file messages quote the locale with doubled apostrophes, so "de" renders
	 * 'de'.
	 */
	LOCALE_HELP_ADDED(AuditEntry.EventType.LOCALE_HELP_ADDED, "Help file for the locale ''{0}'' has been added"),
	LOCALE_HELP_DELETED(AuditEntry.EventType.LOCALE_HELP_DELETED, "Help file for the locale ''{0}'' has been deleted"),
	LOCALE_HELP_UPDATED(AuditEntry.EventType.LOCALE_HELP_UPDATED, "Help file for the locale ''{0}'' has been updated"),
	LOCALE_UPDATED(AuditEntry.EventType.LOCALE_UPDATED, "Updated language file for locale {0}"),
	LOCALE_YAML_DOWNLOADED(AuditEntry.EventType.LOCALE_YAML_DOWNLOADED, "Download Local Yaml: {0} as {1}"),

	/**
	 * Login successes mostly share LOGIN, with one constant per authentication path. The RTSP_
	 * forms repeat the same wording under RTSP_LOGIN, so only the event type separates a web login
	 * from an RTSP one.
	 */
	LOGIN_INITIATED(AuditEntry.EventType.LOGIN, "Login initiated by {0} user {1}"),
	LOGIN_SSO_LOGIN(AuditEntry.EventType.LOGIN, "SSO Login for user {0}"),
	LOGIN_SSO_RESTORED_USER(AuditEntry.EventType.LOGIN, "Recreated previously deleted SSO user : {0}"),
	LOGIN_SSO_AUTO_PROVISIONED_USER(AuditEntry.EventType.LOGIN, "Auto-provisioned new SSO user : {0}"),
	/**
	 * Unlike the SSO messages around it, this one is filed under PSS_USER_ADD, because it records
	 * a user being created rather than a login.
	 */
	LOGIN_SSO_CREATED_USER(AuditEntry.EventType.PSS_USER_ADD, "Created new SSO user : {0}"),
	LOGIN_CERT_LOGIN(AuditEntry.EventType.LOGIN, "Client Cert Login for user {0}"),
	LOGIN_FOR_USER_TFA(AuditEntry.EventType.LOGIN, "Login for user {0} with TFA"),
	RTSP_LOGIN_FOR_USER_TFA(AuditEntry.EventType.RTSP_LOGIN, "Login for user {0} with TFA"),
	LOGIN_CENTRAL_MANAGER_AUTO(AuditEntry.EventType.LOGIN, "Auto site login via central manager"),
	/**
	 * The bare LOGIN constant passes the whole message through {0} for login paths with no
	 * dedicated wording.
	 */
	LOGIN(AuditEntry.EventType.LOGIN, "{0}"),
	LOGIN_FOR_USER(AuditEntry.EventType.LOGIN, "Login for user {0}"),
	LOGIN_BY_EMAIL_FOR_USER(AuditEntry.EventType.LOGIN, "login by email for user {0}"),
	RTSP_LOGIN_FOR_USER(AuditEntry.EventType.RTSP_LOGIN, "Login for user {0}"),
	LOGIN_BY_EMAIL_SSO_FOR_USER(AuditEntry.EventType.LOGIN, "SSO login by email for user {0}"),
	LOGIN_BY_EMAIL_TFA_FOR_USER(AuditEntry.EventType.LOGIN, "Login by email with TFA for user {0}"),
	/**
	 * Takes four slots: link kind, address, expiry and path. This is the same shape as the
	 * self-service URL messages further down.
	 */
	LOGIN_BY_EMAIL(AuditEntry.EventType.LOGIN_BY_EMAIL, "Create {0} url for {1}: expires {2}, path: {3}"),

	/**
	 * Login failures share LOGIN_FAILED, and each reason from here to the RTSP pairs has a twin
	 * under RTSP_LOGIN_FAILED with identical text. Two forms here print quoted values, so "bob"
	 * renders 'bob'.
	 */
	LOGIN_FAILED_NO_PERMISSION(AuditEntry.EventType.LOGIN_FAILED, "No permission for ''{0}'' user: {1}"), // same as LOGIN_FAILED_USER_NO_PERMISSION but shows login attempt for unmatched user
	LOGIN_FAILED_FQN_UNABLE_TO_MATCH_USERNAME(AuditEntry.EventType.LOGIN_FAILED, "Unable to match ''{0}'' to a username"),
	LOGIN_FAILED_FQN_UNABLE_TO_MATCH_AUTH_ID(AuditEntry.EventType.LOGIN_FAILED, "Unable to match ''{0}'' to an authentication id"),
	LOGIN_FAILED_PASSTHROUGH_NO_PERMISSION(AuditEntry.EventType.LOGIN_FAILED, "Passthrough user does not have permissions to login : {0}"),
	LOGIN_FAILED_USERNAME_NO_MATCH(AuditEntry.EventType.LOGIN_FAILED, "Unable to match ''{0}'' to a username"),
	LOGIN_FAILED_USER_NO_PERMISSION(AuditEntry.EventType.LOGIN_FAILED, "User does not have permissions to login : {0}"),
    /**
     * Takes the site as {0}. The rest of the sentence is fixed text for a single failure
     * condition.
     */
    LOGIN_FAILED_CVM_PROXY_NO_USER(AuditEntry.EventType.LOGIN_FAILED, "Did not setup authenticated session for site {0}: user replication is disabled and user is not a sysadmin"),

	RTSP_LOGIN_FAILED_USER_NO_PERMISSION(AuditEntry.EventType.RTSP_LOGIN_FAILED, "User does not have permissions to login : {0}"),

	LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED(AuditEntry.EventType.LOGIN_FAILED, "Password change is required (too old): {0}"),
	RTSP_LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED(AuditEntry.EventType.RTSP_LOGIN_FAILED, "Password change is required (too old): {0}"),
	LOGIN_FAILED_TEMP_PASSWORD_MUST_CHANGE(AuditEntry.EventType.LOGIN_FAILED, "Temporary password must be changed: {0}"),
	RTSP_LOGIN_FAILED_TEMP_PASSWORD_MUST_CHANGE(AuditEntry.EventType.RTSP_LOGIN_FAILED, "Temporary password must be changed: {0}"),
	LOGIN_FAILED_CANNOT_AUTH(AuditEntry.EventType.LOGIN_FAILED, "Cannot authenticate user: {0}"),
	RTSP_LOGIN_FAILED_CANNOT_AUTH(AuditEntry.EventType.RTSP_LOGIN_FAILED, "Cannot authenticate user: {0}"),
	LOGIN_FAILED_USER_LOCKED(AuditEntry.EventType.LOGIN_FAILED, "User account is locked: {0}"),
	RTSP_LOGIN_FAILED_USER_LOCKED(AuditEntry.EventType.RTSP_LOGIN_FAILED, "User account is locked: {0}"),
	LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED(AuditEntry.EventType.LOGIN_FAILED, "Cannot authenticate user; temporary password expired: {0}"),
	RTSP_LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED(AuditEntry.EventType.RTSP_LOGIN_FAILED, "Cannot authenticate user; temporary password expired: {0}"),
	LOGIN_FAILED_BAD_2FA(AuditEntry.EventType.LOGIN_FAILED, "Bad two factor authentication code: {0}"),
	RTSP_LOGIN_FAILED_BAD_2FA(AuditEntry.EventType.RTSP_LOGIN_FAILED, "Bad two factor authentication code: {0}"),

	/**
	 * LOGOFF and LOG_OUT share one event type and differ only in wording.
	 */
	LOGOFF(AuditEntry.EventType.LOGOFF, "Logoff for user {0}"),
	LOG_OUT(AuditEntry.EventType.LOGOFF, "Log out for user {0}"),

	METADATA_UPLOADED(AuditEntry.EventType.METADATA_UPLOADED, "Uploaded metadata from site {0} {1}"),
	MOBILE_DEVICE_PROVISIONED(AuditEntry.EventType.MOBILE_DEVICE_PROVISIONED, "Provisioned mobile app on {0} ({1})"),

	/**
	 * Email and SMS failures take the notification kind, user and address or number. The
	 * service-unavailable forms take only one detail, and the HTTP form takes only the kind.
	 */
	NOTIFICATION_FAILED_EMAIL(AuditEntry.EventType.NOTIFICATION_FAILED, "Failed to send {0} notification by email: User {1}, Email {2}"),
	NOTIFICATION_FAILED_EMAIL_SRV_UNAVAILABLE(AuditEntry.EventType.NOTIFICATION_FAILED, "Unable to send message. Email Service not available to user {0}"),
	NOTIFICATION_FAILED_SMS(AuditEntry.EventType.NOTIFICATION_FAILED, "Failed to send {0} notification by SMS: User {1}, Mobile {2}"),
	NOTIFICATION_FAILED_SMS_SRV_UNAVAILABLE(AuditEntry.EventType.NOTIFICATION_FAILED, "Unable to send message. SMS Service not available: {0}"),
	NOTIFICATION_FAILED_HTTP(AuditEntry.EventType.NOTIFICATION_FAILED, "Failed to send {0} notification by http."),

	/**
	 * The sent forms mirror the failure forms. The test email form omits the user, so the address
	 * moves to {1}.
	 */
	NOTIFICATION_SENT_EMAIL(AuditEntry.EventType.NOTIFICATION_SENT, "Sent {0} notification by email: User {1}, Email {2}"),
	NOTIFICATION_SENT_EMAIL_TEST(AuditEntry.EventType.NOTIFICATION_SENT, "Sent {0} notification by email: Email {1}"),
	NOTIFICATION_SENT_SMS(AuditEntry.EventType.NOTIFICATION_SENT, "Sent {0} notification by SMS: User {1}, Mobile {2}"),
	NOTIFICATION_SENT_HTTP(AuditEntry.EventType.NOTIFICATION_SENT, "Sent {0} notification by http: {1}"),

	/**
	 * Role messages print the role name in double quotes. The four permission forms are chosen by
	 * direction and by whether the change was automatic.
	 */
	PSS_ROLE_ADD(AuditEntry.EventType.PSS_ROLE_ADD, "\"{0}\" created"),
	PSS_ROLE_DELETE(AuditEntry.EventType.PSS_ROLE_DELETE, "\"{0}\" deleted"),
	PSS_ROLE_EXPORT(AuditEntry.EventType.PSS_ROLE_EXPORT, "Exporting Role: {0} as {1}"),
	PSS_ROLE_UPDATE(AuditEntry.EventType.PSS_ROLE_UPDATE, "\"{0}\" updated: {1}"),
	PSS_ROLE_UPDATE_PERMISSION_ADDED(AuditEntry.EventType.PSS_ROLE_UPDATE, "\"{0}\" permission added: {1}"),
	PSS_ROLE_UPDATE_PERMISSION_REMOVED(AuditEntry.EventType.PSS_ROLE_UPDATE, "\"{0}\" permission removed: {1}"),
	PSS_ROLE_UPDATE_PERMISSION_ADDED_AUTO(AuditEntry.EventType.PSS_ROLE_UPDATE, "\"{0}\" permission auto added: {1}"),
	PSS_ROLE_UPDATE_PERMISSION_REMOVED_AUTO(AuditEntry.EventType.PSS_ROLE_UPDATE, "\"{0}\" permission auto removed: {1}"),


	/**
	 * Both reset failures share one event type. Each takes the single user or address involved.
	 */
	PSS_USER_PASSWORD_RESET_FAILED_NOT_ENABLED(AuditEntry.EventType.PSS_USER_PASSWORD_RESET_FAILED, "Password reset failed for {0} which is not an ENABLED user."),
	PSS_USER_PASSWORD_RESET_FAILED_UNREGISTERED_ADDR(AuditEntry.EventType.PSS_USER_PASSWORD_RESET_FAILED, "Attempted password reset of unregistered address : {0}"),
	/**
	 * This creation-URL message and the reset-URL message further down have the same text but
	 * different event types. The first slot is the link kind, so the same argument list can feed
	 * either.
	 */
	PSS_USER_SELF_SERVICE_CREATE_URL_CREATED(AuditEntry.EventType.PSS_USER_SELF_SERVICE_CREATE_URL_CREATED, "Create {0} url for {1}: expires {2}, path:{3}"), // params are REGISTER, address, expiryTime path
	/**
	 * Quotes both the email and the profile setting with doubled apostrophes.
	 */
	PSS_USER_SELF_SERVICE_CREATION_FAILED_EMAIL_NOT_MATCH_PROFILE(AuditEntry.EventType.PSS_USER_SELF_SERVICE_CREATION_FAILED, "Email ''{0}'' does not match ''{1}'' configured profiles"),
	PSS_USER_SELF_SERVICE_CREATION_FAILED_ADDR_EXISTS(AuditEntry.EventType.PSS_USER_SELF_SERVICE_CREATION_FAILED, "Attempt to register existing user with address {0}"),
	PSS_USER_SELF_SERVICE_PASSWORD_RESET(AuditEntry.EventType.PSS_USER_SELF_SERVICE_PASSWORD_RESET,"Reset password for {0}."),
	PSS_USER_SELF_SERVICE_RESET_URL_CREATED(AuditEntry.EventType.PSS_USER_SELF_SERVICE_RESET_URL_CREATED, "Create {0} url for {1}: expires {2}, path:{3}"), // params are RESET, address, expiryTime, path
	PSS_USER_SELF_SERVICE_USER_CREATED(AuditEntry.EventType.PSS_USER_SELF_SERVICE_USER_CREATED, "Created user {0} )"), // {0} email. Only used if user creation prompts for user ID.

	/**
	 * The success form takes start, end and the resulting id. The two failure forms share one
	 * event type and differ by whether a reason is appended as {2}.
	 */
	RATF_CREATE_EVENT(AuditEntry.EventType.RATF_CREATE_EVENT, "Successful RATF Create request with start time {0}, end time {1} and resulting REID {2}"),
	RATF_CREATE_EVENT_FAIL(AuditEntry.EventType.RATF_CREATE_EVENT_FAIL, "Unsuccessful RATF Create request with start time {0} and end time {1}"),
	RATF_CREATE_EVENT_FAIL_REASON(AuditEntry.EventType.RATF_CREATE_EVENT_FAIL, "Unsuccessful RATF Create request with start time {0} and end time {1}: {2}"),
	
	RECORDED_FILE(AuditEntry.EventType.RECORDED_FILE, "Recorded live file: {0}"),
	/**
	 * The bookmark messages end with a trailing space. The unknown-event form takes the bookmark
	 * as {0}.
	 */
	RECORDER_BOOKMARK_UNKNOWN_EVENT(AuditEntry.EventType.RECORDER_BOOKMARK, "Bookmark {0} : Unknown event "),
	RECORDER_BOOKMARK_DELETED(AuditEntry.EventType.RECORDER_BOOKMARK, "Bookmark {0} deleted "),
	/**
	 * Each button press and release has a fixed message under RECORDER_EVENT, so the constant
	 * alone records which button and which edge.
	 */
	RECORDER_EVENT_BACKLIGHT_BTN_PRESSED(AuditEntry.EventType.RECORDER_EVENT, "Backlight button pressed"),
	RECORDER_EVENT_BACKLIGHT_BTN_RELEASED(AuditEntry.EventType.RECORDER_EVENT, "Backlight button released"),
	RECORDER_EVENT_SELECT_BTN_PRESSED(AuditEntry.EventType.RECORDER_EVENT, "Select button pressed"),
	RECORDER_EVENT_SELECT_BTN_RELEASED(AuditEntry.EventType.RECORDER_EVENT, "Select button released"),
	RECORDER_EVENT_RECORD_BTN_PRESSED(AuditEntry.EventType.RECORDER_EVENT, "Record button pressed"),
	RECORDER_EVENT_RECORD_BTN_RELEASED(AuditEntry.EventType.RECORDER_EVENT, "Record button released"),
	RECORDER_EVENT_POWER_BTN_PRESSED(AuditEntry.EventType.RECORDER_EVENT, "Power button pressed"),
	RECORDER_EVENT_POWER_BTN_RELEASED(AuditEntry.EventType.RECORDER_EVENT, "Power button released"),
	/**
	 * Dock status and livestream state share RECORDER_EVENT with the button messages. They are
	 * told apart by their slots and wording.
	 */
	RECORDER_EVENT_DOCK_STATUS_CHANGED(AuditEntry.EventType.RECORDER_EVENT, "Dock status changed to {0}."),
	RECORDER_EVENT_LIVESTREAMING(AuditEntry.EventType.RECORDER_EVENT, "Livestreaming to {0} in state {1} "),
	RECORDER_USER_START(AuditEntry.EventType.RECORDER_USER_START, "Recording status is {0}{1}"), //{0} master camera id [optionally + info about bookmark if it occurs]
	RECORDER_USER_STOP(AuditEntry.EventType.RECORDER_USER_STOP, "Recording status is {0}{1}"), //{0} master camera id [optionally + info about bookmark if it occurs]

	/**
	 * The size uses the #-pattern, so 2048000 prints "2048000".
	 */
	RECOVERED_DEVICE_DATA(AuditEntry.EventType.RECOVERED_DEVICE_DATA, "recovery id={0} filename={1} (size: {2,number,#})"),

	/**
	 * The redaction messages share a per-operation event type, and the delete and delete-failed
	 * types each cover two forms. The downstream failure form takes only the project.
	 */
	REDACTION_PLAYBACK_WATERMARK_SUPPRESSED(AuditEntry.EventType.REDACTION_PLAYBACK_WATERMARK_SUPPRESSED, "Username: {0}, playback signature: {1}"),
	REDACTION_PROJECT_COMPOSITION(AuditEntry.EventType.REDACTION_PROJECT_COMPOSITION, "Created composition clip for project {0} ({1})"),
	REDACTION_PROJECT_CREATE(AuditEntry.EventType.REDACTION_PROJECT_CREATE, "Created project {0} on local VM"),
	REDACTION_PROJECT_DELETE_ON_REDACTION_SRV(AuditEntry.EventType.REDACTION_PROJECT_DELETE, "Deleted redaction project {0} on redaction server"),
	REDACTION_PROJECT_DELETE_ON_LOCAL_VM(AuditEntry.EventType.REDACTION_PROJECT_DELETE, "Deleted project {0} on local VM"),
	REDACTION_PROJECT_DELETE_FAILED(AuditEntry.EventType.REDACTION_PROJECT_DELETE_FAILED, "Failed to delete project {0} on redaction server:{1}"),
	REDACTION_DOWN_STREAM_PROJECT_DELETE_FAILED(AuditEntry.EventType.REDACTION_PROJECT_DELETE_FAILED, "Failed to delete downstream project {0} as Calipsa server details not configured"),
	REDACTION_PROJECT_EXPORT_DELETE(AuditEntry.EventType.REDACTION_PROJECT_EXPORT_DELETE, "Deleted redaction render ({0}) for project {1} on redaction server"),
	REDACTION_PROJECT_EXPORT_DELETE_FAILED(AuditEntry.EventType.REDACTION_PROJECT_EXPORT_DELETE_FAILED, "Failed to delete render ({0}) for project {1} on redaction server: {2}"),
	/**
	 * Renders as "{1}.{2}" with a literal dot, so name "clip" and extension "mp4" give "clip.mp4".
	 */
	REDACTION_PROJECT_RENDER(AuditEntry.EventType.REDACTION_PROJECT_RENDER, "Created redacted clip for project {0} : {1}.{2}"),
	REDACTION_PROJECT_SEARCH_NO_FILTERS(AuditEntry.EventType.REDACTION_PROJECT_SEARCH, "Redaction project search: no filters"),
	REDACTION_PROJECT_SEARCH_FILTERS(AuditEntry.EventType.REDACTION_PROJECT_SEARCH, "Redaction project search: {0}"),

	REDIRECT_SYSTEM_CONFIGURATION_UPDATED(AuditEntry.EventType.REDIRECT_SYSTEM_CONFIGURATION_UPDATED, "{0}"),

	/**
	 * Report creation has a bare form, a no-filter form and a filter form, all under
	 * REPORT_CREATE. The caller picks by whether filter data exists.
	 */
	REPORT_CREATE_ADD_JOB(AuditEntry.EventType.REPORT_CREATE, "Add Report Job: {0}"), 
	REPORT_CREATE_NO_FILTER(AuditEntry.EventType.REPORT_CREATE, "Add Report Job: {0}; filter: none"), 
	REPORT_CREATE_FILTER(AuditEntry.EventType.REPORT_CREATE, "Add Report Job: {0}; filter: {1}"),
	REPORT_DELETE(AuditEntry.EventType.REPORT_DELETE, "Report {0} deleted"),
	REPORT_DOWNLOAD(AuditEntry.EventType.REPORT_DOWNLOAD, "Download Report Job: {0}"),
	REPORT_FINISHED(AuditEntry.EventType.REPORT_FINISHED, "Report {0} {1}"),
	REPORT_RETRY(AuditEntry.EventType.REPORT_RETRY, "Retry Report Job: {0}"),
	/**
	 * Elevation start takes the user and the role, and its end takes only the user. The failure
	 * reasons reuse the wording of the login failures under ROLE_ELEVATION_FAILED.
	 */
	ROLE_ELEVATION(AuditEntry.EventType.ROLE_ELEVATION, "User {0} has elevated to {1} role."),
	ROLE_ELEVATION_ENDED(AuditEntry.EventType.ROLE_ELEVATION, "User {0} ended role elevation"),
	ROLE_ELEVATION_FAILED_CANNOT_AUTH(AuditEntry.EventType.ROLE_ELEVATION_FAILED, "Cannot authenticate user: {0}"),
	ROLE_ELEVATION_FAILED_ACCOUNT_LOCKED(AuditEntry.EventType.ROLE_ELEVATION_FAILED, "User account is locked: {0}"),
	ROLE_ELEVATION_FAILED_TEMP_PASSWORD_EXPIRED(AuditEntry.EventType.ROLE_ELEVATION_FAILED, "Cannot authenticate user; temporary password expired: {0}"),
	ROLE_ELEVATION_FAILED_BAD_2FA(AuditEntry.EventType.ROLE_ELEVATION_FAILED, "Bad two factor authentication code: {0}"),

	/**
	 * The two RTSP success forms with no arguments sit beside the scheduled-report messages. The
	 * no-filter and filters forms are again chosen by whether filters exist.
	 */
	RTSP_LOGIN_GLOBAL_STREAMING(AuditEntry.EventType.RTSP_LOGIN, "RTSP login succeeded with global streaming credentials"),
	RTSP_LOGIN_EXTRA_AUTH(AuditEntry.EventType.RTSP_LOGIN, "RTSP login succeeded (extra auth)"),
	SCHEDULED_REPORT_CREATE(AuditEntry.EventType.SCHEDULED_REPORT_CREATE, "Added scheduled report"),
	SCHEDULED_REPORT_CREATE_NO_FILTER(AuditEntry.EventType.SCHEDULED_REPORT_CREATE, "Added scheduled report using no filters"),
	SCHEDULED_REPORT_CREATE_FILTERS(AuditEntry.EventType.SCHEDULED_REPORT_CREATE, "Added scheduled report using filters: {0}"), // param: filters
	SCHEDULED_REPORT_DELETE(AuditEntry.EventType.SCHEDULED_REPORT_DELETE, "Deleting scheduled report"),

	/**
	 * Password-reset access has a registration form that quotes the address and a user form that
	 * does not. Each has a USING_URL_FOR twin adding {1}.
	 */
	SELF_SERVICE_PASSWORD_RESET_ACCESS_USER_REGISTRATION(AuditEntry.EventType.SELF_SERVICE_PASSWORD_RESET_ACCESS, "Accessing password reset for user registration : ''{0}''"),
	SELF_SERVICE_PASSWORD_RESET_ACCESS_USER_REGISTRATION_USING_URL_FOR(AuditEntry.EventType.SELF_SERVICE_PASSWORD_RESET_ACCESS, "Accessing password reset for user registration : ''{0}'' (using URL for {1})"),
	SELF_SERVICE_PASSWORD_RESET_ACCESS(AuditEntry.EventType.SELF_SERVICE_PASSWORD_RESET_ACCESS, "Accessing password reset for user {0}"),
	SELF_SERVICE_PASSWORD_RESET_ACCESS_USING_URL_FOR(AuditEntry.EventType.SELF_SERVICE_PASSWORD_RESET_ACCESS, "Accessing password reset for user {0} (using URL for {1})"),

	/**
	 * The text ends with ": " and has no slot after it, so nothing follows the colon in the stored
	 * message.
	 */
	SITE_DELETE(AuditEntry.EventType.SITE_DELETE, "{0} deleted: "),
	/**
	 * The serial goes through the #-pattern after a literal #, and {2} holds a value shown in
	 * parentheses. For example, 77, "North" and "S1" give "#77 for site North (S1)".
	 */
	SITE_VMCA_CERTIFICATE_CREATED(AuditEntry.EventType.SITE_VMCA_CERTIFICATE_CREATED, "Site VMCA certificate #{0,number,#} for site {1} ({2}) signed by VMCA {3}."),

	/**
	 * All certificate messages here print the serial through the #-pattern. The site variant and
	 * the app, signing and deletion forms add a fourth slot after the authority, separated only by
	 * a space.
	 */
	VMA_DEVICE_CLIENT_CERT_CREATED(AuditEntry.EventType.VMA_CLIENT_CERTIFICATE_CREATED, "Device Client certificate #{0,number,#} for {1} signed by VMCA {2}."),
	VMA_DEVICE_CLIENT_CERT_CREATED_FOR_SITE(AuditEntry.EventType.VMA_CLIENT_CERTIFICATE_CREATED, "Device Client certificate #{0,number,#} for {1} signed by VMCA {2} {3}."),
	VMA_APP_CLIENT_CERT_CREATED(AuditEntry.EventType.VMA_CLIENT_CERTIFICATE_CREATED, "Application Client certificate #{0,number,#} for {1} signed by VMCA {2} {3}."),
	VMA_APP_CLIENT_CERT_DELETED(AuditEntry.EventType.VMA_CLIENT_CERTIFICATE_DELETED, "Deleting Application Client certificate #{0,number,#} for {1} signed by VMCA {2} {3}."),
	VMA_SITE_SIGNING_CERT_CREATED(AuditEntry.EventType.VMA_SIGNING_CERTIFICATE_CREATED, "VM signing certificate #{0,number,#} for {1} signed by VMCA {2} {3}."),

	/**
	 * The theme reset, create and update messages share THEME_RESOURCE_UPDATE and quote the
	 * resource name.
	 */
	THEME_RESOURCE_RESET(AuditEntry.EventType.THEME_RESOURCE_UPDATE, "\"{0}\" reset"),
	THEME_RESOURCE_CREATED(AuditEntry.EventType.THEME_RESOURCE_UPDATE, "\"{0}\" created."),
	THEME_RESOURCE_UPDATED(AuditEntry.EventType.THEME_RESOURCE_UPDATE, "\"{0}\" updated"),

	TIMEZONE_SETTINGS_UPDATED(AuditEntry.EventType.TIMEZONE_SETTINGS_UPDATED, "System time zone changed from {0} to {1}"), // {0} old {1} new

	/**
	 * The site update form carries one fixed reason, so it can only record that one kind of
	 * update.
	 */
	VDS_ACCESS_SITE_WEB(AuditEntry.EventType.VDS_ACCESS_SITE_WEB, "Accessing website for site {0}"),
	VDS_SITE_UPDATE(AuditEntry.EventType.VDS_SITE_UPDATE, "VdsSite {0}: Cleared bandwidth rule (rule deleted)"), // param is name of site

	/**
	 * Clearing the serial takes no arguments. Configure records only the default owner.
	 */
	VEHICLE_CLEAR_SERIAL(AuditEntry.EventType.VEHICLE_CLEAR_SERIAL, "Cleared vehicle serial number"),
	VEHICLE_CONFIGURE(AuditEntry.EventType.VEHICLE_CONFIGURE, "default owner {0}"),
	VEHICLE_NETWORK_PROFILE_DELETED(AuditEntry.EventType.VEHICLE_NETWORK_PROFILE_DELETED, "Deleted vehicle network profile \"{0}\""),
	VEHICLE_NETWORK_PROFILE_EXPORTED(AuditEntry.EventType.VEHICLE_NETWORK_PROFILE_EXPORTED, "Export vehicle network profile {0} as {1}"),

	/*
	 * Used to log when a video file does not pass some quality test, for example when :
	 *  - it does not have a single audio or video stream
	 *  - it is longer tha a day, or
	 *  - it has a duration not more than plus or minus one minute of the duration in it's filename.
	 */
	VIDEO_FAILS_QUALITY_TEST(AuditEntry.EventType.VIDEO_FAILS_QUALITY_TEST, "{0}"),

	/**
	 * Playback and search each have a reason or filter form and a fixed-text form. The signature
	 * failure also has a fixed form for a retrieval failure, besides the pass-through one.
	 */
	VIDEO_PLAY_REASON(AuditEntry.EventType.VIDEO_PLAY_REASON, "Playback enabled {0}"),
	VIDEO_PLAY_NO_REASON(AuditEntry.EventType.VIDEO_PLAY_REASON, "Playback enabled"),
	VIDEO_SEARCH_NO_FILTERS(AuditEntry.EventType.VIDEO_SEARCH, "Video search: no filters"),
	VIDEO_SEARCH_FILTERS(AuditEntry.EventType.VIDEO_SEARCH, "Video search: {0}"),
	VIDEO_SIGNATURE_CHECK_FAILURE_FAILED_TO_RETRIVE(AuditEntry.EventType.VIDEO_SIGNATURE_CHECK_FAILURE, "Failed to retrieve signature from device"),
	VIDEO_SIGNATURE_CHECK_FAILURE(AuditEntry.EventType.VIDEO_SIGNATURE_CHECK_FAILURE, "{0}"), // where {0} is the error message from the underlying process
	VIDEO_SIGNATURE_CHECK_SUCCESS(AuditEntry.EventType.VIDEO_SIGNATURE_CHECK_SUCCESS, "{0}"),
	
	// use to record in the audit trail that an operation has been performed on a video which requires its footage
	// and meta data signatures to be recreated in order to be able to play back this video.
	VIDEO_UPDATE_TRANSFORM(AuditEntry.EventType.VIDEO_UPDATE_TRANSFORM, "Changing video transform"),


	/**
	 * Footage-signing certificate messages use the VM_CERT_ types. The imported forms are chosen
	 * by whether a private key and a chain came with the import, and the chain forms take the
	 * chain count as {0}.
	 */
	FOOTAGE_SIGNING_CERT_CREATED_AUTO(AuditEntry.EventType.VM_CERT_CREATED_AUTO, "Created footage signing CA for site, signed by CVM"),
	FOOTAGE_SIGNING_CERT_CREATED_MANUAL(AuditEntry.EventType.VM_CERT_CREATED_MANUAL, "Created footage signing CA certificate {0}"),
	FOOTAGE_SIGNING_CERT_DELETED(AuditEntry.EventType.VM_CERT_DELETED, "Deleted footage signing certificate {0}"),
	FOOTAGE_SIGNING_CERT_IMPORTED(AuditEntry.EventType.VM_CERT_IMPORTED, "Imported footage signing trust root {0}"),
	FOOTAGE_SIGNING_CERT_IMPORTED_WITH_PRV_KEY(AuditEntry.EventType.VM_CERT_IMPORTED, "Imported footage signing CA with private key {0}"),
	FOOTAGE_SIGNING_CERT_IMPORTED_WITH_CHAIN(AuditEntry.EventType.VM_CERT_IMPORTED, "Imported footage signing CA and {0} chained certificates {1}"),
	FOOTAGE_SIGNING_CERT_IMPORTED_WITH_PRV_KEY_AND_CHAINED_CERT(AuditEntry.EventType.VM_CERT_IMPORTED, "Imported footage signing CA with private key and {0} chained certificates {1}"),

	/**
	 * The VM CA messages mirror the footage-signing set. The site signing-certificate store form
	 * is filed under VM_CERT_CREATED_AUTO, and deletion under VM_CERT_DELETED.
	 */
	VMA_CERT_CREATED_MANUAL(AuditEntry.EventType.VMA_CERT_CREATED_MANUAL, "Created VM CA certificate {0}"),
	VMA_SIGNING_CERT_CREATED(AuditEntry.EventType.VMA_SIGNING_CERTIFICATE_CREATED, "Created VMA signing certificate {0}"),
	VMA_CLIENT_CERT_CREATED(AuditEntry.EventType.VMA_CLIENT_CERTIFICATE_CREATED, "Created VMA client certificate for {0}"),
	VMA_CERT_IMPORTED(AuditEntry.EventType.VMA_CERT_IMPORTED, "Imported VMA CA {0}"),
	VMA_CERT_IMPORTED_WITH_PRV_KEY(AuditEntry.EventType.VMA_CERT_IMPORTED, "Imported VMA CA with private key {0}"),
	VMA_CERT_IMPORTED_WITH_CHAIN(AuditEntry.EventType.VMA_CERT_IMPORTED, "Imported VMA CA and {0} chained certificates {1}"),
	VMA_CERT_IMPORTED_WITH_PRV_KEY_AND_CHAINED_CERT(AuditEntry.EventType.VMA_CERT_IMPORTED, "Imported VMA CA with private key and {0} chained certificates {1}"),
	VMA_SITE_SIGNING_CERT_STORE(AuditEntry.EventType.VM_CERT_CREATED_AUTO, "Created VMA signing cert for site, signed by CVM"),
	VMA_CERT_DELETED(AuditEntry.EventType.VM_CERT_DELETED, "Deleted VMA CA certificate {0}"),

	/**
	 * Web server certificate changes all share WEB_SERVER_UPDATED. Client and server certificates,
	 * and decode failures, are told apart only by the constant and its wording.
	 */
	WEB_SERVER_UPDATED_CLIENT_CERT_REMOVED(AuditEntry.EventType.WEB_SERVER_UPDATED, "Client SSL certificate removed"),
	WEB_SERVER_UPDATED_CLIENT_CERT_ADDED(AuditEntry.EventType.WEB_SERVER_UPDATED, "Client SSL certificate added: {0}"), // DN of client ceritificate
	WEB_SERVER_UPDATED_NEW(AuditEntry.EventType.WEB_SERVER_UPDATED, "new DN= {0} , old DN= {1} , new expiry= {2} , old expiry= {3}"), // new DN, old DN, new cert expires, old cert expires
	WEB_SERVER_UPDATED_FAILED_DECODE_PKCS12(AuditEntry.EventType.WEB_SERVER_UPDATED, "unknown, failed to decode pkcs12 [{0}]"),

	WEB_SERVER_UPDATED_SERVER_CERT_REMOVED(AuditEntry.EventType.WEB_SERVER_UPDATED, "Web server SSL certificate removed"),
	/**
	 * The fixed text covers an upload that contained no certificates. The next form takes the
	 * subject and expiry when one was found.
	 */
	WEB_SERVER_UPDATED_SERVER_CERT_ADDED(AuditEntry.EventType.WEB_SERVER_UPDATED, "Web server SSL certificate added : unknown, no certificates in file"),
	WEB_SERVER_UPDATED_CERT_ADDED(AuditEntry.EventType.WEB_SERVER_UPDATED, "Web server SSL certificate added : DN={0}, expiry= {1}"),
	WEB_SERVER_UPDATED_CERT_UPDATED(AuditEntry.EventType.WEB_SERVER_UPDATED ,"Web server SSL certificate updated: new DN={0}, old DN={1}, new expiry= {2}, old expiry= {3}"),

	/**
	 * Profile deletion quotes the name. Export takes the profile and the target name.
	 */
	WIFI_PROFILE_DELETED(AuditEntry.EventType.WIFI_PROFILE_DELETED, "Deleted WiFi profile \"{0}\""), 
	WIFI_PROFILE_EXPORTED(AuditEntry.EventType.WIFI_PROFILE_EXPORTED, "Export WiFi profile {0} as {1}"),
	/**
	 * The live-view and live-location access pairs share LIVE_VIEW_ANON_ACCESS. The USING_URL_FOR
	 * forms add the subject whose URL was used.
	 */
	LIVE_VIEW_ANON_ACCESS(AuditEntry.EventType.LIVE_VIEW_ANON_ACCESS, "Accessing live view for device {0} via shared URL"),
	LIVE_VIEW_ANON_ACCESS_USING_URL_FOR(AuditEntry.EventType.LIVE_VIEW_ANON_ACCESS, "Accessing live view for device {0} via shared URL (using URL for {1})"),
	LIVE_LOCATION_ANON_ACCESS(AuditEntry.EventType.LIVE_VIEW_ANON_ACCESS, "Accessing live location for device {0} via shared URL"),
	LIVE_LOCATION_ANON_ACCESS_USING_URL_FOR(AuditEntry.EventType.LIVE_VIEW_ANON_ACCESS, "Accessing live location for device {0} via shared URL (using URL for {1})"),

	// Vehicle module 
	VEHICLE_CREATE(AuditEntry.EventType.VEHICLE_CREATE, "default owner {0}"),
	/**
	 * The retry form appends a fixed " RETRY" after the owner. Both create forms take only the
	 * owner.
	 */
	VEHICLE_CREATE_RETRY(AuditEntry.EventType.VEHICLE_CREATE, "default owner {0} RETRY"),
	/**
	 * Assignment messages exist for create and configure, each with and without a default owner.
	 * The owner, when present, is {2}.
	 */
	VEHICLE_CREATE_UPDATE_ASSIGNMENT(AuditEntry.EventType.VEHICLE_CREATE, "Vehicle device profile = {0}, vehicle network profile = {1}"),
	VEHICLE_CREATE_UPDATE_ASSIGNMENT_WITH_DEFAULT_OWNER(AuditEntry.EventType.VEHICLE_CREATE, "Vehicle device profile = {0}, vehicle network profile = {1}, default owner {2}"),
	VEHICLE_CONFIGURE_UPDATE_ASSIGNMENT(AuditEntry.EventType.VEHICLE_CONFIGURE, "Vehicle device profile = {0}, vehicle network profile = {1}"),
	VEHICLE_CONFIGURE_UPDATE_ASSIGNMENT_WITH_DEFAULT_OWNER(AuditEntry.EventType.VEHICLE_CONFIGURE, "Vehicle device profile = {0}, vehicle network profile = {1}, default owner {2}"),
												 
	/**
	 * The four verification results pass their whole message through {0}. Only the event type
	 * tells success from failure.
	 */
	FOOTAGE_VERIFIED(AuditEntry.EventType.FOOTAGE_VERIFIED, "{0}"), //Verified footage was previously signed by authentic CVM
	FOOTAGE_VERIFICATION_FAILED(AuditEntry.EventType.FOOTAGE_VERIFICATION_FAILED, "{0}"), //Failed to verify footage was previously signed by authentic CVM
	FOOTAGE_TRUSTED_TIMESTAMP_VERIFIED(AuditEntry.EventType.FOOTAGE_TRUSTED_TIMESTAMP_VERIFIED, "{0}"), //Verified trusted timestamp
	FOOTAGE_TRUSTED_TIMESTAMP_FAILED(AuditEntry.EventType.FOOTAGE_TRUSTED_TIMESTAMP_FAILED, "{0}"), //Failed to verify trusted timestamp

	/**
	 * The audit-language messages take the locale as {0}. The enabled form prints the flag through
	 * toString, so a Boolean true prints "true".
	 */
	AUDIT_LOCALE_ADDED(AuditEntry.EventType.AUDIT_LOCALE_ADDED, "Imported new audit language file for locale {0}"),
	AUDIT_LOCALE_DELETED(AuditEntry.EventType.AUDIT_LOCALE_DELETED, "Deleted audit language file for locale {0}"),
	AUDIT_LOCALE_UPDATED(AuditEntry.EventType.AUDIT_LOCALE_UPDATED, "Updated audit language file for locale {0}"),
	AUDIT_LOCALE_ENABLED(AuditEntry.EventType.AUDIT_LOCALE_ENABLED, "Updated audit language pack for locale {0}, enabled column set to {1}" ), // {0} locale, {1} enabled flag
	AUDIT_LOCALE_YAML_DOWNLOADED(AuditEntry.EventType.AUDIT_LOCALE_YAML_DOWNLOADED, "Audit language file for locale {0} was downloaded as {1}" ), 

	NOMINATED_API_KEY( AuditEntry.EventType.NOMINATED_API_KEY, "HTTP method: {0}, User accessing: {1}"), //{0} - HTTP method, {1} - User accessing this resource

	/**
	 * The lock and suspension messages come in user and user-group pairs under PSS_USER_UPDATE and
	 * PSS_USER_GROUP_UPDATE. The group forms end with a trailing space.
	 */
	PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS(AuditEntry.EventType.PSS_USER_GROUP_UPDATE, "User account was locked - too many failed login attempts: {0} "), // param: username
	PSS_USER_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS(AuditEntry.EventType.PSS_USER_UPDATE, "User account was locked - too many failed login attempts: {0}"), // param: username
	PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED(AuditEntry.EventType.PSS_USER_GROUP_UPDATE, "User account was locked - temporary password expired: {0} "), // param: username
	PSS_USER_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED(AuditEntry.EventType.PSS_USER_UPDATE, "User account was locked - temporary password expired: {0}"), // param: username
	/**
	 * Suspension reuses the login, RTSP, change-password and elevation wording. Four constants
	 * share the text and differ only in event type.
	 */
	LOGIN_FAILED_ACCOUNT_SUSPENDED(AuditEntry.EventType.LOGIN_FAILED, "User account is suspended: {0}"),
	RTSP_LOGIN_FAILED_ACCOUNT_SUSPENDED(AuditEntry.EventType.RTSP_LOGIN_FAILED, "User account is suspended: {0}"),
	CHANGE_PASSWORD_FAILED_ACCOUNT_SUSPENDED(AuditEntry.EventType.CHANGE_PASSWORD_FAILED, "User account is suspended: {0}"),
	ROLE_ELEVATION_FAILED_ACCOUNT_SUSPENDED(AuditEntry.EventType.ROLE_ELEVATION_FAILED, "User account is suspended: {0}"),

	/**
	 * Most entries in this block share the text "File downloaded: {0}". Each has its own event
	 * type, so the type, not the text, identifies what was downloaded.
	 */
	VEHICLE_CONFIG_DOWNLOAD(AuditEntry.EventType.VEHICLE_CONFIG_DOWNLOAD, "File downloaded: {0}"),
	DEVICE_CONFIG_DOWNLOAD(AuditEntry.EventType.DEVICE_CONFIG_DOWNLOAD, "File downloaded: {0}"),
	GRID_CORE_LOGS_DOWNLOADED(AuditEntry.EventType.GRID_CORE_LOGS_DOWNLOADED, "Download logs for standby core {0} as {1}"),
	CUSTOM_FIELD_XML_EXPORTED(AuditEntry.EventType.CUSTOM_FIELD_XML_EXPORTED, "File downloaded: {0}"),
	
	MACHINE_INFO_DOWNLOADED(AuditEntry.EventType.MACHINE_INFO_DOWNLOADED, "File downloaded: {0}"),
	SSL_CA_CERT_DOWNLOADED(AuditEntry.EventType.SSL_CA_CERT_DOWNLOADED, "File downloaded: {0}"),
	/**
	 * The two texts in this stretch that differ from "File downloaded: {0}" take the target name
	 * and, for the core logs, the node first.
	 */
	IVR_SETTINGS_EXPORTED(AuditEntry.EventType.IVR_SETTINGS_EXPORTED, "IVR settings exported to {0}"),
	PLATFORM_CHANGE_RESULTS_DOWNLOADED(AuditEntry.EventType.PLATFORM_CHANGE_RESULTS_DOWNLOADED, "File downloaded: {0}"),
	USERS_SIMPLE_EXPORTED(AuditEntry.EventType.USERS_SIMPLE_EXPORTED, "File downloaded: {0}"),
	CUSTOM_REPORT_SCHEDULE_EXPORTED(AuditEntry.EventType.CUSTOM_REPORT_SCHEDULE_EXPORTED, "File downloaded: {0}"),
	SELF_SERVICE_SETTINGS_EXPORT(AuditEntry.EventType.SELF_SERVICE_SETTINGS_EXPORT, "File downloaded: {0}"),
	DELETION_POLICY_DOWNLOADED(AuditEntry.EventType.DELETION_POLICY_DOWNLOADED, "File downloaded: {0}"),
	STREAMING_SERVER_CONFIG_EXPORT(AuditEntry.EventType.STREAMING_SERVER_CONFIG_EXPORT, "File downloaded: {0}"),
	USER_IMPORT_LOG_DOWNLOAD(AuditEntry.EventType.USER_IMPORT_LOG_DOWNLOAD, "File downloaded: {0}"),
	ENCRYPTED_RECOVERY_DOWNLOADED(AuditEntry.EventType.ENCRYPTED_RECOVERY_DOWNLOADED, "File downloaded: {0}"),
	THEME_RESOURCE_EXPORTED(AuditEntry.EventType.THEME_RESOURCE_EXPORTED, "File downloaded: {0}"),
	TRUSTED_TIMESTAMP_CERT_DOWNLOADED(AuditEntry.EventType.TRUSTED_TIMESTAMP_CERT_DOWNLOADED, "File downloaded: {0}"),
	USB_TRANSFER_ECMS_CONFIG_DOWNLOAD(AuditEntry.EventType.USB_TRANSFER_ECMS_CONFIG_DOWNLOAD, "File downloaded: {0}"),
	USB_TRANSFER_AGENT_CONFIG_DOWNLOAD(AuditEntry.EventType.USB_TRANSFER_AGENT_CONFIG_DOWNLOAD, "File downloaded: {0}"),
	VIDEO_SIGNATURE_DOWNLOADED(AuditEntry.EventType.VIDEO_SIGNATURE_DOWNLOADED, "File downloaded: {0}"),
	VM_CERT_DOWNLOADED(AuditEntry.EventType.VM_CERT_DOWNLOADED, "File downloaded: {0}"),

	// Footage start and stop events - request to open/end custom footage from mobile device (discreet escalation)
	DEVICE_DISCREET_ESCALATION_STARTED(AuditEntry.EventType.DEVICE_DISCREET_ESCALATION_STARTED, "Device operator has started discreet escalation"),
	/**
	 * Escalation start and stop, discreet or not, each have their own event type and no arguments.
	 */
	DEVICE_DISCREET_ESCALATION_STOPPED(AuditEntry.EventType.DEVICE_DISCREET_ESCALATION_STOPPED, "Device operator has stopped discreet escalation"),
	DEVICE_ESCALATION_STARTED(AuditEntry.EventType.DEVICE_ESCALATION_STARTED, "Device operator has started escalation"),
	DEVICE_ESCALATION_STOPPED(AuditEntry.EventType.DEVICE_ESCALATION_STOPPED, "Device operator has stopped escalation"),
	/**
	 * The audio messages come in device, user and EXTRA forms under each type. The EXTRA forms
	 * take the leading word as {0}, and in the dropped forms that moves the reason from {0} to
	 * {1}.
	 */
	GOLIVE_AUDIO_STARTED_DEVICE(AuditEntry.EventType.GOLIVE_AUDIO_STARTED, "Device GoLive audio started"),
	GOLIVE_AUDIO_STARTED_USER(AuditEntry.EventType.GOLIVE_AUDIO_STARTED, "User GoLive audio started"),
	GOLIVE_AUDIO_STARTED_EXTRA(AuditEntry.EventType.GOLIVE_AUDIO_STARTED, "{0} GoLive audio started"),
	GOLIVE_AUDIO_ENDED_DEVICE(AuditEntry.EventType.GOLIVE_AUDIO_ENDED, "Device GoLive audio stopped"),
	GOLIVE_AUDIO_ENDED_USER(AuditEntry.EventType.GOLIVE_AUDIO_ENDED, "User GoLive audio stopped"),
	GOLIVE_AUDIO_ENDED_EXTRA(AuditEntry.EventType.GOLIVE_AUDIO_ENDED, "{0} GoLive audio stopped"),
	GOLIVE_AUDIO_FAILED_DEVICE(AuditEntry.EventType.GOLIVE_AUDIO_FAILED, "Device GoLive audio dropped: {0}"),
	GOLIVE_AUDIO_FAILED_USER(AuditEntry.EventType.GOLIVE_AUDIO_FAILED, "User GoLive audio dropped: {0}"),
	GOLIVE_AUDIO_FAILED_EXTRA(AuditEntry.EventType.GOLIVE_AUDIO_FAILED, "{0} GoLive audio dropped: {1}"),

	/**
	 * Takes an export id and an application URL, separated by literal " : " markers.
	 */
	AUROR_EXPORT_COMPLETED(AuditEntry.EventType.AUROR_EXPORT_COMPLETED, "Auror export completed : ID {0} : AppUrl : {1}"),
	/**
	 * Import and delete take the subject, a value shown in parentheses and the issuer. Download
	 * takes only the subject. Server and client anchors use separate event types.
	 */
	SERVER_TRUST_ANCHOR_IMPORT(AuditEntry.EventType.SERVER_TRUST_ANCHOR_IMPORT, "Server trust anchor certificate {0} ({1}) signed by {2} imported"),
	SERVER_TRUST_ANCHOR_DELETE(AuditEntry.EventType.SERVER_TRUST_ANCHOR_DELETE, "Server trust anchor certificate {0} ({1}) signed by {2} deleted"),
	SERVER_TRUST_ANCHOR_DOWNLOAD(AuditEntry.EventType.SERVER_TRUST_ANCHOR_DOWNLOAD, "Server trust anchor certificate {0} downloaded"),
	CLIENT_TRUST_ANCHOR_IMPORT(AuditEntry.EventType.CLIENT_TRUST_ANCHOR_IMPORT, "Client trust anchor certificate {0} ({1}) signed by {2} imported"),
	CLIENT_TRUST_ANCHOR_DELETE(AuditEntry.EventType.CLIENT_TRUST_ANCHOR_DELETE, "Client trust anchor certificate {0} ({1}) signed by {2} deleted"),
	CLIENT_TRUST_ANCHOR_DOWNLOAD(AuditEntry.EventType.CLIENT_TRUST_ANCHOR_DOWNLOAD, "Client trust anchor certificate {0} downloaded"),
	DEVICE_MAINTENANCE_REQUIRED(AuditEntry.EventType.DEVICE_MAINTENANCE_REQUIRED, "Device maintenance required : {0}"), 
	/**
	 * Import and deletion here both use TRUSTED_TIMESTAMP_CERT_IMPORTED. A filter on that type
	 * returns both and must rely on the constant or its text to tell them apart.
	 */
	TRUSTED_TIMESTAMP_CERT_IMPORTED  (AuditEntry.EventType.TRUSTED_TIMESTAMP_CERT_IMPORTED, "Trusted timestamp certificate imported, thumbprint: {0}, subject: {1}"),
	TRUSTED_TIMESTAMP_CERT_DELETED  (AuditEntry.EventType.TRUSTED_TIMESTAMP_CERT_IMPORTED, "Trusted timestamp certificate deleted, thumbprint: {0}"),
	RFID_SCAN_FAILED  (AuditEntry.EventType.RFID_SCAN_FAILED, "{0}"),
	/**
	 * Both certificate-user forms share PSS_USER_ADD and the same text.
	 */
	PSS_CERT_USER_ADD(AuditEntry.EventType.PSS_USER_ADD, "Created new Client Cert user : {0}"),
	PSS_CERT_USER_GROUP_ADD(AuditEntry.EventType.PSS_USER_ADD, "Created new Client Cert user : {0}"),
	/**
	 * Deletion, role and group removal, hash update and central-manager sync each come in a user
	 * form under PSS_USER_UPDATE or PSS_USER_DELETE and a group form under the matching group
	 * type.
	 */
	PSS_USER_GROUP_DELETE(AuditEntry.EventType.PSS_USER_GROUP_DELETE, "{0} deleted"),
	PSS_USER_DELETE(AuditEntry.EventType.PSS_USER_DELETE, "{0} deleted"),
	PSS_USER_GROUP_UPDATE_REMOVED_FROM_DELETED_ROLE(AuditEntry.EventType.PSS_USER_GROUP_UPDATE, "{0} removed from deleted role {1}"),
	PSS_USER_UPDATE_REMOVED_FROM_DELETED_ROLE(AuditEntry.EventType.PSS_USER_UPDATE, "{0} removed from deleted role {1}"),
	PSS_USER_GROUP_UPDATE_REMOVED_FROM_DELETED_GROUP(AuditEntry.EventType.PSS_USER_GROUP_UPDATE, "{0} removed from deleted {1}"),
	PSS_USER_UPDATE_REMOVED_FROM_DELETED_GROUP(AuditEntry.EventType.PSS_USER_UPDATE, "{0} removed from deleted {1}"),
	PSS_USER_GROUP_PASSWORD_HASH_UPDATED(AuditEntry.EventType.PSS_USER_GROUP_UPDATE, "{0} updated: passwordHashUpdated: true"),
	PSS_USER_PASSWORD_HASH_UPDATED(AuditEntry.EventType.PSS_USER_UPDATE, "{0} updated: passwordHashUpdated: true"),
	PSS_USER_GROUP_UPDATE_SENDING_PASSWORD_CHANGE_TO_CENTRAL_VM(AuditEntry.EventType.PSS_USER_GROUP_UPDATE, "{0} sending password change to central video manager"),
	PSS_USER_UPDATE_SENDING_PASSWORD_CHANGE_TO_CENTRAL_VM(AuditEntry.EventType.PSS_USER_UPDATE, "{0} sending password change to central video manager"),
	PSS_USER_UPDATE_USERNAME(AuditEntry.EventType.PSS_USER_UPDATE, "{0} updated: {1}"), // param: username
	PSS_USER_GROUP_UPDATE_USERNAME(AuditEntry.EventType.PSS_USER_GROUP_UPDATE, "{0} updated: {1}"), // param: username

	//Touch Assign
	TOUCH_ASSIGN_FAILED_NO_DEVICES_DOCKED(AuditEntry.EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, "No devices available."),
	/**
	 * The touch-assign failures share one event type and are chosen by whether busy devices exist
	 * and whether the best candidate needs a full charge. With busy devices, the charging count,
	 * best device and minutes all shift up one index: 2, 3, "Cam4", 20 and 45 render "2 busy, 3
	 * charging. Best device: Cam4 charging (20 mins). Required charge: 45 mins."
	 */
	TOUCH_ASSIGN_FAILED_ALL_DEVICES_BUSY(AuditEntry.EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, "No devices available. Docked device summary: {0} busy."),
	TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_PARTIALLY_CHARGED_WITH_DEVICES_BUSY(AuditEntry.EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, "No devices available. Docked device summary: {0} busy, {1} charging. Best device: {2} charging ({3} mins). Required charge: {4} mins."),
	TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_PARTIALLY_CHARGED(AuditEntry.EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, "No devices available. Docked device summary: {0} charging. Best device: {1} charging ({2} mins). Required charge: {3} mins."),
	TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_REQUIRING_FULL_CHARGE_WITH_DEVICES_BUSY(AuditEntry.EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, "No devices available. Docked device summary: {0} busy, {1} charging. Best device: {2} charging. Required charge: full."), // params: numBusyDevices, numDevicesCharging, bestDeviceName (with or without battery level)
	TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_REQUIRING_FULL_CHARGE(AuditEntry.EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, "No devices available. Docked device summary: {0} charging. Best device: {1} charging. Required charge: full."), // params: numDevicesCharging, bestDeviceName (with or without battery level
	/**
	 * Takes the list of devices as {0}, printed through its toString.
	 */
	VEHICLE_CONFIG_QR_CODE_GENERATED(AuditEntry.EventType.VEHICLE_CONFIG_QR_CODE_GENERATED, "Generated QR code for devices: {0}"),

	/**
	 * These transfer messages take only a transfer id, with no tracking id, so recipient and error
	 * are {1} and {2}.
	 */
	JUSTIZBOX_EXPORT_COMPLETED(AuditEntry.EventType.JUSTIZBOX_EXPORT_COMPLETED, "Transfer ID - {0} : Export complete"),
	JUSTIZBOX_SEND_EMAIL_FAILED(AuditEntry.EventType.JUSTIZBOX_SEND_EMAIL_FAILED, "Transfer ID - {0} : Failed to send email to {1} : {2}"),
	JUSTIZBOX_SENT_EMAIL(AuditEntry.EventType.JUSTIZBOX_SENT_EMAIL, "Transfer ID - {0} : Sent email to {1}"),

	/**
	 * The search takes the tracking id as {0}.
	 */
	PSS_USER_ANALYTICS_TRACKING_ID_SEARCH(AuditEntry.EventType.PSS_USER_ANALYTICS_TRACKING_ID_SEARCH, "User search by analytics tracking UUID: {0}"),

	/**
	 * Container create, update and delete take the container as {0}.
	 */
	FILE_CONTAINER_CREATED(AuditEntry.EventType.FILE_CONTAINER_CREATED, "{0} created"),
	FILE_CONTAINER_UPDATED(AuditEntry.EventType.FILE_CONTAINER_UPDATED, "{0} updated"),
	FILE_CONTAINER_DELETED(AuditEntry.EventType.FILE_CONTAINER_DELETED, "{0} deleted"),

	/**
	 * The auto-import error type has a pass-through form for caller text and a fixed "Import
	 * Failed" form. The timestamp form takes no arguments.
	 */
	ANTIVIRUS_SCAN(AuditEntry.EventType.ANTIVIRUS_SCAN, "OPSWAT scan for file {0} completed: {1}"),
	ASSET_IMPORT_AUTO_ERROR_GENERATING_CONFIRMATION_FILES_MESSAGE_OVERRIDE(AuditEntry.EventType.ASSET_AUTO_IMPORT_ERROR_GENERATING_CONFIRMATION_FILES, "{0}"),
	ASSET_IMPORT_AUTO_ERROR_GENERATING_CONFIRMATION_FILES(AuditEntry.EventType.ASSET_AUTO_IMPORT_ERROR_GENERATING_CONFIRMATION_FILES, "Import Failed"),
	ASSET_IMPORT_TRUSTED_TIMESTAMP_CREATE(AuditEntry.EventType.ASSET_TIMESTAMP_CREATE, "Timestamp Created"),

	/**
	 * The audit-log export has a signature form that adds {1} after the format.
	 */
	EXPORT_AUDIT_LOG(AuditEntry.EventType.EXPORT_AUDIT_LOG, "Audit Log downloaded in the format: {0}"),
	EXPORT_AUDIT_LOG_WITH_SIGNATURE(AuditEntry.EventType.EXPORT_AUDIT_LOG, "Audit Log downloaded in the format: {0}, signature={1}"),

	/**
	 * Migration, production and video import messages share IMPORT_FILE_METADATA and take the file
	 * as {0}.
	 */
	DEMS_MIGRATION_IMPORT_FILE_METADATA(AuditEntry.EventType.IMPORT_FILE_METADATA, "DEMS file {0} is migrated successfully."),


	/**
	 * Pass and fail take the controller and the target. The command-failure form adds the error as
	 * {2}.
	 */
	DOCK_TEST_ADDRESS_COMMAND_SUCCESS(AuditEntry.EventType.DOCK_TEST_ADDRESS, "DockController {0} Connection test to {1}: PASSED"),
	DOCK_TEST_ADDRESS_COMMAND_TEST_FAILED(AuditEntry.EventType.DOCK_TEST_ADDRESS, "DockController {0} Connection test to {1}: FAILED"),
	DOCK_TEST_ADDRESS_COMMAND_FAILED(AuditEntry.EventType.DOCK_TEST_ADDRESS, "DockController {0} Connection test to {1} failed: {2}"),

	PRODUCTION_RESOURCE_IMPORT_FILE_METADATA(AuditEntry.EventType.IMPORT_FILE_METADATA, "Production test: {0} metadata is imported successfully"),

	/**
	 * The media saved searches use the same four-form choice as the other saved searches, under
	 * their own names: name {0}, category {1}, and filters at {1} or {2}. Update is filed under
	 * MEDIA_SAVED_SEARCH_EDIT.
	 */
	MEDIA_SAVED_SEARCH_ADD(AuditEntry.EventType.MEDIA_SAVED_SEARCH_ADD, "Saved media search ''{0}''"),
	MEDIA_SAVED_SEARCH_ADD_WITH_CATEGORY(AuditEntry.EventType.MEDIA_SAVED_SEARCH_ADD, "Saved media search ''{0}'' in ''{1}''"),
	MEDIA_SAVED_SEARCH_ADD_WITH_FILTERS(AuditEntry.EventType.MEDIA_SAVED_SEARCH_ADD, "Saved media search ''{0}'' with filters: [{1}]"),
	MEDIA_SAVED_SEARCH_ADD_WITH_CATEGORY_AND_FILTERS(AuditEntry.EventType.MEDIA_SAVED_SEARCH_ADD, "Saved media search ''{0}'' in ''{1}'' with filters: [{2}]"),
	MEDIA_SAVED_SEARCH_DELETE(AuditEntry.EventType.MEDIA_SAVED_SEARCH_DELETE, "Deleted media search ''{0}''"),
	MEDIA_SAVED_SEARCH_UPDATE(AuditEntry.EventType.MEDIA_SAVED_SEARCH_EDIT, "Modified media search ''{0}'' [ {1} ]"),

	VIDEO_IMPORT_FILE_METADATA(AuditEntry.EventType.IMPORT_FILE_METADATA, "{0} is imported successfully."),

	/**
	 * The DEVICE_GROUP_ constants are filed under WIFI_DOCK_ event types. The devices-added form
	 * takes the device names first and quotes the dock name in {1}.
	 */
	DEVICE_GROUP_CREATED(AuditEntry.EventType.WIFI_DOCK_CREATED, "WiFi Dock created: {0}"),
	DEVICE_GROUP_UPDATED(AuditEntry.EventType.WIFI_DOCK_UPDATED, "WiFi Dock updated to: {0}"),
	DEVICE_GROUP_DEVICES_ADDED(AuditEntry.EventType.WIFI_DOCK_UPDATED, "Devices {0} added to WiFi Dock ''{1}''"), // params:deviceNames, WifiDockName

	DEVICE_GROUP_BANDWIDTH_RULE_CLEARED(AuditEntry.EventType.WIFI_DOCK_UPDATED, "WiFi Dock {0}, bandwidth rule cleared"), // param: WiFi Dock name

	/**
	 * The state capture takes no arguments. Device info takes the details as {0}.
	 */
	DEVICE_STATE_CAPTURE_REQUEST(AuditEntry.EventType.DEVICE_STATE_CAPTURE_REQUEST, "State capture request"), //device state capture
	DEVICE_INFO(AuditEntry.EventType.DEVICE_INFO, "Device info: {0}"),

	/**
	 * Connect, disconnect and dock take no arguments. Undock messages form a grid of assignment
	 * kinds, each with six battery variants: percent, charging or unknown, each with and without a
	 * high-temperature note. Only the WITH_PERCENT forms take {0}, so 85 renders "[bat: 85%]".
	 */
	DEVICE_CONNECT(AuditEntry.EventType.DEVICE_CONNECT, "Device connected"),
	DEVICE_DISCONNECT(AuditEntry.EventType.DEVICE_DISCONNECT, "Device disconnected"),
	DEVICE_DOCKED(AuditEntry.EventType.DEVICE_DOCK, "Device docked"),
	DEVICE_UNDOCK_UNASSIGNED_CHARGING_WITH_PERCENT(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED, "Device undocked (unassigned) [bat: {0}%]"),
	DEVICE_UNDOCK_UNASSIGNED_CHARGING_WITH_PERCENT_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED, "Device undocked (unassigned) [bat: {0}%(reduced - high temperature)]"),
	DEVICE_UNDOCK_UNASSIGNED_CHARGING(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED, "Device undocked (unassigned) [bat: Charging]"),
	DEVICE_UNDOCK_UNASSIGNED_CHARGING_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED, "Device undocked (unassigned) [bat: Charging(reduced - high temperature)]"),
	DEVICE_UNDOCK_UNASSIGNED_UNKNOWN(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED, "Device undocked (unassigned) [bat: Unknown]"),
	DEVICE_UNDOCK_UNASSIGNED_UNKNOWN_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED, "Device undocked (unassigned) [bat: Unknown(reduced - high temperature)]"),
	DEVICE_UNDOCK_POOL_CHARGING_WITH_PERCENT(AuditEntry.EventType.DEVICE_UNDOCK_POOL, "Device undocked (single trip; touch assigned) [bat: {0}%]"),
	DEVICE_UNDOCK_POOL_CHARGING_WITH_PERCENT_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_POOL, "Device undocked (single trip; touch assigned) [bat: {0}%(reduced - high temperature)]"),
	DEVICE_UNDOCK_POOL_CHARGING(AuditEntry.EventType.DEVICE_UNDOCK_POOL, "Device undocked (single trip; touch assigned) [bat: Charging]"),
	DEVICE_UNDOCK_POOL_CHARGING_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_POOL, "Device undocked (single trip; touch assigned) [bat: Charging(reduced - high temperature)]"),
	DEVICE_UNDOCK_POOL_UNKNOWN(AuditEntry.EventType.DEVICE_UNDOCK_POOL, "Device undocked (single trip; touch assigned) [bat: Unknown]"),
	DEVICE_UNDOCK_POOL_UNKNOWN_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_POOL, "Device undocked (single trip; touch assigned) [bat: Unknown(reduced - high temperature)]"),
	DEVICE_UNDOCK_ALLOCATED_CHARGING_WITH_PERCENT(AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED, "Device undocked (allocated; touch assigned) [bat: {0}%]"),
	DEVICE_UNDOCK_ALLOCATED_CHARGING_WITH_PERCENT_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED, "Device undocked (allocated; touch assigned) [bat: {0}%(reduced - high temperature)]"),
	DEVICE_UNDOCK_ALLOCATED_CHARGING(AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED, "Device undocked (allocated; touch assigned) [bat: Charging]"),
	DEVICE_UNDOCK_ALLOCATED_CHARGING_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED, "Device undocked (allocated; touch assigned) [bat: Charging(reduced - high temperature)]"),
	DEVICE_UNDOCK_ALLOCATED_UNKNOWN(AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED, "Device undocked (allocated; touch assigned) [bat: Unknown]"),
	DEVICE_UNDOCK_ALLOCATED_UNKNOWN_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED, "Device undocked (allocated; touch assigned) [bat: Unknown(reduced - high temperature)]"),
	DEVICE_UNDOCK_MASS_CHARGING_WITH_PERCENT(AuditEntry.EventType.DEVICE_UNDOCK_MASS, "Device undocked (single trip; mass assigned) [bat: {0}%]"),
	DEVICE_UNDOCK_MASS_CHARGING_WITH_PERCENT_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_MASS, "Device undocked (single trip; mass assigned) [bat: {0}%(reduced - high temperature)]"),
	DEVICE_UNDOCK_MASS_CHARGING(AuditEntry.EventType.DEVICE_UNDOCK_MASS, "Device undocked (single trip; mass assigned) [bat: Charging]"),
	DEVICE_UNDOCK_MASS_CHARGING_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_MASS, "Device undocked (single trip; mass assigned) [bat: Charging(reduced - high temperature)]"),
	DEVICE_UNDOCK_MASS_UNKNOWN(AuditEntry.EventType.DEVICE_UNDOCK_MASS, "Device undocked (single trip; mass assigned) [bat: Unknown]"),
	DEVICE_UNDOCK_MASS_UNKNOWN_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_MASS, "Device undocked (single trip; mass assigned) [bat: Unknown(reduced - high temperature)]"),
	DEVICE_UNDOCK_MANUAL_CHARGING_WITH_PERCENT(AuditEntry.EventType.DEVICE_UNDOCK_MANUAL, "Device undocked (single trip; manually assigned) [bat: {0}%]"),
	DEVICE_UNDOCK_MANUAL_CHARGING_WITH_PERCENT_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_MANUAL, "Device undocked (single trip; manually assigned) [bat: {0}%(reduced - high temperature)]"),
	DEVICE_UNDOCK_MANUAL_CHARGING(AuditEntry.EventType.DEVICE_UNDOCK_MANUAL, "Device undocked (single trip; manually assigned) [bat: Charging]"),
	DEVICE_UNDOCK_MANUAL_CHARGING_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_MANUAL, "Device undocked (single trip; manually assigned) [bat: Charging(reduced - high temperature)]"),
	DEVICE_UNDOCK_MANUAL_UNKNOWN(AuditEntry.EventType.DEVICE_UNDOCK_MANUAL, "Device undocked (single trip; manually assigned) [bat: Unknown]"),
	DEVICE_UNDOCK_MANUAL_UNKNOWN_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_MANUAL, "Device undocked (single trip; manually assigned) [bat: Unknown(reduced - high temperature)]"),
	DEVICE_UNDOCK_PERMANENT_CHARGING_WITH_PERCENT(AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT, "Device undocked (permanently assigned) [bat: {0}%]"),
	DEVICE_UNDOCK_PERMANENT_CHARGING_WITH_PERCENT_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT, "Device undocked (permanently assigned) [bat: {0}%(reduced - high temperature)]"),
	DEVICE_UNDOCK_PERMANENT_CHARGING(AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT, "Device undocked (permanently assigned) [bat: Charging]"),
	DEVICE_UNDOCK_PERMANENT_CHARGING_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT, "Device undocked (permanently assigned) [bat: Charging(reduced - high temperature)]"),
	DEVICE_UNDOCK_PERMANENT_UNKNOWN(AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT, "Device undocked (permanently assigned) [bat: Unknown]"),
	DEVICE_UNDOCK_PERMANENT_UNKNOWN_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT, "Device undocked (permanently assigned) [bat: Unknown(reduced - high temperature)]"),
	/**
	 * The allocated-but-not-assigned forms follow the same six-variant grid under
	 * DEVICE_UNDOCK_UNASSIGNED_ALLOCATED.
	 */
	DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_CHARGING_WITH_PERCENT(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED, "Device undocked (allocated; not ready for use) [bat: {0}%]"), //allocated to guarantor but not assigned
	DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_CHARGING_WITH_PERCENT_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED, "Device undocked (allocated; not ready for use) [bat: {0}%(reduced - high temperature)]"), //allocated to guarantor but not assigned
	DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_CHARGING(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED, "Device undocked (allocated; not ready for use) [bat: Charging]"), //allocated to guarantor but not assigned
	DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_CHARGING_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED, "Device undocked (allocated; not ready for use) [bat: Charging(reduced - high temperature)]"), //allocated to guarantor but not assigned
	DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_UNKNOWN(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED, "Device undocked (allocated; not ready for use) [bat: Unknown]"), //allocated to guarantor but not assigned
	DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_UNKNOWN_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED, "Device undocked (allocated; not ready for use) [bat: Unknown(reduced - high temperature)]"), //allocated to guarantor but not assigned

	/**
	 * The eSIM provisioning forms complete the grid with the same six variants and
	 * DEVICE_UNDOCK_ESIM_PROVISION.
	 */
	DEVICE_UNDOCK_ESIM_PROVISION_CHARGING_WITH_PERCENT(AuditEntry.EventType.DEVICE_UNDOCK_ESIM_PROVISION, "Device undocked (esim provisioning) [bat: {0}%]"),
	DEVICE_UNDOCK_ESIM_PROVISION_CHARGING_WITH_PERCENT_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_ESIM_PROVISION, "Device undocked (esim provisioning) [bat: {0}%(reduced - high temperature)]"), 
	DEVICE_UNDOCK_ESIM_PROVISION_CHARGING(AuditEntry.EventType.DEVICE_UNDOCK_ESIM_PROVISION, "Device undocked (esim provisioning) [bat: Charging]"), 
	DEVICE_UNDOCK_ESIM_PROVISION_CHARGING_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_ESIM_PROVISION, "Device undocked (esim provisioning) [bat: Charging(reduced - high temperature)]"), 
	DEVICE_UNDOCK_ESIM_PROVISION_UNKNOWN(AuditEntry.EventType.DEVICE_UNDOCK_ESIM_PROVISION, "Device undocked (esim provisioning) [bat: Unknown]"), 
	DEVICE_UNDOCK_ESIM_PROVISION_UNKNOWN_HIGH_TEMP(AuditEntry.EventType.DEVICE_UNDOCK_ESIM_PROVISION, "Device undocked (esim provisioning) [bat: Unknown(reduced - high temperature)]"), 

	/**
	 * Takes the device as {0}.
	 */
	DEVICE_UNDELETE(AuditEntry.EventType.DEVICE_UNDELETE, "Rediscovered device  {0}"),

	/**
	 * Takes no arguments and has its own event type.
	 */
	DOWNLOAD_FILE_TRUSTED_TIMESTAMP_CREATED(AuditEntry.EventType.DOWNLOAD_FILE_TRUSTED_TIMESTAMP_CREATED, "Timestamp Created"),

	/**
	 * Job creation takes the job and the media, and the status update takes the job and the new
	 * status. Verification takes the media first and the verifier second.
	 */
	TRANSCRIPTION_JOB_CREATED(AuditEntry.EventType.TRANSCRIPTION_JOB_CREATED, "Transcription job {0} created for media {1}"),
	TRANSCRIPTION_JOB_STATUS_UPDATED(AuditEntry.EventType.TRANSCRIPTION_JOB_STATUS_UPDATED, "Transcription job {0} status updated to {1}"),
	TRANSCRIPTION_VERIFIED(AuditEntry.EventType.TRANSCRIPTION_VERIFIED, "Transcription for {0} verified by {1}"),

	/**
	 * Every image-analysis message starts with the job in parentheses as {0}. Only the failure
	 * form goes up to {2} for the error.
	 */
	IMAGE_ANALYSIS_FILE_ADDED(AuditEntry.EventType.IMAGE_ANALYSIS_FILE_ADDED, "(Image analysis job {0}) Image {1} queued for analysis"),
	IMAGE_ANALYSIS_SUBMITTED(AuditEntry.EventType.IMAGE_ANALYSIS_SUBMITTED, "(Image analysis job {0}) Image {1} submitted for analysis"),
	IMAGE_ANALYSIS_FAILED(AuditEntry.EventType.IMAGE_ANALYSIS_FAILED, "(Image analysis job {0}) Analysis failed for image {1}: {2}"),
	IMAGE_ANALYSIS_COMPLETED(AuditEntry.EventType.IMAGE_ANALYSIS_COMPLETED, "(Image analysis job {0}) Analysis completed"),

	/**
	 * The transcription edit, reset, overwrite and lock messages take only the transcription as
	 * {0}, and each has its own event type.
	 */
	TRANSCRIPTION_EDITED(AuditEntry.EventType.TRANSCRIPTION_EDITED, "Transcription {0} edited"),
	TRANSCRIPTION_RESET_TO_ORIGINAL(AuditEntry.EventType.TRANSCRIPTION_RESET_TO_ORIGINAL, "Transcription {0} reset to original version"),
	TRANSCRIPTION_MANUAL_OVERWRITE(AuditEntry.EventType.TRANSCRIPTION_MANUAL_OVERWRITE, "Transcription {0} overwritten by manual transcription"),
	TRANSCRIPTION_EDIT_LOCK_ACQUIRED(AuditEntry.EventType.TRANSCRIPTION_EDIT_LOCK_ACQUIRED, "Transcription {0} edit lock acquired"),
	TRANSCRIPTION_VERIFY_LOCK_ACQUIRED(AuditEntry.EventType.TRANSCRIPTION_VERIFY_LOCK_ACQUIRED, "Transcription {0} verify lock acquired"),
	TRANSCRIPTION_RESET_LOCK_ACQUIRED(AuditEntry.EventType.TRANSCRIPTION_RESET_LOCK_ACQUIRED, "Transcription {0} reset lock acquired"),
	TRANSCRIPTION_OVERWRITE_LOCK_ACQUIRED(AuditEntry.EventType.TRANSCRIPTION_OVERWRITE_LOCK_ACQUIRED, "Transcription {0} manual overwrite lock acquired"),
	TRANSCRIPTION_LOCK_CANCELLED(AuditEntry.EventType.TRANSCRIPTION_LOCK_CANCELLED, "Transcription {0} lock cancelled"),
	TRANSCRIPTION_LOCK_EXPIRED(AuditEntry.EventType.TRANSCRIPTION_LOCK_EXPIRED, "Transcription {0} lock expired"),
	TRANSCRIPTION_CREATED(AuditEntry.EventType.TRANSCRIPTION_CREATED, "Transcription {0} created"),

	/**
	 * The request form takes the requester, two values joined by "/", and a detail after " : ".
	 * The skip forms take the device, and the ineligible form also takes the operator and a
	 * reason.
	 */
	DEVICE_PUSH_NOTIFICATION_REQUESTED(AuditEntry.EventType.DEVICE_PUSH_NOTIFICATION_REQUESTED, "Device push notification request by {0} for {1}/{2} : {3}"),
	DEVICE_PUSH_NOTIFICATION_PUSHED(AuditEntry.EventType.DEVICE_PUSH_NOTIFICATION_PUSHED, "Device push notification pushed to device {0}"),
	DEVICE_PUSH_NOTIFICATION_SKIPPED_INELIGIBLE(AuditEntry.EventType.DEVICE_PUSH_NOTIFICATION_SKIPPED_INELIGIBLE, "Device push notification ineligible for device {0} and operator {1} : {2}"),
	DEVICE_PUSH_NOTIFICATION_SKIPPED_OFFLINE(AuditEntry.EventType.DEVICE_PUSH_NOTIFICATION_SKIPPED_OFFLINE, "Device push notification skipped for offline device {0}"),
	/**
	 * Cycle start takes four slots. A plain Number in {1} or {2} prints with locale grouping, so
	 * 1200 recordings render "1,200".
	 */
	RECORDING_REVIEW_CYCLE_START(AuditEntry.EventType.RECORDING_REVIEW_CYCLE_START, "A new recording review cycle has started on {0} with {1} recordings allocated to {2} users. End date is {3}"),
	/**
	 * Argument {1} is the completed count and {2} the total, so 8 and 10 render "8 out of 10
	 * reviews".
	 */
	RECORDING_REVIEW_CYCLE_END(AuditEntry.EventType.RECORDING_REVIEW_CYCLE_END, "Recording review cycle started {0} has ended. {1} out of {2} reviews were completed"), 
	/**
	 * The user count comes first and the cycle start second.
	 */
	RECORDING_REVIEW_ALLOCATION_LESS_THAN_GOAL(AuditEntry.EventType.RECORDING_REVIEW_ALLOCATION_LESS_THAN_GOAL, "{0} users were allocated fewer recordings than the target due to a shortage of eligible videos in the cycle starting {1}"), 
	/**
	 * Takes the completed count, the allocated count and the cycle start.
	 */
	RECORDING_REVIEW_SUBMIT(AuditEntry.EventType.RECORDING_REVIEW_SUBMIT, "User has completed {0} out of {1} allocated reviews in the cycle started {2}"),
	/** The cycle start is {0}; {1} reviews had been completed when it was cancelled. */
	RECORDING_REVIEW_CYCLE_CANCELLED(AuditEntry.EventType.RECORDING_REVIEW_CYCLE_END, "Recording review cycle started {0} was cancelled. {1} reviews were completed"),
	/** {0} sums up the goal rows and {1} the group rows, each as "[Added: n, Removed: m]". */
	RECORDING_REVIEW_GROUP_IMPORT(AuditEntry.EventType.RECORDING_REVIEW_GROUP_IMPORT, "Recording review goals and groups imported. Goals {0}, groups {1}"),
	/** {0} is the client id and {1} its settings. */
	OIDC_CLIENT_CREATED(AuditEntry.EventType.OIDC_CONFIGURATION_UPDATED, "OIDC client {0} created: {1}"),
	/** {0} is the client id, {1} the settings before and {2} after. */
	OIDC_CLIENT_UPDATED(AuditEntry.EventType.OIDC_CONFIGURATION_UPDATED, "OIDC client {0} updated from {1} to {2}"),
	/**
	 * Secret rotation takes only the client id. Its settings are not recorded here, unlike the
	 * other client messages.
	 */
	OIDC_CLIENT_SECRET_ROTATED(AuditEntry.EventType.OIDC_CONFIGURATION_UPDATED, "OIDC client {0} secret rotated"),
	/**
	 * Deletion records the client id and its settings, as the created form does.
	 */
	OIDC_CLIENT_DELETED(AuditEntry.EventType.OIDC_CONFIGURATION_UPDATED, "OIDC client {0} deleted: {1}"),
	/** {0} is the scope name and {1} its settings. */
	OIDC_SCOPE_CREATED(AuditEntry.EventType.OIDC_CONFIGURATION_UPDATED, "OIDC scope {0} created: {1}"),
	/**
	 * Update and delete for scopes follow the client update and delete shapes.
	 */
	OIDC_SCOPE_UPDATED(AuditEntry.EventType.OIDC_CONFIGURATION_UPDATED, "OIDC scope {0} updated from {1} to {2}"),
	/**
	 * This is the last constant, so it ends with a semicolon that closes the constant list before
	 * the fields.
	 */
	OIDC_SCOPE_DELETED(AuditEntry.EventType.OIDC_CONFIGURATION_UPDATED, "OIDC scope {0} deleted: {1}");

	/**
	 * The event type is set once in the constructor and never changes. getEventType returns it for
	 * grouping and filtering.
	 */
	private final AuditEntry.EventType eventType;
	/**
	 * The raw pattern, with placeholders unfilled. Callers must supply arguments in the order the
	 * pattern numbers them.
	 */
	private final String templateText;

	/**
	 * Runs once per constant during class initialisation. Both arguments are stored as given, with
	 * no check on the pattern's syntax here.
	 */
	AuditTemplateType(AuditEntry.EventType eventType, String templateText) {
		this.eventType = eventType;
		this.templateText = templateText;
	}

	/**
	 * Returns the type fixed at construction. Several constants return the same value.
	 */
	public AuditEntry.EventType getEventType() {
		return eventType;
	}

	/**
	 * Returns the unformatted pattern. Filling the placeholders is left to the caller.
	 */
	public String getTemplateText() {
		return templateText;
	}
}
