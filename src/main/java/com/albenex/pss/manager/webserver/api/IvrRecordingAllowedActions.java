/*
 * Works out, once and up front, what the current user may do with one IVR recording, based on the
 * recording's state and the user's permissions. The constructor sets all the flags. The accessors
 * then only read them, and asString packs them into a short action code for responses. Custom
 * fields are shown only when metadata is visible and the field's permission group allows the user
 * to view it.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.ivr.IvrRecordingController;
import com.albenex.pss.manager.model.custom_fields.CustomField;

import java.util.ArrayList;
import java.util.List;

public class IvrRecordingAllowedActions implements CustomFieldHolderAllowedActions {
    /**
     * All the flags start false and are set only inside this class's constructor, so a new
     * instance is needed after the recording's state changes.
     */
    UserPermissionProvider visit;
    boolean visible;
    boolean metadataVisible;
    boolean emptyFieldsVisible;
    boolean canDelete;
    boolean canChangePriority;

    public IvrRecordingAllowedActions(IvrRecordingController recording, UserPermissionProvider visit) {
        // Without forcing, visibility depends only on the recording's state and the IVR_INCAR
        // permission.
        this(recording, visit, false);
    }

    private IvrRecordingAllowedActions(IvrRecordingController recording, UserPermissionProvider visit, boolean forceVisible) {
        this.visit = visit;

        // When forced, visible, and therefore canEdit, is true even for garbaged or deleted
        // recordings and for users without IVR_INCAR. The public constructor does not force it.
        if(forceVisible) {
            this.visible = true;
            this.emptyFieldsVisible = true;
        }
        // For a garbaged or deleted recording every flag stays false, so edit, delete, priority
        // and metadata are all denied.
        if(!recording.isGarbagedOrDeleted()) {
            if(visit.hasPermission(PssPermission.IVR_INCAR)) {
                visible = true;
                this.metadataVisible = true;
                this.emptyFieldsVisible = true;
                // Priority can be changed only once recording has finished or its upload has
                // failed.
                this.canChangePriority = recording.isComplete() || recording.isUploadFailed();
            }

            // The delete flag is checked separately from IVR_INCAR, so a user holding only the
            // delete permission gets canDelete while visible stays false.
            if((recording.isComplete() || recording.isUploadFailed())) {
                // deleting needs its own permission, not just visibility
                if(PssPermissions.has(visit, PssPermission.IVR_RECORDING_DELETE)) {
                    this.canDelete = true;
                }
            }
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Editing has no permission of its own. Anyone who can see the recording can edit it.
     */
    public boolean canEdit() {
        return this.isVisible();
    }

    public boolean canDelete() {
        return canDelete;
    }

    /**
     * Returns a new list and leaves allFields untouched. When metadata is hidden the result is
     * empty whatever fields are passed in.
     */
    public List<CustomField> getVisibleCustomFields(List<CustomField> allFields) {
        List<CustomField> results = new ArrayList<>();
        if(this.metadataVisible) {
            for(CustomField candidate : allFields) {
                if(isVisibleCustomField(candidate)) {
                    results.add(candidate);
                }
            }
        }
        return results;
    }

    @Override
    public boolean isVisibleCustomField(CustomField field) {

        // A field whose permission group has no view permission is visible to everyone. This check
        // alone does not consider metadataVisible.
        PssPermission requiredPerm = field.getPermissionGroup().viewPermission;
        return (requiredPerm == null) || visit.hasPermission(requiredPerm);
    }

    @Override
    public boolean canViewEmptyCustomFields() {
        return this.emptyFieldsVisible;
    }

    /**
     * The letters always come in the order e, x, p. For example, a visible, deletable recording
     * whose priority cannot change gives "ex", and a user with no rights gets an empty string.
     */
    public String asString() {

        StringBuilder sb = new StringBuilder();

        if(this.canEdit()) {
            sb.append("e");
        }
        if(this.canDelete()) {
            sb.append("x");
        }
        if(this.canChangePriority) {
            sb.append("p");
        }
        return sb.toString();
    }
}
