package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.themeResource.ThemeResourceLogic;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.ThemeResourceAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.springframework.stereotype.Controller;

/**
 * The theme's own files (/api/theme-resources): login background and logo, navigation bar logo,
 * export overlay, favicon and audit report logo. A file is first uploaded as an attachment
 * (/api/theme-resources/create-attachment, then /api-upload/theme-resource-attachment/{id}), then put in place here by type
 * (/api/theme-resources/{type}, the type's path name such as login_logo); deleting a type goes
 * back to the default.
 */
@Controller
@Path("/theme-resources")
@PssPermissionRequired(PssPermission.THEME_RESOURCES_VIEW)
public class ThemeResourcesResource extends PssRootResource {

    /** The types that have a file of their own, with that file. */
    @GET
    public List<ThemeResourceAdto> getThemeResources() {
        List<ThemeResourceAdto> result = new ArrayList<>();
        ThemeResourceLogic logic = getLogic().themeResourceLogic();
        for (ThemeResource.ThemeResourceType type : ThemeResource.ThemeResourceType.values()) {
            ThemeResource resource = logic.getResourceByType(type);
            if (resource != null && resource.getImageFile() != null) {
                result.add(new ThemeResourceAdto(type.toString(), resource.getImageFile()));
            }
        }
        return result;
    }

    /** Makes the attachment a theme file is uploaded to (/api-upload/theme-resource-attachment/{id}). */
    @POST
    @Path("create-attachment")
    @PssPermissionRequired(PssPermission.THEME_RESOURCES_EDIT)
    public AttachedFileUploadMetadataAdto createAttachment(AttachedFileUploadMetadataAdto data) {
        return createAttachedFile(data, AttachedFile.AttachmentType.THEMED_RESOURCE);
    }

    private static ThemeResource.ThemeResourceType type(String path) {
        ThemeResource.ThemeResourceType type = ThemeResource.ThemeResourceType.fromPath(path);
        if (type == null) {
            throw notFound("Unknown theme resource " + path);
        }
        return type;
    }

    /** Puts an uploaded attachment (by its id) in place as the file of the type. */
    @PUT
    @Path("{type}")
    @PssPermissionRequired(PssPermission.THEME_RESOURCES_EDIT)
    public ThemeResourceAdto setThemeResource(@PathParam("type") String typePath, ThemeResourceAdto adto) {
        ThemeResource.ThemeResourceType type = type(typePath);
        if (adto == null || adto.id == null) {
            throw noData();
        }
        AttachedFile file = AttachedFiles.getUploadedAttachedFile(getHttpRequest(), adto.id);
        ThemeResourceLogic logic = getLogic().themeResourceLogic();
        try {
            logic.validateThemeResourceFile(type, file);
        } catch (ThemeResourceLogic.InvalidThemeResourceException e) {
            throw badRequest(e.getMessage());
        }
        ThemeResource resource = logic.getResourceByType(type);
        if (resource == null) {
            resource = new ThemeResource(type);
        }
        resource.setName(file.getOriginalFileName());
        resource.setImageFile(file);
        logic.updateThemeResource(resource, getAuditSession(), false);
        return new ThemeResourceAdto(type.toString(), file);
    }

    /** Removes the file of the type, so the default is used again. */
    @DELETE
    @Path("{type}")
    @PssPermissionRequired(PssPermission.THEME_RESOURCES_EDIT)
    public void resetThemeResource(@PathParam("type") String typePath) {
        ThemeResource resource = getLogic().themeResourceLogic().getResourceByType(type(typePath));
        if (resource != null) {
            getLogic().themeResourceLogic().updateThemeResource(resource, getAuditSession(), true);
        }
    }
}
