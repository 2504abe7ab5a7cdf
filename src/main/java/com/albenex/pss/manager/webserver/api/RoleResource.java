/*
 * Handles one role by id: reads it with its permissions and assignable options, updates it from a
 * DTO, or marks it deleted. The static updatePssRoleEntityFromDto runs the request-level checks in
 * a read-only context: name presence and length, name uniqueness and device profile ids. It then
 * passes the data to RoleUpdateHelper, which applies it to the entity. Writes are saved with the
 * audit session through the role logic, and an update answers with a fresh read of the role.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.webserver.api.dto.PssRoleAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@PssPermissionRequired(PssPermission.ROLES_VIEW)
public class RoleResource extends PssSubResource {

    private final long pssRoleId;

    public RoleResource(PssResourceContext ctxt, long pssRoleId) {
        super(ctxt);
        this.pssRoleId = pssRoleId;
    }

    @GET
    public PssRoleAdto getPssRole() {
        // The read-only context is closed when the try block ends, after the DTO has been built
        // from the loaded role.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Only non-deleted roles are found, so a role soft-deleted by deletePssGroup reads as
            // 404.
            PssRole pssRole = ctxt.db.pssRoles.getNonDeletedById(pssRoleId);
            if (pssRole == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            return new PssRoleAdto(pssRole,
                                   true,
                                   getLogic().roleLogic().getPermissionsForRole(pssRole),
                                   getAssignablePermissions(),
                                   getLowestAssignableRoleTier(),
                                   getLogic().passwordComplexityLogic().isAlternateComplexityAvailable());
        }
    }

    @PUT
    @PssPermissionRequired(PssPermission.ROLES_EDIT)
    public PssRoleAdto updatePssRole(PssRoleAdto pssRoleDto) {
        PssRole pssRole = getLogic().roleLogic().getPssRole(pssRoleId, true);
        if (pssRole == null || pssRole.isDeleted()) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        updatePssRoleEntityFromDto(this, pssRole, pssRoleDto);
        // now update db
        getLogic().roleLogic().updatePssRole(pssRole, getAuditSession());

        // Re-reads the role in a new read-only context so the reply shows the stored state,
        // including the permissions the role logic reports for it.
        return getPssRole();
    }

    @DELETE
    @PssPermissionRequired(PssPermission.ROLES_EDIT)
    public void deletePssGroup() {
        PssRole pssRole = getLogic().roleLogic().getPssRole(pssRoleId, true);
        if (pssRole == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // Deleting a role that is already deleted returns without error or save, so repeated
        // deletes succeed.
        if (pssRole.isDeleted()) {
            return;
        }
        // Predefined roles cannot be removed, and the request gets 405.
        if (pssRole.isPredefined()) {
            throw new WebApplicationException(Response.Status.METHOD_NOT_ALLOWED);
        }
        // Soft delete: the role is kept, flagged as deleted and saved with the audit session.
        pssRole.setDeleted();
        getLogic().roleLogic().updatePssRole(pssRole, getAuditSession());
    }

    static void updatePssRoleEntityFromDto(PssResource resource, PssRole entity, PssRoleAdto adto) {
        List<DeviceProfile> defaultDeviceProfiles = new ArrayList<>();

        if (StringUtil.isEmpty(adto.name)) {
            throw badRequest("Missing name field");
        }
        if (adto.name.length() > 255) {
            throw badRequest("Name field is too long");
        }

        try (PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
            PssRole existingGroup = ctxt.db.pssRoles.find(adto.name);
            // A role with the same name is allowed only when it is this entity itself, so saving a
            // role under its own unchanged name passes.
            if (existingGroup != null && !existingGroup.equals(entity)) {
                throw new PssWebApplicationException("errorRoleNameAlreadyTaken", adto.name);
            }

            if (adto.defaultDeviceProfiles != null && !adto.defaultDeviceProfiles.isEmpty()) {
                List<Long> profileIds = adto.defaultDeviceProfiles.stream().map(x -> x.id).collect(Collectors.toList());
                if (!profileIds.isEmpty()) {
                    defaultDeviceProfiles = ctxt.db.deviceProfiles.get(profileIds);
                    // Any requested profile id that the lookup does not return makes the counts
                    // differ. For example, ids [4, 9] with only profile 4 stored gives 1 against
                    // 2, and all requested ids are listed in the 400 body.
                    if (defaultDeviceProfiles.size() != profileIds.size()) {
                        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                                                                  .entity("Device profiles " + StringUtil.cList(profileIds) + " not found")
                                                                  .build());
                    }
                }
            }
        }

        // When the request has no profiles, the empty list built above is passed on.
        RoleUpdateHelper.RoleData roleData = new RoleUpdateHelper.RoleData(adto, defaultDeviceProfiles);
        RoleUpdateHelper.updateRoleEntity(entity, roleData, resource.getLogic(), resource.getAuthenticatedSubject(), resource.getLowestAssignableRoleTier());
    }
}
