package com.albenex.pss.manager.logic.certificates;

import static com.albenex.pss.manager.auth.PssPermissions.has;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;

/**
 * Which actions a user may take on a trusted timestamp CA certificate: download it with the
 * trusted timestamp CA policy view permission, delete it with the edit permission. asString uses
 * the report letters: d download, D delete.
 */
public class TrustedTimestampCertAllowedActions {
    private final boolean canDownload;
    private final boolean canDelete;

    public TrustedTimestampCertAllowedActions(UserPermissionProvider permissions) {
        this.canDownload = has(permissions, PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_VIEW);
        this.canDelete = has(permissions, PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_EDIT);
    }

    public String asString() {
        StringBuilder sb = new StringBuilder(2);
        if (canDownload)
            sb.append("d");
        if (canDelete)
            sb.append("D");
        return sb.toString();
    }
}
