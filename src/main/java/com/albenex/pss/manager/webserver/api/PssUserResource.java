/*
 * Handles one user or group by id: reading, updating and soft-deleting it. The same class holds
 * the static rules used when creating users and editing one's own WiFi networks.
 * PssUserAllowedActions turns the caller's scoped permissions and supervisor relationship into
 * per-action checks and a letter string. updateUserOrGroupFromDto compares each DTO field with the
 * entity and requires the matching action only when the value actually changes. Every change goes
 * onto the entity in memory, and the resource methods save it through the user logic with an audit
 * session. Both the update and the delete load the entity through a visibility check first, so a
 * user the caller cannot view answers 404 rather than 403.
 */
package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SignalThreshold;
import com.albenex.pss.manager.model.StaticIpAddressConfig;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.PssRoleSummaryAdto;
import com.albenex.pss.manager.webserver.api.dto.PssUserOrGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.UserWifiNetworkAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

import org.hibernate.Hibernate;

/**
 * One user or group (/api/users/{id}): read, update and delete, and the rules shared with
 * {@link PssUsersResource} (create) and AccountResource (own WiFi networks) for applying a DTO to
 * a user and for the actions a caller may take on a user.
 * <p>
 * The user permissions are scoped ALL or SUPERVISED (the caller supervises the user); the group
 * ones have their own USER_GROUP_ family where one exists. Roles can be given only up to the
 * caller's own assignment tier: a role of the caller's tier needs USER_ASSIGN_SAME_TIER_ROLES and
 * a more privileged one (lower tier number) USER_ASSIGN_HIGHER_PRIVILEGE_ROLES.
 */
@PssPermissionRequired({PssPermission.USER_VIEW_ALL, PssPermission.USER_VIEW_SUPERVISED,
        PssPermission.USER_GROUP_VIEW_ALL, PssPermission.USER_GROUP_VIEW_SUPERVISED})
public class PssUserResource extends PssSubResource {

    // The masked value the client sends back for a secret it was never shown. It is honoured for
    // the password, the external app password and WiFi keys, and means "keep what is stored".
    private static final String KEY_UNCHANGED = "-(noChange)-";

    // The id from the request path; fixed for the life of this per-call resource.
    private final long pssUserId;

    public PssUserResource(PssResourceContext resourceContext, long pssUserId) {
        super(resourceContext);
        this.pssUserId = pssUserId;
    }

    /**
     * What a caller may do with one user or group. Letters of {@link #asString()} (read by the
     * web client): v view, n display name, p password, f enforce
     * password change, F stop enforcing it, e enable, x disable, d delete, r roles, g groups,
     * s sharing, w add networks, W edit networks, R remove networks, m e-mail, o mobile,
     * a authentication id, u user property, 2 two-factor, c external app, t touch assign,
     * P permission report.
     */
    public static class PssUserAllowedActions {
        /**
         * The caller whose permissions are checked; null is allowed by relationshipTo, which then
         * gives no relationship.
         */
        private final UserPermissionProvider visit;
        private final boolean group;
        /**
         * Relationship bits as computed by relationshipTo, so only the SUPERVISOR bit or 0 reaches
         * the scoped permission checks.
         */
        private final int relationship;
        private final boolean externalAppConfigEnabled;

        PssUserAllowedActions(UserPermissionProvider visit, boolean group, int relationship, boolean externalAppConfigEnabled) {
            this.visit = visit;
            this.group = group;
            this.relationship = relationship;
            this.externalAppConfigEnabled = externalAppConfigEnabled;
        }

        /** A USER_ family, or its USER_GROUP_ twin for a group when that exists. */
        boolean may(String userFamily) {
            // For a group, the USER_ prefix is swapped for USER_GROUP_; e.g. "USER_EDIT_ROLES"
            // becomes "USER_GROUP_EDIT_ROLES". That twin is used only if a permission named with
            // it, or with it plus "_ALL", exists. Otherwise the group falls back to the user
            // family below.
            if (group) {
                String groupFamily = "USER_GROUP_" + userFamily.substring("USER_".length());
                if (ScopedPermission.find(groupFamily + "_ALL") != null || ScopedPermission.find(groupFamily) != null) {
                    // A group twin that exists replaces the user family entirely, so a group check
                    // never also passes through the USER_ permission.
                    return ScopedPermission.has(visit, groupFamily) || ScopedPermission.has(visit, groupFamily, relationship);
                }
            }
            // Passes on the family checked without a relationship or on the family checked with
            // the caller's relationship bits.
            return ScopedPermission.has(visit, userFamily) || ScopedPermission.has(visit, userFamily, relationship);
        }

        public boolean canView() { return may("USER_VIEW"); }
        public boolean canEditDisplayName() { return may("USER_EDIT_DISPLAY_NAME"); }
        /**
         * Password, enable/disable, e-mail, mobile, authentication id, user property, 2FA,
         * external app and touch assign exist only for users, so these return false for any group
         * whatever the permissions.
         */
        public boolean canChangePassword() { return !group && may("USER_CHANGE_PASSWORD"); }
        public boolean canEnforcePasswordChange() { return !group && may("USER_ENFORCE_PASSWORD_CHANGE"); }
        public boolean canUnenforcePasswordChange() { return !group && may("USER_UNENFORCE_PASSWORD_CHANGE"); }
        public boolean canEnable() { return !group && may("USER_ENABLE"); }
        public boolean canDisable() { return !group && may("USER_DISABLE"); }
        public boolean canDelete() { return may("USER_DELETE"); }
        public boolean canEditRoles() { return may("USER_EDIT_ROLES"); }
        public boolean canEditGroups() { return may("USER_EDIT_GROUPS"); }
        public boolean canEditSharing() { return may("USER_EDIT_SHARING"); }
        public boolean canAddNetwork() { return may("USER_ADD_NETWORK"); }
        public boolean canEditNetwork() { return may("USER_EDIT_NETWORK"); }
        public boolean canRemoveNetwork() { return may("USER_REMOVE_NETWORK"); }
        public boolean canEditEmail() { return !group && may("USER_EDIT_EMAIL"); }
        public boolean canEditMobile() { return !group && may("USER_EDIT_MOBILE"); }
        public boolean canEditAuthenticationId() { return !group && may("USER_EDIT_AUTHENTICATION_ID"); }
        public boolean canEditUserProperty() { return !group && may("USER_EDIT_USER_PROPERTY"); }
        /**
         * USER_EDIT_2FA_ANY is checked on its own, without group mapping or relationship, and
         * grants 2FA editing on any user.
         */
        public boolean canEdit2fa() { return !group && (ScopedPermission.has(visit, "USER_EDIT_2FA_ANY") || may("USER_EDIT_2FA")); }
        /**
         * Also false while external app configuration is switched off in the settings, whatever
         * the permission.
         */
        public boolean canEditExternalApp() { return !group && externalAppConfigEnabled && may("USER_EDIT_EXTERNAL_APP_CONFIG"); }
        public boolean canChangeTouchAssign() { return !group && may("USER_CHANGE_TOUCH_ASSIGN"); }
        public boolean canViewPermissionReport() { return may("USER_VIEW_PERM_REPORT"); }

        /**
         * The letter order is fixed; the web client reads individual letters, and
         * PssUserAllowedActionsCache may append "k" after these.
         */
        public String asString() {
            StringBuilder sb = new StringBuilder();
            if (canView()) sb.append('v');
            if (canEditDisplayName()) sb.append('n');
            if (canChangePassword()) sb.append('p');
            if (canEnforcePasswordChange()) sb.append('f');
            if (canUnenforcePasswordChange()) sb.append('F');
            if (canEnable()) sb.append('e');
            if (canDisable()) sb.append('x');
            if (canDelete()) sb.append('d');
            if (canEditRoles()) sb.append('r');
            if (canEditGroups()) sb.append('g');
            if (canEditSharing()) sb.append('s');
            if (canAddNetwork()) sb.append('w');
            if (canEditNetwork()) sb.append('W');
            if (canRemoveNetwork()) sb.append('R');
            if (canEditEmail()) sb.append('m');
            if (canEditMobile()) sb.append('o');
            if (canEditAuthenticationId()) sb.append('a');
            if (canEditUserProperty()) sb.append('u');
            if (canEdit2fa()) sb.append('2');
            if (canEditExternalApp()) sb.append('c');
            if (canChangeTouchAssign()) sb.append('t');
            if (canViewPermissionReport()) sb.append('P');
            return sb.toString();
        }
    }

    /** The caller's relationship bits to a user: SUPERVISOR when the caller supervises it. */
    static int relationshipTo(UserPermissionProvider visit, PssUserOrGroup ug) {
        // No caller or no target gives relationship 0, so only unscoped permissions can pass.
        if (visit == null || ug == null) {
            return 0;
        }
        // Masks everything but SUPERVISOR; e.g. a caller who supervises the user gets SUPERVISOR,
        // anyone else 0.
        return OwnedItemVisibility.getRelationshipToUser(visit.getLoggedInUser(), ug) & OwnedItemVisibility.SUPERVISOR;
    }

    public static PssUserAllowedActions createAllowedActions(PssResource resource, PssUserOrGroup ug) {
        // Reads the external app flag from the current settings on every call, so each computed
        // action set reflects the settings of the moment.
        return new PssUserAllowedActions(resource.getVisit(), ug.isGroup(), relationshipTo(resource.getVisit(), ug),
                resource.getLogic().getSettings().isExternalAppConfigEnabled());
    }

    /** For a user or group about to be created: only the ALL permissions count. */
    public static PssUserAllowedActions createTemplateAllowedActions(PssResource resource, PssUserOrGroup.PssUserType type) {
        // Relationship 0 because nobody supervises an entity that does not exist yet; a
        // supervised-scoped permission alone is not enough to create.
        return new PssUserAllowedActions(resource.getVisit(), type == PssUserOrGroup.PssUserType.GROUP, 0,
                resource.getLogic().getSettings().isExternalAppConfigEnabled());
    }

    /** The user or group with its WiFi networks loaded, if the caller may see it. */
    private PssUserOrGroup loadVisible() {
        // The read-only context closes when the method returns, so lazy collections must be loaded
        // inside it.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            PssUserOrGroup ug = ctxt.db.pssUsersAndGroups.getById(pssUserId, true);
            // Deleted, missing and not-viewable entities all give 404, so a caller cannot learn
            // whether an id exists.
            if (ug == null || ug.isDeleted() || !createAllowedActions(this, ug).canView()) {
                throw notFound();
            }
            // Loads the WiFi network collection while the session is open; the update later
            // compares and replaces these networks after the context is closed.
            Hibernate.initialize(ug.getWifiNetworks());
            return ug;
        }
    }

    @GET
    public PssUserOrGroupAdto getPssUser() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            PssUserOrGroup ug = ctxt.db.pssUsersAndGroups.getById(pssUserId, false);
            // Same visibility rule as loadVisible, so read, update and delete agree on which ids
            // exist for the caller.
            if (ug == null || ug.isDeleted() || !createAllowedActions(this, ug).canView()) {
                throw notFound();
            }
            PssUserAllowedActions actions = createAllowedActions(this, ug);
            // Editable means any letter besides 'v'; e.g. "vn" leaves "n" and is editable, while
            // "v" alone leaves "" and is not.
            boolean editable = !actions.asString().replace("v", "").isEmpty();
            return PssUserOrGroupAdto.of(ug, ug.getStats(), editable, ResourceView.FULL, actions.asString(), false);
        }
    }

    @PUT
    public PssUserOrGroupAdto updatePssUser(PssUserOrGroupAdto dto) {
        // A missing body is refused before any lookup.
        if (dto == null) {
            throw noData();
        }
        PssUserOrGroup existing = loadVisible();
        // An API key or system caller has no audit user, and the editor is then null.
        PssUserOrGroup editor = getAuditUser() != null ? getAuditUser().getPssUser() : null;
        PssUserOrGroup ug = updateUserOrGroupFromDto(editor, existing, dto, this);
        getLogic().userAndGroupLogic().updatePssUserOrGroup(ug, getAuditSession());
        // Reloads instead of converting the changed entity, so the answer shows what was stored.
        return getPssUser();
    }

    @DELETE
    public void deletePssUser() {
        PssUserOrGroup ug = loadVisible();
        // Viewing is enough to load the entity, so the delete right is checked separately here.
        if (!createAllowedActions(this, ug).canDelete()) {
            throw forbidden();
        }
        PssUserOrGroup self = getAuditUser() != null ? getAuditUser().getPssUser() : null;
        // Compares ids rather than instances, because the two entities may come from different
        // sessions.
        if (self != null && Objects.equals(self.getId(), ug.getId())) {
            throw badRequest("Cannot delete yourself");
        }
        // A soft delete: the row is only flagged, and loading it afterwards gives 404 through
        // isDeleted.
        ug.setDeleted();
        getLogic().userAndGroupLogic().updatePssUserOrGroup(ug, getAuditSession());
    }

    /**
     * Applies the DTO to a user or group, or makes a new one when existing is null, checking each
     * change against what the caller may do. Fields left null in the DTO are left unchanged.
     * @param editor - the user making the change (null for an API key or the system)
     * @return - the changed (or new) entity, not yet saved
     */
    public static PssUserOrGroup updateUserOrGroupFromDto(PssUserOrGroup editor, PssUserOrGroup existing, PssUserOrGroupAdto dto, PssResource resource) {
        boolean create = existing == null;
        // A new entity defaults to a plain user when the DTO names no type; an existing one keeps
        // its type whatever the DTO says.
        PssUserOrGroup.PssUserType type = create ? (dto.type != null ? dto.type : PssUserOrGroup.PssUserType.USER) : existing.getType();
        // A new entity is checked with the template actions (relationship 0), an existing one
        // against the caller's actual relationship to it.
        PssUserAllowedActions actions = create ? createTemplateAllowedActions(resource, type) : createAllowedActions(resource, existing);
        PssUserOrGroup ug;
        String newPasswordHash = null;
        if (create) {
            // Only creation needs a username; on update the DTO username is not read here.
            if (StringUtil.isEmpty(dto.username)) {
                throw badRequest("Missing username");
            }
            // The clash lookup is per type, so a group and a user are each checked only against
            // their own kind.
            PssUserOrGroup clash = type == PssUserOrGroup.PssUserType.GROUP
                    ? resource.getLogic().userAndGroupLogic().findPssGroup(dto.username, true)
                    : resource.getLogic().userAndGroupLogic().findPssUser(dto.username, true);
            if (clash != null) {
                throw new PssWebApplicationException("errorUsernameAlreadyTaken", dto.username);
            }
            ug = new PssUserOrGroup(type, Credentials.forAppUser(dto.username), dto.displayName);
            // On create, the placeholder is treated like no password, and no hash is made.
            if (!StringUtil.isEmpty(dto.password) && !KEY_UNCHANGED.equals(dto.password)) {
                // Setting an initial password needs USER_SET_PASSWORD_FOR_NEW and is refused for
                // groups even with it.
                if (type != PssUserOrGroup.PssUserType.USER || !resource.hasPermission(PssPermission.USER_SET_PASSWORD_FOR_NEW)) {
                    throw forbidden("Not allowed to set a password");
                }
                // The hash is made from the new username plus the password, the same pairing the
                // update branch uses with the stored username.
                newPasswordHash = PasswordStorage.createPasswordHash(Credentials.forAppUser(dto.username, dto.password.toCharArray()));
            }
        } else {
            ug = existing;
            if (!StringUtil.isEmpty(dto.password) && !KEY_UNCHANGED.equals(dto.password)) {
                if (!actions.canChangePassword()) {
                    throw forbidden("Not allowed to change the password");
                }
                newPasswordHash = PasswordStorage.createPasswordHash(Credentials.forAppUser(ug.getUsername(), dto.password.toCharArray()));
            }
        }

        // Each field is null when unchanged, which the update call below takes as "leave as is".
        // Each permission is checked only for values that actually change, so a client may echo
        // back fields it cannot edit.
        String displayName = changed(dto.displayName, ug.getDisplayName(), create, actions.canEditDisplayName(), "display name");
        String email = changed(dto.email, ug.getEmail(), create, actions.canEditEmail(), "e-mail");
        String mobile = changed(dto.mobile, ug.getMobile(), create, actions.canEditMobile(), "mobile");
        String authenticationId = changed(dto.authenticationId, ug.getAuthenticationId(), create, actions.canEditAuthenticationId(), "authentication id");
        String userProperty = changed(dto.userProperty, ug.getUserProperty(), create, actions.canEditUserProperty(), "user property");
        // The RFID id is gated by the touch assign right, not by a permission of its own.
        String rfidId = changed(dto.rfidId, ug.getRfidId(), create, actions.canChangeTouchAssign(), "RFID id");

        PssUserOrGroup.PssUserState state = null;
        // Enabled state is ignored on create; a new entity keeps whatever state its constructor
        // gives.
        if (dto.enabled != null && dto.enabled != ug.isEnabled() && !create) {
            // The direction of the change picks the right: true needs enable, false needs disable.
            if (dto.enabled ? !actions.canEnable() : !actions.canDisable()) {
                throw forbidden(dto.enabled ? "Not allowed to enable" : "Not allowed to disable");
            }
            state = dto.enabled ? PssUserOrGroup.PssUserState.ENABLED : PssUserOrGroup.PssUserState.DISABLED;
        }

        Boolean temporaryPassword = null;
        // The flag is handled when a new password is set, even if unchanged, or when it differs
        // from the stored value. A value equal to the stored one with no new password is dropped.
        if (dto.temporaryPassword != null && (newPasswordHash != null || dto.temporaryPassword != ug.isTemporaryPassword())) {
            // Setting a password carries the right to choose its enforcement, so no enforce or
            // unenforce permission is needed then.
            boolean allowed = newPasswordHash != null
                    || (dto.temporaryPassword ? actions.canEnforcePasswordChange() : actions.canUnenforcePasswordChange());
            if (!allowed) {
                throw forbidden("Not allowed to change password enforcement");
            }
            temporaryPassword = dto.temporaryPassword;
        }

        List<PssRole> roles = null;
        if (dto.roles != null) {
            // On create nothing is held, so every named role goes through the tier check.
            roles = resolveRoles(dto.roles, create ? Set.of() : ug.getRoles(), resource);
            // allMatch is true for an empty list, so creating with no roles, or only roles that
            // new users get by default, needs no role right.
            boolean defaults = roles.stream().allMatch(PssRole::isAddNewUsersToThisRole);
            if (create ? !(defaults || actions.canEditRoles()) : ug.hasRolesChanged(roles) && !actions.canEditRoles()) {
                throw forbidden("Not allowed to change roles");
            }
            // Unchanged roles become null so the update below leaves the role set alone.
            if (!create && !ug.hasRolesChanged(roles)) {
                roles = null;
            }
        }

        // The first argument and the one after the two notification flags are passed as null. The
        // password-set flag is true exactly when a new hash was made.
        ug.update(null, newPasswordHash, newPasswordHash != null, displayName, state, rfidId, roles, temporaryPassword,
                email, mobile, dto.emailNotification, dto.mobileNotification, null, authenticationId, userProperty);

        // Groups are compared as sets, so sending the same groups in another order is not a change
        // and needs no right.
        if (dto.groups != null) {
            Set<PssUserOrGroup> groups = new HashSet<>(resource.sanitizeUsersOrGroupsFromDtos(dto.groups));
            if (!groups.equals(ug.getUserGroups())) {
                if (!actions.canEditGroups()) {
                    throw forbidden("Not allowed to change groups");
                }
                ug.setUserGroups(groups);
            }
        }
        // The three sharing lists are checked together: a list left out keeps its current value
        // (see users), and any one list changing needs the sharing right.
        if (dto.autoShareWithUsers != null || dto.createVideoSharesFor != null || dto.createIncidentSharesFor != null) {
            Set<PssUserOrGroup> autoShare = users(dto.autoShareWithUsers, ug.getAutoShareWithUsers(), resource);
            Set<PssUserOrGroup> videoShares = users(dto.createVideoSharesFor, ug.getCreateVideoSharesFor(), resource);
            Set<PssUserOrGroup> incidentShares = users(dto.createIncidentSharesFor, ug.getCreateIncidentSharesFor(), resource);
            if (!autoShare.equals(ug.getAutoShareWithUsers()) || !videoShares.equals(ug.getCreateVideoSharesFor())
                    || !incidentShares.equals(ug.getCreateIncidentSharesFor())) {
                if (!actions.canEditSharing()) {
                    throw forbidden("Not allowed to change sharing");
                }
                ug.setAutoShareWithUsers(autoShare);
                ug.setCreateVideoSharesFor(videoShares);
                ug.setCreateIncidentSharesFor(incidentShares);
            }
        }
        // Supervised users are guarded by the groups right, not a permission of their own.
        if (dto.supervisedUsers != null) {
            Set<PssUserOrGroup> supervised = users(dto.supervisedUsers, ug.getSupervisedUsers(), resource);
            if (!supervised.equals(ug.getSupervisedUsers())) {
                if (!actions.canEditGroups()) {
                    throw forbidden("Not allowed to change supervised users");
                }
                ug.setSupervisedUsers(supervised);
            }
        }
        if (dto.wifiNetworks != null) {
            // Masked keys are resolved against the current networks before the comparison, so a
            // network sent back unchanged compares equal to the stored one.
            List<WifiNetworkWithStaticIp> networks = getNetworkListFromNetworkAdtoList(dto.wifiNetworks, ug.getWifiNetworks());
            // A user with no networks counts as an empty list.
            List<WifiNetworkWithStaticIp> old = ug.getWifiNetworks() != null ? ug.getWifiNetworks() : List.of();
            // Networks are matched by SSID: one only in the new list is added, one only in the old
            // list is removed, and one in both whose settings differ is edited; a new order alone
            // is an edit too.
            Set<String> oldSsids = new HashSet<>(old.stream().map(PssUserResource::ssid).toList());
            // E.g. old [A,B], new [B,A] with the same settings: nothing added or removed, and
            // every new network is in old. The lists differ in order, so edited is true and the
            // edit right is needed.
            Set<String> newSsids = new HashSet<>(networks.stream().map(PssUserResource::ssid).toList());
            // Old [A], new [A,C] gives added; edited only if A's settings differ.
            boolean added = !oldSsids.containsAll(newSsids);
            boolean removed = !newSsids.containsAll(oldSsids);
            boolean edited = networks.stream().anyMatch(n -> !old.contains(n) && oldSsids.contains(ssid(n)))
                    || (!networks.equals(old) && !added && !removed);
            // Each kind of change needs its own right, and one request may need several.
            if ((added && !actions.canAddNetwork()) || (removed && !actions.canRemoveNetwork()) || (edited && !actions.canEditNetwork())) {
                throw forbidden("Not allowed to change WiFi networks");
            }
            // The DTO list replaces the stored list wholesale; nothing is merged.
            ug.setWifiNetworks(networks);
        }
        // Sending either external app field needs the right, even if the value equals the stored
        // one.
        if (dto.externalAppUsername != null || dto.externalAppPassword != null) {
            if (!actions.canEditExternalApp()) {
                throw forbidden("Not allowed to change the external app settings");
            }
            if (dto.externalAppUsername != null) {
                ug.setExternalAppUsername(dto.externalAppUsername);
            }
            // The placeholder keeps the stored external app password; any other value, the empty
            // string included, replaces it.
            if (dto.externalAppPassword != null && !KEY_UNCHANGED.equals(dto.externalAppPassword)) {
                ug.setExternalAppPassword(dto.externalAppPassword);
            }
        }
        // Unlocking is gated by the enable right; false or null in the DTO does nothing, as an
        // unlock cannot be undone here.
        if (Boolean.TRUE.equals(dto.unlock)) {
            if (!actions.canEnable()) {
                throw forbidden("Not allowed to unlock");
            }
            ug.setUnlockAccountFlag(true);
        }
        // The entity is returned unsaved; on failure an exception has already been thrown, and
        // callers save only after a full pass.
        return ug;
    }

    private static String ssid(WifiNetworkWithStaticIp network) {
        // The SSID bytes are rendered as text so they can be compared in sets. A network without a
        // WifiNetwork maps to "", and two such networks therefore share one key.
        return network.getWifiNetwork() == null ? "" : java.util.Arrays.toString(network.getWifiNetwork().getSsid());
    }

    /** A new value, or null when it is unchanged; a change needs the permission (not on create). */
    private static String changed(String value, String current, boolean create, boolean allowed, String what) {
        // When the stored value is null, an empty string is also treated as unchanged, so clearing
        // an unset field is a no-op. E.g. current null, value "" returns null.
        if (value == null || value.equals(current == null ? "" : current) || value.equals(current)) {
            return null;
        }
        // On create every sent value is accepted; the permission matters only for an existing
        // entity.
        if (!create && !allowed) {
            throw forbidden("Not allowed to change the " + what);
        }
        return value;
    }

    private static Set<PssUserOrGroup> users(List<UserNameAdto> names, Set<PssUserOrGroup> current, PssResource resource) {
        if (names == null) {
            // A list that was not sent means "keep"; a null current set becomes an empty one so
            // comparisons do not fail.
            return current != null ? current : new HashSet<>();
        }
        // A list that was sent replaces the set, and an empty list clears it.
        return new HashSet<>(resource.sanitizeUsersOrGroupsFromDtos(names));
    }

    /** The roles named; each one not already held must be one the caller may assign. */
    private static List<PssRole> resolveRoles(List<PssRoleSummaryAdto> roleAdtos, Set<PssRole> held, PssResource resource) {
        // E.g. lowest assignable tier 3: a role of tier 4 needs no right, tier 3 needs
        // USER_ASSIGN_SAME_TIER_ROLES and tier 2 needs USER_ASSIGN_HIGHER_PRIVILEGE_ROLES.
        int lowestTier = resource.getLowestAssignableRoleTier();
        List<PssRole> roles = new ArrayList<>();
        for (PssRoleSummaryAdto adto : roleAdtos) {
            // Roles are looked up only by id; a name alone is not resolved and is used just in the
            // error message.
            PssRole role = adto.id != null ? resource.getLogic().roleLogic().getPssRole(adto.id, false) : null;
            if (role == null) {
                throw badRequest("Unknown role " + (adto.id != null ? adto.id : adto.name));
            }
            int tier = role.getRoleAssignmentTier();
            // Roles the user already holds are kept without the tier check, so an editor can leave
            // a more privileged role in place while changing others.
            if (held != null && held.contains(role)) {
                roles.add(role);
                continue;
            }
            if ((tier == lowestTier && !resource.hasPermission(PssPermission.USER_ASSIGN_SAME_TIER_ROLES))
                    || (tier < lowestTier && !resource.hasPermission(PssPermission.USER_ASSIGN_HIGHER_PRIVILEGE_ROLES))) {
                // The error carries a message key and the role name, for the client to show.
                throw new PssWebApplicationException("errorRoleNotAssignable", role.getName());
            }
            // Duplicates in the request are not removed here; each listed role is added once per
            // entry.
            roles.add(role);
        }
        return roles;
    }

    /**
     * The user's WiFi networks from the DTOs. A key sent back masked ("-(noChange)-") keeps the key
     * of the same network (same SSID) in the current list.
     */
    public static List<WifiNetworkWithStaticIp> getNetworkListFromNetworkAdtoList(List<UserWifiNetworkAdto> adtos,
                                                                                   List<WifiNetworkWithStaticIp> current) {
        List<WifiNetworkWithStaticIp> result = new ArrayList<>();
        // A null list gives an empty result, which as a DTO value would clear all networks.
        if (adtos == null) {
            return result;
        }
        for (UserWifiNetworkAdto adto : adtos) {
            byte[] ssid = adto.getSsidBytes();
            // Every entry must have a non-empty SSID, since the SSID is how networks are matched.
            if (ssid == null || ssid.length == 0) {
                throw badRequest("WiFi network without SSID");
            }
            WifiNetwork network = new WifiNetwork();
            network.setSsid(ssid);
            network.setHidden(adto.isHidden);
            String key = adto.keyText;
            // The masked key is swapped for the stored key of the first current network with the
            // same SSID bytes. If no such network exists, the key stays null.
            if (KEY_UNCHANGED.equals(key)) {
                key = null;
                if (current != null) {
                    for (WifiNetworkWithStaticIp old : current) {
                        if (old.getWifiNetwork() != null && java.util.Arrays.equals(old.getWifiNetwork().getSsid(), ssid)) {
                            key = old.getWifiNetwork().getKeyText();
                            break;
                        }
                    }
                }
            }
            network.setKeyText(key);
            // The key type follows the key: none when empty or null, passphrase otherwise. This
            // also holds when a masked key found no stored one.
            network.setKeyType(StringUtil.isEmpty(key) ? WifiKeyType.none : WifiKeyType.passphrase);
            network.setSecurity(adto.security);
            network.setAuthIdentity(adto.identity);
            // With no threshold in the DTO, the new network gets none; nothing is carried over
            // from the stored network.
            if (adto.signalThreshold != null) {
                SignalThreshold threshold = new SignalThreshold();
                threshold.setEnabled(adto.signalThreshold.enabled);
                threshold.setSignal_percent(adto.signalThreshold.signalPercent);
                threshold.setTime_s(adto.signalThreshold.timeS);
                network.setSignalThreshold(threshold);
            }
            network.setIgnore24xxMhz(adto.ignore24xxMhz);
            network.setIgnore5xxxMhz(adto.ignore5xxxMhz);
            // The static IP configuration stays null when not sent, meaning none.
            StaticIpAddressConfig ip = null;
            if (adto.staticIpConfig != null) {
                ip = new StaticIpAddressConfig();
                ip.setIp(adto.staticIpConfig.ip);
                ip.setMask(adto.staticIpConfig.mask);
                ip.setGateway(adto.staticIpConfig.gateway);
                ip.setDnsServer1(adto.staticIpConfig.dnsServer1);
                ip.setDnsServer2(adto.staticIpConfig.dnsServer2);
            }
            result.add(new WifiNetworkWithStaticIp(network, ip));
        }
        return result;
    }
}
