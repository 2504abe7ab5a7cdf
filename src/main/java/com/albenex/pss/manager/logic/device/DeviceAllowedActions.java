package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.ScopedPermission;

/**
 * What one caller may do with one device (recorder). The allowX methods answer whether the caller
 * has the permission (a refusal is a 403); the canX methods also ask whether the device is in a
 * state for it (a refusal is an error message). The caller's relationship to the device is its
 * relationship to the device's operator (the pre-assigned one if any).
 * <p>
 * Letters of {@link #asString} (read by the web client): c
 * configure, n name, s notes/custom status, q set service required, Q clear service required,
 * t touch assign, a auto upgrade, i static IP, u upgrade, f factory reset, g assign, p pre-assign,
 * r return, o clear operator, d delete, k assign key, v live view, w RTSP view, l download logs,
 * C download config, S state capture, R RATF, e eSIM, x clear serial (not in
 * production), m operate (record live, remote control), P select device profile.
 */
public class DeviceAllowedActions {

    private final DeviceController dc;
    private final UserPermissionProvider visit;
    private final int relationship;
    private final boolean allPossible;
    private final boolean productionMode;

    public DeviceAllowedActions(DeviceController dc, UserPermissionProvider visit) {
        this(dc, visit, relationshipTo(dc, visit), false, true);
    }

    private DeviceAllowedActions(DeviceController dc, UserPermissionProvider visit, int relationship, boolean allPossible, boolean productionMode) {
        this.dc = dc;
        this.visit = visit;
        this.relationship = relationship;
        this.allPossible = allPossible;
        this.productionMode = productionMode;
    }

    /** Everything the caller could do to some device. */
    public static DeviceAllowedActions getAllPossible(UserPermissionProvider visit, boolean isProductionMode) {
        return new DeviceAllowedActions(null, visit, ScopedPermission.ANY, true, isProductionMode);
    }

    private static int relationshipTo(DeviceController dc, UserPermissionProvider visit) {
        if (dc == null || visit == null) {
            return 0;
        }
        return OwnedItemVisibility.getRelationshipToUser(visit.getLoggedInUser(), dc.getEffectiveOperator());
    }

    private boolean has(PssPermission p) {
        return visit != null && PssPermissions.has(visit, p);
    }

    private boolean scoped(String family) {
        return ScopedPermission.has(visit, family, relationship);
    }

    private boolean specific(SpecificActionPermission.ActionType action) {
        return dc != null && dc.isInDatabase() && visit != null
                && visit.hasSpecificPermission(SpecificActionPermission.ObjectType.DEVICE, dc.getId(), action);
    }

    private boolean isPresent() {
        if (allPossible) {
            return true;
        }
        DeviceStatus status = dc == null ? null : dc.getStatus();
        return status != null && status.isDevicePresent();
    }

    public boolean isVisible() {
        if (allPossible) {
            return true;
        }
        if (dc == null) {
            return false;
        }
        if (specific(SpecificActionPermission.ActionType.VISIBLE)) {
            return true;
        }
        if (dc.isForgotten()) {
            return has(PssPermission.RECORDER_VIEW_FORGOTTEN);
        }
        if (dc.isElsewhere() && !has(PssPermission.RECORDER_VIEW_REMOTE)) {
            return false;
        }
        if (dc.getEffectiveOperator() == null) {
            return has(PssPermission.RECORDER_VIEW_UNASSIGNED) || has(PssPermission.RECORDER_VIEW_ALL_ASSIGNED);
        }
        return has(PssPermission.RECORDER_VIEW_ALL_ASSIGNED)
                || ((relationship & OwnedItemVisibility.OWNER) != 0 && has(PssPermission.RECORDER_VIEW_OWN))
                || ((relationship & OwnedItemVisibility.SUPERVISOR) != 0 && has(PssPermission.RECORDER_VIEW_SUPERVISED));
    }

    private boolean allow(PssPermission p) {
        return isVisible() && has(p);
    }

    // ---- live view

    /** Live view permission for this device, whether or not the device can be seen in lists. */
    public boolean allowViewLiveNowOrEver() {
        return specific(SpecificActionPermission.ActionType.LIVE_VIEW) || scoped("RECORDER_VIEW_LIVE");
    }

    public boolean allowViewLive() {
        return isVisible() && allowViewLiveNowOrEver();
    }

    public boolean allowViewRtsp() {
        return isVisible() && scoped("RECORDER_VIEW_RTSP");
    }

    public boolean canRecordLive() {
        return allowViewLive() && has(PssPermission.RECORDER_OPERATE) && isPresent();
    }

    public boolean canRemoteControlRecording() {
        return isVisible() && has(PssPermission.RECORDER_OPERATE) && isPresent();
    }

    // ---- configuration

    public boolean canEditDeviceName() {
        return allow(PssPermission.RECORDER_CONFIGURE_NAME);
    }

    public boolean canEditDeviceNotes() {
        return allow(PssPermission.RECORDER_CONFIGURE_CUSTOM_STATUS);
    }

    public boolean canSetServiceRequiredStatus() {
        return allow(PssPermission.RECORDER_SET_SERVICE_REQUIRED);
    }

    public boolean canClearServiceRequiredStatus() {
        return allow(PssPermission.RECORDER_CLEAR_SERVICE_REQUIRED);
    }

    public boolean canEditTouchAssign() {
        return allow(PssPermission.RECORDER_CONFIGURE_TOUCH_ASSIGN);
    }

    public boolean canEditAutoUpgrade() {
        return allow(PssPermission.RECORDER_CONFIGURE_AUTO_UPGRADE);
    }

    public boolean canSelectAutoUpgradeImage() {
        return canEditAutoUpgrade() && has(PssPermission.RECORDER_UPGRADE_FIRMWARE);
    }

    public boolean canEditStaticIP() {
        return allow(PssPermission.RECORDER_CONFIGURE_IP);
    }

    /** Any one of the configuration permissions. */
    public boolean canConfigure() {
        return canEditDeviceName() || canEditDeviceNotes() || canSetServiceRequiredStatus() || canClearServiceRequiredStatus()
                || canEditTouchAssign() || canEditAutoUpgrade() || canEditStaticIP();
    }

    public boolean allowSelectDeviceProfile() {
        return allow(PssPermission.RECORDER_SELECT_DEVICE_PROFILE);
    }

    public boolean allowSelectWifiProfile() {
        return allow(PssPermission.RECORDER_SELECT_DEVICE_PROFILE) && has(PssPermission.WIFI_PROFILES_VIEW);
    }

    // ---- upgrade, reset, delete

    public boolean allowUpgrade() {
        return allow(PssPermission.RECORDER_UPGRADE_FIRMWARE);
    }

    public boolean canUpgrade() {
        if (!allowUpgrade() || !isPresent()) {
            return false;
        }
        return allPossible || !dc.getStatus().isLegacyUpgradeInProgress();
    }

    public boolean allowFactoryReset() {
        return allow(PssPermission.RECORDER_RESET);
    }

    public boolean canFactoryReset() {
        return allowFactoryReset() && isPresent();
    }

    /** Taking footage off a device whose identity could not be verified is part of resetting it. */
    public boolean canForceOffloadFromUnverifiedDevice() {
        return allowFactoryReset() && isPresent();
    }

    public boolean allowDelete() {
        return allow(PssPermission.RECORDER_DELETE);
    }

    /** A device can be deleted only while it is not connected. */
    public boolean canDelete() {
        return allowDelete() && (allPossible || !dc.getStatus().isDevicePresent());
    }

    /** A developer action, never offered on a production server. */
    public boolean canClearSerial() {
        return !productionMode && allowDelete();
    }

    public boolean canDownloadConfig() {
        return allow(PssPermission.DEVICE_CONFIG_DOWNLOAD);
    }

    public boolean canDownloadLogs() {
        return allow(PssPermission.DEVICE_AUDIT_LOGS_DOWNLOAD);
    }

    public boolean allowRequestStateCapture() {
        return allow(PssPermission.DEVICE_REQUEST_STATE_CAPTURE);
    }

    public boolean canRequestStateCapture() {
        return allowRequestStateCapture() && isPresent();
    }

    public boolean allowRatf() {
        return isVisible() && scoped("RECORDER_REQUEST_RATF");
    }

    public boolean canRatf() {
        return allowRatf() && (allPossible || dc.isRatfEnabled());
    }

    public boolean allowEsimProvision() {
        return allow(PssPermission.ESIM_PROVISION);
    }

    public boolean canEsimProvision() {
        return allowEsimProvision() && isPresent();
    }

    public boolean allowResolveIssue() {
        return canConfigure() || allowFactoryReset();
    }

    // ---- keys

    public boolean allowAssignKey() {
        return allow(PssPermission.ACCESSKEY_EDIT);
    }

    /** Only while the device is asking for its shareable key. */
    public boolean canAssignKey() {
        if (!allowAssignKey()) {
            return false;
        }
        if (allPossible) {
            return true;
        }
        DeviceStatus.Session session = dc.getSessionStatus();
        return session == DeviceStatus.Session.ShareableKeyRequest || session == DeviceStatus.Session.ShareableKeyError;
    }

    // ---- assignment

    public boolean allowAssign() {
        return isVisible() && (has(PssPermission.RECORDER_ASSIGN_ALL) || has(PssPermission.RECORDER_ASSIGN_OWN)
                || has(PssPermission.RECORDER_ASSIGN_SUPERVISED));
    }

    /** Whether the caller may assign a device to this operator: any, itself, or one it supervises. */
    public boolean allowAssignOperator(PssUserOrGroup operator) {
        if (!allowAssign()) {
            return false;
        }
        if (has(PssPermission.RECORDER_ASSIGN_ALL)) {
            return true;
        }
        int rel = OwnedItemVisibility.getRelationshipToUser(visit.getLoggedInUser(), operator);
        return ((rel & OwnedItemVisibility.OWNER) != 0 && has(PssPermission.RECORDER_ASSIGN_OWN))
                || ((rel & OwnedItemVisibility.SUPERVISOR) != 0 && has(PssPermission.RECORDER_ASSIGN_SUPERVISED));
    }

    public boolean allowAssignMode(DeviceAssignmentMode mode) {
        if (mode == null) {
            return false;
        }
        switch (mode) {
            case SINGLE: return has(PssPermission.RECORDER_MANUAL_ASSIGN_SINGLE);
            case ALLOCATED: return has(PssPermission.RECORDER_MANUAL_ASSIGN_ALLOCATE);
            case PERMANENT: return has(PssPermission.RECORDER_MANUAL_ASSIGN_PERMANENT);
            default: return false;
        }
    }

    public boolean canConfigureAssignment() {
        return allowAssign() && (allowAssignMode(DeviceAssignmentMode.SINGLE) || allowAssignMode(DeviceAssignmentMode.ALLOCATED)
                || allowAssignMode(DeviceAssignmentMode.PERMANENT));
    }

    public boolean allowPreAssign() {
        return canConfigureAssignment() && has(PssPermission.RECORDER_PRE_ASSIGN);
    }

    public boolean allowCancelPreAssign() {
        return allow(PssPermission.RECORDER_PRE_ASSIGN);
    }

    public boolean allowReturn() {
        return isVisible() && scoped("RECORDER_RETURN");
    }

    public boolean allowClearAssignedOperator() {
        return allow(PssPermission.RECORDER_CONFIGURE_FORCE_UNASSIGN);
    }

    /**
     * @param evenIfPresent also when the device is connected (otherwise only a device that is not
     *                      present can lose its operator)
     */
    public boolean canClearAssignedOperator(boolean evenIfPresent) {
        if (!allowClearAssignedOperator()) {
            return false;
        }
        if (allPossible) {
            return true;
        }
        return dc.getAssignedOperator() != null && (evenIfPresent || !dc.getStatus().isDevicePresent());
    }

    public String asString() {
        StringBuilder sb = new StringBuilder();
        if (canConfigure()) sb.append('c');
        if (canEditDeviceName()) sb.append('n');
        if (canEditDeviceNotes()) sb.append('s');
        if (canSetServiceRequiredStatus()) sb.append('q');
        if (canClearServiceRequiredStatus()) sb.append('Q');
        if (canEditTouchAssign()) sb.append('t');
        if (canEditAutoUpgrade()) sb.append('a');
        if (canEditStaticIP()) sb.append('i');
        if (canUpgrade()) sb.append('u');
        if (canFactoryReset()) sb.append('f');
        if (allowAssign()) sb.append('g');
        if (allowPreAssign()) sb.append('p');
        if (allowReturn()) sb.append('r');
        if (canClearAssignedOperator(false)) sb.append('o');
        if (canDelete()) sb.append('d');
        if (canAssignKey()) sb.append('k');
        if (allowViewLive()) sb.append('v');
        if (allowViewRtsp()) sb.append('w');
        if (canDownloadLogs()) sb.append('l');
        if (canDownloadConfig()) sb.append('C');
        if (canRequestStateCapture()) sb.append('S');
        if (canRatf()) sb.append('R');
        if (canEsimProvision()) sb.append('e');
        if (canClearSerial()) sb.append('x');
        if (canRemoteControlRecording()) sb.append('m');
        if (allowSelectDeviceProfile()) sb.append('P');
        return sb.toString();
    }
}
