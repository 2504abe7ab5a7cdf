package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.RoleTwoFactorAuthenticationType;
import com.albenex.pss.manager.model.users.PssRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Web API JSON for a role: its name and options, the permissions it grants (each marked with
 * whether the caller may assign it), its default device profiles, and the lowest role tier the
 * caller may assign.
 */
public class PssRoleAdto {

    public Long id;
    public String name;
    public String description;
    public PssRole.PssRoleType roleType;
    public PssRole.PssRoleState state;
    public boolean predefined;
    public boolean requiresAlternatePasswordComplexity;
    public boolean alternatePasswordComplexityAvailable;
    public boolean addNewUsersToThisGroup;
    public RoleTwoFactorAuthenticationType roleTwoFactorAuthenticationType;
    public boolean requiresElevation;
    public boolean requiresLoginByEmail;
    public int roleAssignmentTier;
    /** The lowest tier of role the caller may assign, for the client to compare with. */
    public int lowestAssignableRoleTier;
    public List<PssPermissionAdto> permissions;
    public List<DeviceProfileNameAdto> defaultDeviceProfiles;

    public PssRoleAdto() {
    }

    /**
     * @param includePermissions whether to list the role's permissions
     * @param lowestAssignableRoleTier the lowest tier of role the caller may assign
     */
    public PssRoleAdto(PssRole role, boolean includePermissions, Set<PssPermission> rolePermissions,
            Set<PssPermission> assignablePermissions, int lowestAssignableRoleTier,
            boolean alternatePasswordComplexityAvailable) {
        this.id = role.getId();
        this.name = role.getName();
        this.description = role.getDescription();
        this.roleType = role.getRoleType();
        this.state = role.getState();
        this.predefined = role.isPredefined();
        this.requiresAlternatePasswordComplexity = role.getRequiresAlternatePassword();
        this.alternatePasswordComplexityAvailable = alternatePasswordComplexityAvailable;
        this.addNewUsersToThisGroup = role.isAddNewUsersToThisRole();
        this.roleTwoFactorAuthenticationType = role.getTwoFactorAuthenticationType();
        this.requiresElevation = role.getRequiresElevation();
        this.requiresLoginByEmail = role.isRequiresLoginByEmail();
        this.roleAssignmentTier = role.getRoleAssignmentTier();
        this.lowestAssignableRoleTier = lowestAssignableRoleTier;
        if (includePermissions && rolePermissions != null) {
            this.permissions = new ArrayList<>(rolePermissions.size());
            for (PssPermission permission : rolePermissions) {
                this.permissions.add(new PssPermissionAdto(permission, assignablePermissions != null && assignablePermissions.contains(permission)));
            }
            this.permissions.sort(Comparator.comparingInt(p -> p.displayOrder));
        }
        this.defaultDeviceProfiles = new ArrayList<>();
        if (role.getDefaultDeviceProfiles() != null) {
            for (DeviceProfile profile : role.getDefaultDeviceProfiles()) {
                this.defaultDeviceProfiles.add(new DeviceProfileNameAdto(profile));
            }
        }
    }
}
