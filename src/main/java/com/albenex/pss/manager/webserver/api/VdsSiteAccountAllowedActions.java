package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.vds.VdsSiteController;

/**
 * What a user may do with the account of a remote site, worked out once at construction. With no
 * site (a template for a new account) the actions that need a connected site are refused.
 * <ul>
 * <li>visible: may list sites or view login settings (site accounts are part of them)</li>
 * <li>edit ("e"): may edit login settings</li>
 * <li>upgrade allowed ("u"): may upgrade recorder firmware; upgrading now ("U") also needs the
 * site to be connected</li>
 * <li>visit by web ("w"): may access sites, which also reveals the site's public address</li>
 * </ul>
 */
public class VdsSiteAccountAllowedActions {

    private final boolean visible;
    private final boolean edit;
    private final boolean allowUpgrade;
    private final boolean connected;
    private final boolean visitByWeb;

    public VdsSiteAccountAllowedActions(VdsSiteController site, UserPermissionProvider visit) {
        this.visible = PssPermissions.has(visit, PssPermission.VDS_SITE_LIST)
                || PssPermissions.has(visit, PssPermission.LOGIN_SETTINGS_VIEW);
        this.edit = PssPermissions.has(visit, PssPermission.LOGIN_SETTINGS_EDIT);
        this.allowUpgrade = PssPermissions.has(visit, PssPermission.RECORDER_UPGRADE_FIRMWARE);
        this.connected = site != null && site.getSession() != null;
        this.visitByWeb = PssPermissions.has(visit, PssPermission.VDS_SITE_ACCESS);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean canEdit() {
        return edit;
    }

    /** Deleting a site account is an edit of the login settings. */
    public boolean canDelete() {
        return edit;
    }

    /** True if the user may upgrade the site's firmware at all. */
    public boolean allowUpgrade() {
        return allowUpgrade;
    }

    /** True if the user may upgrade the site's firmware now: allowed and the site is connected. */
    public boolean canUpgrade() {
        return allowUpgrade && connected;
    }

    public boolean canVisitByWeb() {
        return visitByWeb;
    }

    /** The actions as letters, in the order e u U w (see the class description). */
    public String asString() {
        StringBuilder sb = new StringBuilder(4);
        if (canEdit())
            sb.append('e');
        if (allowUpgrade())
            sb.append('u');
        if (canUpgrade())
            sb.append('U');
        if (canVisitByWeb())
            sb.append('w');
        return sb.toString();
    }
}
