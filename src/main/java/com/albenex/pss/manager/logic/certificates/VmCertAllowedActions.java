package com.albenex.pss.manager.logic.certificates;

import static com.albenex.pss.manager.auth.PssPermissions.has;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;

/**
 * Which actions a user may take on a stored VM certificate authority certificate: download it
 * with the view permission, delete it with the edit permission when it is not in use (as
 * VmCertificateResource.deleteCert requires). asString uses the report letters: d download,
 * D delete.
 */
public class VmCertAllowedActions {
    private final boolean canDownload;
    private final boolean canDelete;

    public VmCertAllowedActions(UserPermissionProvider permissions, CertActiveState activeState) {
        this.canDownload = has(permissions, PssPermission.VMA_CERTIFICATE_AUTHORITIES_VIEW);
        this.canDelete = has(permissions, PssPermission.VMA_CERTIFICATE_AUTHORITIES_EDIT)
                && activeState == CertActiveState.INACTIVE;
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
