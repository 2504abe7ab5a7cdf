/*
 * Defines every grantable permission as an enum constant carrying a stable database number, a UI
 * category, an optional action and relationship pair, a branded description and a display
 * position. Static helpers build name-sorted lists by excluding or selecting categories, and they
 * map stored numbers back to constants. A registry of auto-grant predicates decides which users
 * should get a new permission based on the permissions they already hold; it is read in iteration
 * order, starting after the last entry already applied. setVisibilityBasedOnLicensedFeatures
 * writes the mutable advancedOnly flag on the shared constants from the current licence, so
 * isAdvancedOnly reflects the most recent call.
 */
package com.albenex.pss.manager.auth;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The list of named permissions and functionality levels the user
 * can be granted.
 */
public enum PssPermission {
    ;

    /**
     * The mechanism for adding new permission ordinals with default-grant of permissions.
     * Ordering matters: entries after the last auto-granted one are the ones still to be granted.
     */
    private static final Map<PssPermission, Predicate<Set<PssPermission>>> AUTO_GRANT_PERMISSIONS;

    /**
     * Permissions subtracted from the admin list in getAdminPermissions after the category filter
     * has been applied.
     */
    private static HashSet<PssPermission> NON_RECORDER_ADMIN_PERMISSIONS;

    /**
     * Sort order used by every list that getPermissions returns, so getCategoryPermissions and
     * getAdminPermissions results come back in this order too.
     */
    public static final Comparator<PssPermission> COMPARE_NAME;

    /**
     * Reverse lookup keyed by dbOrdinal, which lets stored numbers be turned back into constants
     * independently of declaration order.
     */
    private static final HashMap<Integer, PssPermission> DB_ORDINAL_TO_PERMISSION;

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
     * A unique number to use when stored in the database, so as to avoid changing it when adding
     * a new entry to the enum.
     */
    public final int dbOrdinal;

    /**
     * This category is used to break-down the permissions into categories in the UI.
     */
    private final PssPermissionCategory category;

    /**
     * This is the text shown in the UI indicating what the permission is.
     */
    private final String description;

    /**
     * Indicates what kind of action the permission is for
     */
    private final PssPermissionAction action;
    
    /**
     * Indicates the relationship to the record the permission is for
     */
    private final PssPermissionRelationship relationship;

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
