/*
 * Computes which companion and mobile app features a subject may use from its permissions and
 * packs them into a flag string. Every check goes through hasPermission, so a permission disabled
 * system-wide counts as missing even when the subject holds it.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class CompanionAppAllowedActions {
    private Logic logic;
    private PssSubject subject;

    /**
     * Resolves the subject for a user or group through the user and group logic.
     */
    public static CompanionAppAllowedActions of(Logic logic, PssUserOrGroup operator) {
        return new CompanionAppAllowedActions(logic, logic.userAndGroupLogic().getSubject(operator));
    }

    public CompanionAppAllowedActions(Logic logic, PssSubject subject) {
        this.logic = logic;
        this.subject = subject;
    }

    public boolean canUseMobileApp() {
        return hasPermission(PssPermission.MOBILE_APP_ALLOWED);
    }

    public boolean canUseCompanionApp() {
        // Also needs the companion app optional feature, as canUseAllowStreaming does.
        return PssOptionalFeature.hasCompanionApp() && hasPermission(PssPermission.MOBILE_APP_ALLOWED);
    }

    public boolean canViewSystem() {
        return hasPermission(PssPermission.MOBILE_APP_SYSTEM_VIEW);
    }

    public boolean canUseViewFinder() {
        return hasPermission(PssPermission.MOBILE_APP_VIEW_FINDER);
    }

    public boolean canPlayVideos() {
        return hasPermission(PssPermission.MOBILE_APP_PLAY_VIDEOS);
    }

    public boolean canViewEditMetadata() {
        return hasPermission(PssPermission.MOBILE_APP_METADATA_VIEW_EDIT);
    }

    public boolean canUseAllowStreaming() {
        return PssOptionalFeature.hasCompanionApp() && hasPermission(PssPermission.MOBILE_APP_ALLOW_STREAMING);
    }

    public String asString() {
        StringBuilder sb = new StringBuilder();
        // The other letters are appended only after "a": e.g. mobile app allowed plus view finder
        // and video playback gives "alv", and without MOBILE_APP_ALLOWED the result is "" whatever
        // else is granted. canUseCompanionApp has no letter in the string.
        if (canUseMobileApp()) {
            sb.append("a");
            if (canViewSystem()) sb.append("s");
            if (canUseViewFinder()) sb.append("l");
            if (canPlayVideos()) sb.append("v");
            if (canViewEditMetadata()) sb.append("e");
            if (canUseAllowStreaming()) sb.append("t");
        }
        return sb.toString();
    }

    private boolean hasPermission(final PssPermission permission) {
        return !PssPermissions.isDisabled(permission) && logic.havePermission(subject, permission);
    }
}
