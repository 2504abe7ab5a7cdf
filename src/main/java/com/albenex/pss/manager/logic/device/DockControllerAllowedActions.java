/*
 * Decides which dock controller actions the current user may see and perform. The constructor
 * turns the user's permissions into flags once. The allow* methods answer from those flags alone.
 * The can* methods add live checks on the controller, such as whether it is connected and supports
 * the action. asString packs the can* answers into a short letter code.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatus;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.CustomFieldHolderAllowedActions;

public class DockControllerAllowedActions implements CustomFieldHolderAllowedActions {

    DockControllerController dc;

    boolean isRestartSupported;

    /**
     * The user whose permissions are checked, both through hasPerm and directly through
     * hasPermission.
     */
    UserPermissionProvider visit;
    boolean visible;
    boolean manage;
    boolean upgrade;
    boolean delete;

    /**
     * The lock is checked only here, so a controller that is locked at construction leaves manage,
     * delete and upgrade false for the whole life of this object, whatever permissions the user
     * has.
     */
    public DockControllerAllowedActions(DockControllerController dc, UserPermissionProvider visit) {
        this.dc = dc;
        this.visit = visit;
        this.visible = hasPerm(PssPermission.DOCK_CONTROLLERS_VIEW);
        if (!isDockLocked()) {
            this.manage = hasPerm(PssPermission.DOCK_CONTROLLERS_MANAGE);
            this.delete = hasPerm(PssPermission.DOCK_CONTROLLERS_DELETE);
            this.upgrade = hasPerm(PssPermission.RECORDER_UPGRADE_FIRMWARE);
        }
    }

    private boolean hasPerm(PssPermission perm) {
        return PssPermissions.has(visit, perm);
    }

    private boolean isDockLocked() {
        return dc.getStatus() == DockControllerStatus.Locked;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean allowConfigure() {
        return manage;
    }

    public boolean canConfigure() {
        return allowConfigure()
                && dc.isConnected()
                && dc.isConfigureSupported();
    }

    public boolean allowRestart() {
        return manage;
    }

    public boolean canRestart() {
        return allowRestart()
                && dc.isConnected()
                && dc.isRestartSupported();
    }

    /**
     * Unlike the flags set in the constructor, this rereads the controller status on every call,
     * so it follows a lock that happens later.
     */
    public boolean allowDownloadLogs() {
        return visible && !isDockLocked();
    }

    public boolean canDownloadLogs() {
        return allowDownloadLogs()
                && dc.isConnected()
                && dc.isUploadLogsSupported();
    }

    public boolean allowUpgrade() {
        return upgrade;
    }

    public boolean canUpgrade() {
        return allowUpgrade()
                && dc.isConnected()
                && dc.isUpgradeSupported();
    }

    public boolean allowDelete() {
        return visible && delete;
    }

    /**
     * Deletion is refused only for a controller that is both in OPEN mode and connected; an OPEN
     * controller that is disconnected, or a connected one in any other mode, can be deleted.
     */
    public boolean canDelete() {
        return allowDelete() && ((dc.getMode() != DockControllerController.Mode.OPEN) || !dc.isConnected());
    }

    public boolean allowManageBandwidthRule() {
        return manage && hasPerm(PssPermission.BANDWIDTH_RULES_VIEW);
    }

    public boolean canManageBandwidthRule() {
        return allowManageBandwidthRule()
                && dc.getMode() == DockControllerController.Mode.CONFIGURED
                && dc.isLocal();
    }

    /**
     * Needs controller visibility and two site permissions, and then a remote site controller that
     * exists and reports itself synced.
     */
    public boolean canViewRemoteDevice() {
        if (!visible
                || !visit.hasPermission(PssPermission.VDS_SITE_LIST)
                || !visit.hasPermission(PssPermission.VDS_SITE_ACCESS)) {
            return false;
        }
        VdsSiteController site = dc.getRemoteSiteController();
        return site != null && site.checkSynced();
    }

    public boolean canManageTouchAssignReader() {
        return manage && dc.isLocal();
    }

    /**
     * These checks look only at the controller's state or the installed features, not at the
     * user's permissions.
     */
    public boolean canViewDevices() {
        return dc.getMode() != DockControllerController.Mode.OPEN && dc.isLocal();
    }

    public boolean canShowAutoUpgradeStatus() {
        return dc.isLocal() && dc.getAutoUpgradeStatus(true) != null;
    }

    public boolean canManageDeviceSettings() {
        return manage
                && hasPerm(PssPermission.DEVICE_SETTINGS_EDIT);
    }

    public boolean canShowBasSettings() {
        return PssOptionalFeature.hasBas();
    }

    /**
     * Encodes the currently possible actions as a string of single-letter flags.
     */
    public String asString() {
        var sb = new StringBuilder(10);
        if (canConfigure()) sb.append("c");
        if (canRestart()) sb.append("r");
        if (canDownloadLogs()) sb.append("l");
        if (canUpgrade()) sb.append("u");
        if (canDelete()) sb.append("d");
        if (canManageBandwidthRule()) sb.append("b");
        if (canViewRemoteDevice()) sb.append("R");
        if (canManageTouchAssignReader()) sb.append("t");
        if (canViewDevices()) sb.append("D");
        if (canShowAutoUpgradeStatus()) sb.append("a");
        if (canManageDeviceSettings()) sb.append("s");
        if (canShowBasSettings()) sb.append("B");
        return sb.toString();
    }

    @Override
    public boolean isVisibleCustomField(CustomField cf) {
        if (!visible) {
            return false;
        }
        // A field group with no view permission is shown to anyone who can see the controller.
        PssPermission requiredPermission = cf.getPermissionGroup().viewPermission;
        return requiredPermission == null || visit.hasPermission(requiredPermission);
    }

    @Override
    public boolean canViewEmptyCustomFields() {
        return visible;
    }
}
