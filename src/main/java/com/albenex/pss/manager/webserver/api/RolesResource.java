package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.webserver.api.dto.PssPermissionAdto;
import com.albenex.pss.manager.webserver.api.dto.PssRoleAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.springframework.stereotype.Controller;

/**
 * Roles (/api/roles): the list of roles, creating a role, the permissions that can be put in a
 * role, and each role through {@link RoleResource}. Used by the web client and the user import
 * tool (ApiUrls: /api/roles, /api/roles/permissions).
 */
@Controller
@Path("/roles")
@PssPermissionRequired(PssPermission.ROLES_VIEW)
public class RolesResource extends PssRootResource {

    @GET
    public List<PssRoleAdto> getPssRoles() {
        boolean alternateComplexity = getLogic().passwordComplexityLogic().isAlternateComplexityAvailable();
        List<PssRoleAdto> result = new ArrayList<>();
        for (PssRole role : getLogic().roleLogic().getPssRoles()) {
            if (!role.isDeleted()) {
                result.add(new PssRoleAdto(role, false, null, null, getLowestAssignableRoleTier(), alternateComplexity));
            }
        }
        result.sort(Comparator.comparing(r -> r.name == null ? "" : r.name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /** Creates a role from the DTO (name required and unique) and answers with the stored role. */
    @POST
    @PssPermissionRequired(PssPermission.ROLES_EDIT)
    public PssRoleAdto createPssRole(PssRoleAdto pssRoleDto) {
        if (pssRoleDto == null) {
            throw noData();
        }
        PssRole role = new PssRole(pssRoleDto.name, pssRoleDto.description, PssRole.PssRoleType.NONE);
        RoleResource.updatePssRoleEntityFromDto(this, role, pssRoleDto);
        getLogic().roleLogic().updatePssRole(role, getAuditSession());
        return new PssRoleAdto(role, true, getLogic().roleLogic().getPermissionsForRole(role), getAssignablePermissions(),
                getLowestAssignableRoleTier(), getLogic().passwordComplexityLogic().isAlternateComplexityAvailable());
    }

    /** Every permission that is in use on this server, with whether the caller may assign it. */
    @GET
    @Path("permissions")
    public List<PssPermissionAdto> getPermissions() {
        Set<PssPermission> assignable = getAssignablePermissions();
        List<PssPermissionAdto> result = new ArrayList<>();
        for (PssPermission permission : PssPermission.getPermissions()) {
            if (!PssPermissions.isDisabled(permission)) {
                result.add(new PssPermissionAdto(permission, assignable != null && assignable.contains(permission)));
            }
        }
        return result;
    }

    @Path("{roleId:\\d+}")
    public RoleResource getRole(@PathParam("roleId") long roleId) {
        return new RoleResource(getResourceContext(), roleId);
    }
}
