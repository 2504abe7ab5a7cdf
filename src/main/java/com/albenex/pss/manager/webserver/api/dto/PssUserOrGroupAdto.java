/*
 * Carries one user or group across the REST API as an XML or JSON document, built from a
 * PssUserOrGroup model and its PssUserStats. The static of factories call the constructor for the
 * fields every view shares. They then add the user-only contact, identity and analytics fields.
 * Only for the FULL view, which is also used when no view is given, they fill the role, share,
 * supervision, wifi and group lists and the masked secrets. match compares two instances field by
 * field, with extra checks when the type is USER.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserState;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserType;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.webserver.api.PssResource.ResourceView;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;

import static com.albenex.pss.util.ObjectUtil.isTrue;
import static com.albenex.pss.util.ObjectUtil.trueOrNull;
import static com.albenex.pss.util.StringUtil.areEqual;
import static com.albenex.pss.util.StringUtil.f;
import static java.util.stream.Collectors.toList;

/**
 * Represents a {@link com.albenex.pss.manager.model.users.PssUserOrGroup}.
 */
@XmlRootElement(name = "PssUserOrGroupAdto")
public class PssUserOrGroupAdto {

    /**
     * match compares the user-only fields only when this is USER, while of decides which fields to
     * copy from the model's isUser() instead.
     */
    @Schema(description = "User or Group")
    public PssUserType type;

    @Schema(description = "Unique identifier")
    public Long id;

    @Schema(description = "Username or group name")
    public String username;

    /**
     * The stored password never goes out: of leaves this null except for a user in the FULL view,
     * where it holds the marker -(noChange)-.
     */
    @Schema(description = "Password")
    public String password;

    @Schema(description = "Require the user to change password")
    public Boolean temporaryPassword;

    @Schema(description = "Display name")
    public String displayName;

    /**
     * Set from the model state, so any state other than ENABLED yields the same value as a
     * disabled user.
     */
    @Schema(description = "Is user or group enabled")
    public Boolean enabled;

    /**
     * Filled from PssUserStats only when stats were passed to the constructor; otherwise it stays
     * unassigned.
     */
    @Schema(description = "Is user or group locked")
    public Boolean locked;

    @Schema(description = "Sent by client to unlock user or group")
    public Boolean unlock;

    /**
     * Copied from the stats only when locked holds true, so an unlocked user never shows a stale
     * lock date.
     */
    @Schema(description = "Date until user or group is locked")
    public Date lockedUntil;

    /**
     * Comes from the model's replicated origin flag.
     */
    @Schema(description = "Is user or group replicated from another")
    public Boolean replicated;

    @Schema(description = "Assigned RFID")
    public String rfidId;

    /**
     * The constructor receives null from of, and only the FULL view replaces it with the converted
     * model roles.
     */
    @ArraySchema(schema = @Schema(implementation = PssRoleSummaryAdto.class, description = "Roles which the user or group have"))
    public List<PssRoleSummaryAdto> roles;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Auto share videos with these users"))
    public List<UserNameAdto> autoShareWithUsers;

    // with full view
    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Create video shares for"))
    public List<UserNameAdto> createVideoSharesFor;

    // with full view
    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Create incident shares for"))
    public List<UserNameAdto> createIncidentSharesFor;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Users who share with me"))
    public List<UserNameAdto> usersWhoShareWithMe;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Users who are supervised by this user"))
    public List<UserNameAdto> supervisedUsers;

    @ArraySchema(schema = @Schema(implementation = UserWifiNetworkAdto.class, description = "List of wifi networks the user has access to"))
    public List<UserWifiNetworkAdto> wifiNetworks;

    /**
     * Kept out of the generated API schema and passed through from the caller unchanged.
     */
    @Hidden
    public String allowedActions;

    // with full view
    @Schema(description = "Username for external app integration.")
    public String externalAppUsername;

    // with full view
    @Schema(description = "Password for external app integration. Write-only; always returned as '-(noChange)-'. Send a new value to change it, \"\" to clear it.")
    public String externalAppPassword;

    @Schema(description = "Mobile number")
    public String mobile;

    @Schema(description = "Email address")
    public String email;

    @Schema(description = "Receives email notifications")
    public Boolean emailNotification;

    @Schema(description = "Receives SMS notifications")
    public Boolean mobileNotification;

    /**
     * Filled only for users in the FULL view, from NotificationLogic, so a client can check a
     * mobile number before sending it.
     */
    @Schema(description = "validation regex for mobile number")
    public String mobileValidationRegex;

    // with full view
    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Groups this user belongs to"))
    public List<UserNameAdto> groups;

    /**
     * Mirrors the editable flag the caller passes to of; the model is not consulted.
     */
    @Schema(description = "Read-only property to indicate whether logged in user has permission to edit this user", accessMode = Schema.AccessMode.READ_ONLY)
    public Boolean editable;

    /**
     * Only the seven-argument of sets this; the shorter overload passes null.
     */
    @ArraySchema(schema = @Schema(description = "In PermissionsReport, the groups that caused this group to be attached to the user."))
    public List<UserNameAdto> sourceGroups;

    @Schema(description = "OAuth2 authentication ID")
    public String authenticationId;

    @Schema(description = "Used for generating per-user specific paths and filenames in auto-file exports")
    public String userProperty;

    @Schema(description = "Analytics enrolment state")
    public AnalyticsEnrolmentState analyticsEnrolmentState;

    @Hidden
    public String analyticsUserAgreement;
    @Hidden
    public String analyticsTrackingId;

    protected PssUserOrGroupAdto() {
        // JAXB
    }

    /**
     * Fills the fields shared by every view. The share and supervision lists are set to null
     * explicitly, so a caller must assign them after construction.
     */
    public PssUserOrGroupAdto(PssUserType type, Long id, String username, String displayName, PssUserState state,
                              PssUserStats stats, boolean replicated, List<PssRoleSummaryAdto> roles, List<UserWifiNetworkAdto> wifiNetworks,
                              boolean editable, String allowedActions) {
        this.type = type;
        this.id = id;
        this.username = username;
        this.displayName = displayName;
        this.enabled = trueOrNull(state == PssUserState.ENABLED);
        this.replicated = trueOrNull(replicated);
        this.roles = roles;
        this.autoShareWithUsers = null;
        this.usersWhoShareWithMe = null;
        this.createIncidentSharesFor = null;
        this.createVideoSharesFor = null;
        this.supervisedUsers = null;
        this.wifiNetworks = wifiNetworks;
        this.editable = trueOrNull(editable);
        this.allowedActions = allowedActions;
        // With no stats, locked and lockedUntil keep their null defaults instead of claiming the
        // user is unlocked.
        if (stats != null) {
            this.locked = trueOrNull(stats.isLocked());
            // For example, stats reporting locked with an until date D give lockedUntil D. Stats
            // reporting not locked give null, even if they hold a date.
            this.lockedUntil = isTrue(locked) ? stats.getLockedUntilDate() : null;
        }
    }

    /**
     * Convenience overload for callers that have no source groups; it passes null through to the
     * full factory.
     */
    public static PssUserOrGroupAdto of(PssUserOrGroup pssUserOrGroup, PssUserStats stats, boolean editable, ResourceView view, String allowedActions, boolean includeWifiPassword) {
        return of(pssUserOrGroup, stats, editable, view, allowedActions, null, includeWifiPassword);
    }

    public static PssUserOrGroupAdto of(PssUserOrGroup pssUserOrGroup, PssUserStats stats, boolean editable, ResourceView view,
                                        String allowedActions, List<UserNameAdto> sourceGroups, boolean includeWifiPassword) {
        // A missing view falls back to FULL, so a caller that omits it gets every list and the
        // masked secrets.
        if (view == null) {
            view = ResourceView.FULL;
        }
        // Roles and wifi networks are passed as null here; only the FULL branch below fills them.
        final PssUserOrGroupAdto adto = new PssUserOrGroupAdto(pssUserOrGroup.getType(), pssUserOrGroup.getId(), pssUserOrGroup.getUsername(),
                pssUserOrGroup.getDisplayName(), pssUserOrGroup.getState(), stats,
                pssUserOrGroup.hasOriginFlag(PssUserOrGroup.OriginFlag.replicated), null, null, editable, allowedActions);
        adto.sourceGroups = sourceGroups;

        // Contact, identity and analytics fields go out for users in every view, not just FULL;
        // groups never get them.
        if (pssUserOrGroup.isUser()) {
            // Starts as null for users, and the FULL branch replaces it with the mask.
            adto.password = null;
            adto.mobile = pssUserOrGroup.getMobile();
            adto.email = pssUserOrGroup.getEmail();
            adto.rfidId = pssUserOrGroup.getRfidId();
            adto.authenticationId = pssUserOrGroup.getAuthenticationId();
            adto.userProperty = pssUserOrGroup.getUserProperty();
            adto.analyticsEnrolmentState = pssUserOrGroup.getAnalyticsEnrolmentState();
            // The tracking id is sent in its string form, and stays null when the model has none.
            adto.analyticsTrackingId = pssUserOrGroup.getAnalyticsTrackingId() != null ? pssUserOrGroup.getAnalyticsTrackingId().toString() : null;
        }

        // Only FULL adds anything; every other view returns with roles, wifi networks, share lists
        // and groups still null.
        switch (view) {
            case FULL:
                adto.roles = PssRoleSummaryAdto.convert(pssUserOrGroup.roles());
                adto.autoShareWithUsers = UserNameAdto.convert(pssUserOrGroup.getAutoShareWithUsers());
                adto.createVideoSharesFor = UserNameAdto.convert(pssUserOrGroup.getCreateVideoSharesFor());
                adto.createIncidentSharesFor = UserNameAdto.convert(pssUserOrGroup.getCreateIncidentSharesFor());
                adto.usersWhoShareWithMe = UserNameAdto.convert(pssUserOrGroup.getUsersWhoAutoShareWithMe());
                adto.supervisedUsers = UserNameAdto.convert(pssUserOrGroup.getSupervisedUsers());

                // The caller's includeWifiPassword decides whether wifi passwords are included, so
                // a caller that must not expose them passes false.
                adto.wifiNetworks = UserWifiNetworkAdto.convert2(pssUserOrGroup.getWifiNetworks(), includeWifiPassword);
                // A model without user groups leaves groups null instead of an empty list.
                if (pssUserOrGroup.getUserGroups() != null) {
                    adto.groups = pssUserOrGroup.getUserGroups().stream()
                            .map(ug -> UserNameAdto.convert(ug))
                            .collect(toList());
                }
                if (pssUserOrGroup.isUser()) {
                    adto.temporaryPassword = trueOrNull(pssUserOrGroup.isTemporaryPassword());
                    adto.mobileNotification = trueOrNull(pssUserOrGroup.isMobileNotification());
                    adto.emailNotification = trueOrNull(pssUserOrGroup.isEmailNotification());
                    adto.externalAppUsername = pssUserOrGroup.getExternalAppUsername();
                    String externalAppPassword = pssUserOrGroup.getExternalAppPassword();
                    // A stored external password of null or "" gives null, and any other value,
                    // such as "abc", gives the marker. A client can see whether one is set but
                    // never its value.
                    adto.externalAppPassword = externalAppPassword != null && !externalAppPassword.isEmpty() ? "-(noChange)-" : null;
                    adto.password = "-(noChange)-"; // always mask password
                    adto.mobileValidationRegex = NotificationLogic.getMobileValidationRegex();
                }
                break;
            default:
                break;
        }
        return adto;
    }

    /**
     * Checks whether two instances describe the same settings, ignoring id, lock state, wifi
     * networks, groups and editable. username, displayName, roles, autoShareWithUsers,
     * usersWhoShareWithMe and supervisedUsers are compared with equals on this side, so they must
     * be non-null here, as they are in a FULL-view instance. The two create-shares lists and the
     * boolean flags accept null, and the flags are compared through isTrue on both sides.
     */
    public boolean match(PssUserOrGroupAdto other, boolean checkPassword) {
        boolean matches = type == other.type &&
                username.equals(other.username) &&
                displayName.equals(other.displayName) &&
                isTrue(enabled) == isTrue(other.enabled) &&
                roles.equals(other.roles) &&
                autoShareWithUsers.equals(other.autoShareWithUsers) &&
                usersWhoShareWithMe.equals(other.usersWhoShareWithMe) &&
                ObjectUtil.areEqual(createVideoSharesFor, other.createVideoSharesFor) &&
                ObjectUtil.areEqual(createIncidentSharesFor, other.createIncidentSharesFor) &&
                supervisedUsers.equals(other.supervisedUsers);

        // User-only checks: the password is compared only when checkPassword is true, so a masked
        // password can be left out. rfidId is compared null-safely.
        if (type == PssUserType.USER) {
            matches = matches && (!checkPassword || areEqual(password, other.password)) &&
                    isTrue(temporaryPassword) == isTrue(other.temporaryPassword) &&
                    areEqual(rfidId, other.rfidId) &&
                    areEqual(externalAppUsername, other.externalAppUsername) &&
                    areEqual(email, other.email) &&
                    areEqual(mobile, other.mobile) &&
                    isTrue(emailNotification) == isTrue(other.emailNotification) &&
                    isTrue(mobileNotification) == isTrue(other.mobileNotification) &&
                    areEqual(authenticationId, other.authenticationId) &&
                    areEqual(userProperty, other.userProperty) &&
                    analyticsEnrolmentState == other.analyticsEnrolmentState;
        }

        return matches;
    }

    @Override
    public String toString() {
        // Shows only type, username and displayName, so passwords and contact details never appear
        // in this text.
        return f("PssUserorGroupAdto{ %s: %s, '%s' }", type, username, displayName);
    }
}
