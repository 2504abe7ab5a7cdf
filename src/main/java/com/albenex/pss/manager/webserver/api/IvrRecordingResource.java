/*
 * Serves one IVR recording chosen by a numeric id from the parent path: reading, updating,
 * uploading to the vault, deleting, bookmarks and per-channel playback. Each handler fetches the
 * recording controller from the IVR recordings manager and answers 404 when it is gone. The
 * class-level IVR_INCAR requirement covers every handler, and delete also needs
 * IVR_RECORDING_DELETE. Read and update responses come from createAdto, which combines the
 * recording with its CC_VAULT custom fields and an action code reflecting the caller's permissions
 * at that moment.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.ivr.IvrRecordingController;
import com.albenex.pss.manager.model.IvrRecording;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrRecordingAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import java.util.ArrayList;
import java.util.Map;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.IVR_INCAR)
public class IvrRecordingResource extends PssSubResource {

    private long ivrRecordingId;

    public IvrRecordingResource(PssResourceContext ctxt, long ivrRecordingId) {
        super(ctxt);
        this.ivrRecordingId = ivrRecordingId;
    }

    /**
     * The \d+ pattern means non-numeric channel ids never reach this method. Each call builds a
     * fresh channel resource with an audit logger resolved from the dependency resolver.
     */
    @Path("/channel/{channelId:\\d+}")
    public IvrRecordingChannelResource getRecordingChannelResource(@PathParam("channelId")int channelId) {
        return new IvrRecordingChannelResource(getResourceContext(), dependencyResolver().getInstanceOf(AuditLogger.class), ivrRecordingId, channelId);
    }

    @GET
    public IvrRecordingAdto get(@QueryParam("mgroupid")@DefaultValue("")String mgroupid) {
        IvrRecordingController controller = getRecordingControllerOrThrow();

        return createAdto(controller, mgroupid, true);
    }

    private IvrRecordingAdto createAdto(IvrRecordingController controller, String mgroupid, boolean detailed) {
        // Allowed actions are recomputed on every call, so a response after an update reflects the
        // recording's new state.
        IvrRecordingAllowedActions actions = new IvrRecordingAllowedActions(controller, this.getVisit());
        CustomFieldSet cfSet = this.getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.CC_VAULT);
        // Custom field adtos are built from the CC_VAULT field set and filtered through the
        // allowed actions and the visit's locale and bundle. No thumbnail is passed here.
        ArrayList<CustomFieldAdto> propertyAdtos = CustomFieldResourceUtil.createAdtos(controller, cfSet, actions, getVisit().getClientBundle(), getLocale());
        return new IvrRecordingAdto(controller, null, propertyAdtos, actions.asString(), detailed);
    }


    @PUT
    public IvrRecordingAdto update(IvrRecordingAdto recording) {

        IvrRecordingController controller = getRecordingControllerOrThrow();
        // When the request carries no customFields, this stays null and null is handed to update
        // together with the other values.
        Map<CustomField, Variant> customFields = null;
        if(recording.customFields != null) {
            CustomFieldSet fields = this.getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.CC_VAULT);
            customFields = CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fields, controller, recording.customFields, getVisit(), false);
        }

        controller.update(recording.highPriority, recording.incidentName, customFields);

        // The response is rebuilt from the controller, not echoed from the request body.
        return createAdto(controller, null, true);
    }

    @POST
    @Path("/uploadToVault")
    public void uploadToVault() {

        IvrRecordingController controller = getRecordingControllerOrThrow();
        // Only a complete recording can be uploaded. Any other state gets 400 and the upload is
        // not started.
        if(!controller.isComplete()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Recording cannot be uploaded to CCVault").build());
        }
        controller.uploadToCCVault();
    }

    private IvrRecordingController getRecordingControllerOrThrow() {
        IvrRecordingController controller = this.getLogic().ivrLogic().getRecordingsManager().getRecording(ivrRecordingId);
        if(controller == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("Recording does not exist").build());
        }
        return controller;
    }

    @DELETE
    @PssPermissionRequired(PssPermission.IVR_RECORDING_DELETE)
    public void delete() {
        IvrRecordingController controller = this.getLogic().ivrLogic().getRecordingsManager().getRecording(ivrRecordingId);
        if(controller == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("Recording does not exist").build());
        }

        // Deleting an already garbaged or deleted recording succeeds silently. An incomplete one
        // gets 400, and every other state goes on to delete.
        if(controller.isGarbagedOrDeleted()) {
            return;
        } else if(controller.isIncomplete()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Recording cannot be deleted until complete").build());
        }
        controller.delete();
    }

    @POST
    @Path("/addBookmark")
    public void addBookmark(VideoBookmarkConfig mediaMark) {
        IvrRecordingController controller = this.getLogic().ivrLogic().getRecordingsManager().getRecording(ivrRecordingId);

        if(controller == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("Recording does not exist").build());
        }
        // Bookmarks can only be added to a COMPLETE recording. Other states return without error
        // and without change.
        if(controller.getState() != IvrRecording.IvrRecordingState.COMPLETE) {
            return;
        }
        controller.addMediaMark(mediaMark);
    }

    @POST
    @Path("/removeBookmark")
    public void removeBookmark(VideoBookmarkConfig mediaMark) {
        IvrRecordingController controller = this.getLogic().ivrLogic().getRecordingsManager().getRecording(ivrRecordingId);
        if(controller == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("Recording does not exist").build());
        }
        // As with adding, removal is silently skipped unless the recording is COMPLETE.
        if(controller.getState() != IvrRecording.IvrRecordingState.COMPLETE) {
            return;
        }
        // Bookmarks are matched by offsetMs alone. Only the first match is removed, and nothing
        // happens if none matches.
        for(VideoBookmarkConfig mm : controller.getMediaMarks()) {
            if(mm.offsetMs == mediaMark.offsetMs) {
                controller.removeMediaMark(mm);
                return;
            }
        }
    }
}
