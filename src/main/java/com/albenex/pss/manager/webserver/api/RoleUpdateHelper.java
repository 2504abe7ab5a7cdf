/*
 * Applies role edits from either a REST DTO or config import metadata to a PssRole entity through
 * one path. Both sources are first turned into a RoleData record, with permission ordinals mapped
 * to PssPermission values and unknown ones dropped. updateRoleEntity then clamps and checks the
 * assignment tier. For predefined roles outside config import it writes only name, description,
 * elevation and alternate password. Otherwise it updates every field and replaces the permission
 * set after checking that the subject may grant or revoke each changed permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.metadata.RoleMetadata;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.RoleTwoFactorAuthenticationType;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.webserver.api.dto.PssRoleAdto;

import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Shared helper for role update logic.
 */
public class RoleUpdateHelper {

    /**
     * Clamps a role assignment tier to the allowed bounds and checks it against the lowest assignable tier.
     * Returns the clamped tier value.
     */
    public static int validateRoleAssignmentTier(Integer lowestAssignableTier, int targetTier) {
        // Clamps the tier into [MIN_ASSIGNMENT_TIER, MAX_ASSIGNMENT_TIER] before the comparison: a
        // value above the maximum becomes the maximum, and one below the minimum becomes the
        // minimum.
        targetTier = Math.max(PssRole.MIN_ASSIGNMENT_TIER, Math.min(PssRole.MAX_ASSIGNMENT_TIER, targetTier));

        // A null lowest tier skips the check; otherwise the clamped tier may not be numerically
        // lower, so lowest 3 with target 2 fails while target 3 or 5 passes.
        if (lowestAssignableTier != null && targetTier < lowestAssignableTier) {
            throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorRoleAssignmentTierCannotIncrease");
        }

        return targetTier;
    }

    /**
     * Validates that the subject has permission to add/remove the given permissions.
     * Pass {@code subject == null} to skip permission checks.
     */
    public static void validateRolePermissions(Logic logic, PssSubject subject,
                                               Set<PssPermission> currentPermissions,
                                               Set<PssPermission> newPermissions) {
        // Set differences: with current {A, B} and new {B, C}, added is {C} and removed is {A}.
        // Only these changes are checked, so unchanged permissions need no right to assign them;
        // newPermissions must not be null.
        HashSet<PssPermission> addedPermissions = new HashSet<>(newPermissions);
        if (currentPermissions != null) {
            addedPermissions.removeAll(currentPermissions);
        }

        HashSet<PssPermission> removedPermissions = new HashSet<>();
        // With no current set, every new permission counts as added and nothing counts as removed.
        if (currentPermissions != null) {
            removedPermissions.addAll(currentPermissions);
            removedPermissions.removeAll(newPermissions);
        }

        for (PssPermission perm : addedPermissions) {
            if (subject != null && !logic.roleLogic().canAssignPermission(subject, perm)) {
                // Adding and removing use the same canAssignPermission test and differ only in the
                // message key; the first failure stops the check and reports that permission's
                // description.
                throw new PssWebApplicationException("noPermissionToAddRolePermission", perm.getDescription());
            }
        }

        for (PssPermission perm : removedPermissions) {
            if (subject != null && !logic.roleLogic().canAssignPermission(subject, perm)) {
                throw new PssWebApplicationException("noPermissionToRemoveRolePermission", perm.getDescription());
            }
        }
    }

    /**
     * Parameter object for role update data, built from either PssRoleAdto or RoleMetadata.
     */
    public record RoleData(
            String name,
            String description,
            PssRole.PssRoleState state,
            boolean requiresAlternatePassword,
            boolean addNewUsersToThisGroup,
            List<DeviceProfile> defaultDeviceProfiles,
            RoleTwoFactorAuthenticationType twoFactorAuthenticationType,
            boolean requiresElevation,
            boolean requiresLoginByEmail,
            int roleAssignmentTier,
            Set<PssPermission> permissions,
            boolean isConfigImport
    ) {
        /** Constructor for config import (no PssRoleAdto available). */
        public RoleData(RoleMetadata metadata, List<DeviceProfile> defaultDeviceProfiles) {
            // Config import turns a null permission list into an empty set, so importing a
            // non-admin role without permissions clears its permissions.
            this(metadata.getName(),
                 metadata.description,
                 metadata.getState(),
                 metadata.isRequiresAlternatePassword(),
                 metadata.isAddNewUsersToThisGroup(),
                 defaultDeviceProfiles,
                 metadata.getTwoFactorAuthenticationType(),
                 metadata.isRequiresEscalation(),
                 metadata.isRequiresLoginByEmail(),
                 metadata.getRoleAssignmentTier(),
                 metadata.getPermissions() != null
                         ? metadata.getPermissions().stream()
                                   .map(PssPermission::fromDbOrdinal)
                                   .filter(Objects::nonNull)
                                   .collect(Collectors.toSet())
                         : Collections.emptySet(),
                 true);  // isConfigImport = true
        }

        /** Constructor for PssRoleAdto updates. */
        public RoleData(PssRoleAdto adto, List<DeviceProfile> defaultDeviceProfiles) {
            // REST updates always set the state to ENABLED, and a null permission list stays null,
            // which leaves the role's permissions untouched.
            this(adto.name,
                 adto.description,
                 PssRole.PssRoleState.ENABLED,
                 adto.requiresAlternatePasswordComplexity,
                 adto.addNewUsersToThisGroup,
                 defaultDeviceProfiles,
                 adto.roleTwoFactorAuthenticationType,
                 adto.requiresElevation,
                 adto.requiresLoginByEmail,
                 adto.roleAssignmentTier,
                 adto.permissions != null
                         ? adto.permissions.stream()
                                   .map(p -> PssPermission.fromDbOrdinal(p.id))
                                   .filter(Objects::nonNull)
                                   .collect(Collectors.toSet())
                         : null,
                 false);  // isConfigImport = false
        }
    }

    /**
     * Applies data to a role entity, handling predefined role restrictions,
     * tier validation, and optionally permission validation.
     * Pass {@code logic == null} to skip permission add/remove checks.
     */
    public static void updateRoleEntity(PssRole entity, RoleData data, Logic logic, PssSubject subject,
                                        Integer lowestAssignableRoleTier) {
        // Checked for every role before the branch, so an unacceptable tier is rejected even for a
        // predefined role whose tier is then not written.
        int targetTier = validateRoleAssignmentTier(lowestAssignableRoleTier, data.roleAssignmentTier());

        // Config import skips this restriction, so it can change every field of a predefined role.
        if (entity.isPredefined() && !data.isConfigImport()) {
            // Predefined roles not coming from config import: only allow limited modifications
            entity.setName(data.name());
            entity.setDescription(data.description());
            entity.setRequiresElevation(data.requiresElevation());
            entity.setRequiresAlternatePassword(data.requiresAlternatePassword());
        } else {
            entity.update(data.name(),
                          data.description(),
                          data.state(),
                          data.requiresAlternatePassword(),
                          data.addNewUsersToThisGroup(),
                          data.defaultDeviceProfiles(),
                          data.twoFactorAuthenticationType(),
                          data.requiresElevation(),
                          data.requiresLoginByEmail(),
                          targetTier);

            // Admin roles keep their permissions unchanged, and null permissions mean no change.
            if (data.permissions() != null && !entity.isAdmin()) {
                // With null logic the add and remove checks are skipped and the new set is written
                // directly.
                if (logic != null) {
                    validateRolePermissions(logic, subject, entity.getPermissions(), data.permissions());
                }
                // Clears and refills the set that getPermissions() returns instead of assigning a
                // new set.
                entity.getPermissions().clear();
                entity.getPermissions().addAll(data.permissions());
            }
        }
    }
}
