package com.albenex.pss.user.importer.tool.util;

import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Flattens groups into users: each user takes the roles of every group it is a member of,
 * directly or through other groups, and the groups themselves are left out of the import.
 */
public final class FlatHandler {

    private FlatHandler() {
    }

    public static void flatGroupToUser(Map<String, UserOrGroupData> userOrGroupsMap) {
        for (UserOrGroupData data : userOrGroupsMap.values()) {
            if (data.getType() != UserOrGroup.PssUserType.USER) {
                continue;
            }
            Set<Role> roles = new LinkedHashSet<>(data.getRolenames());
            Set<UserOrGroupName> remainingGroups = new LinkedHashSet<>();
            collectGroupRoles(data, userOrGroupsMap, roles, remainingGroups, new HashSet<>());
            data.setRolenames(roles);
            data.getGroups().clear();
            data.getGroups().addAll(remainingGroups);
        }
        userOrGroupsMap.values().removeIf(data -> data.getType() == UserOrGroup.PssUserType.GROUP);
    }

    /**
     * Adds the roles of the groups the entry is in, following group membership once per group;
     * groups not in the import data are kept as memberships.
     */
    private static void collectGroupRoles(UserOrGroupData data, Map<String, UserOrGroupData> userOrGroupsMap, Set<Role> roles,
                                          Set<UserOrGroupName> remainingGroups, Set<String> visited) {
        for (UserOrGroupName groupName : data.getGroups()) {
            UserOrGroupData group = userOrGroupsMap.get(groupName.getKeyIdentifier());
            if (group == null || group.getType() != UserOrGroup.PssUserType.GROUP) {
                remainingGroups.add(groupName);
                continue;
            }
            if (visited.add(groupName.getKeyIdentifier())) {
                roles.addAll(group.getRolenames());
                collectGroupRoles(group, userOrGroupsMap, roles, remainingGroups, visited);
            }
        }
    }
}
