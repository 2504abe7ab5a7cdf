package com.albenex.pss.user.importer.tool.model.data;

import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.report.Task;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.WifiNetwork;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * One user or group as read from an import source: its details, roles, relationships and WiFi
 * networks, and the reasons it cannot be imported. It knows how to turn itself into a new server
 * entry and how to bring an existing server entry in line with it. Entries are identified by
 * name, ignoring case and surrounding spaces; a null value means the source did not give one and
 * the server value is kept.
 */
public class UserOrGroupData {

    private UserOrGroup.PssUserType type;
    private String userName;
    private String displayName;
    private String password;
    private Boolean enabled;
    private String rfidId;
    private String authenticationId;
    private List<Role> rolenames = new ArrayList<>();
    private final Set<UserOrGroupName> groups = new LinkedHashSet<>();
    private final Set<UserOrGroupName> autoShareWithUsers = new LinkedHashSet<>();
    private final Set<UserOrGroupName> createVideoSharesFor = new LinkedHashSet<>();
    private final Set<UserOrGroupName> createIncidentSharesFor = new LinkedHashSet<>();
    private final Set<UserOrGroupName> supervisedUsers = new LinkedHashSet<>();
    private final Set<WifiNetwork> wifiNetworks = new LinkedHashSet<>();
    private final Set<UserImportError.Code> errorReason = new LinkedHashSet<>();

    public UserOrGroup.PssUserType getType() {
        return type;
    }

    public void setType(UserOrGroup.PssUserType type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getRfidId() {
        return rfidId;
    }

    public void setRfidId(String rfidId) {
        this.rfidId = rfidId;
    }

    public String getAuthenticationId() {
        return authenticationId;
    }

    public void setAuthenticationId(String authenticationId) {
        this.authenticationId = authenticationId;
    }

    public List<Role> getRolenames() {
        return rolenames;
    }

    public void setRolenames(Collection<Role> rolenames) {
        this.rolenames = new ArrayList<>(rolenames);
    }

    public Set<UserOrGroupName> getGroups() {
        return groups;
    }

    public Set<UserOrGroupName> getAutoShareWithUsers() {
        return autoShareWithUsers;
    }

    public Set<UserOrGroupName> getCreateVideoSharesFor() {
        return createVideoSharesFor;
    }

    public Set<UserOrGroupName> getCreateIncidentSharesFor() {
        return createIncidentSharesFor;
    }

    public Set<UserOrGroupName> getSupervisedUsers() {
        return supervisedUsers;
    }

    public Set<WifiNetwork> getWifiNetworks() {
        return wifiNetworks;
    }

    public void addErrorReason(UserImportError.Code code) {
        errorReason.add(code);
    }

    public Set<UserImportError.Code> getErrorReason() {
        return errorReason;
    }

    /**
     * The name lower-cased and trimmed; the identity of the entry.
     */
    public String getKeyIdentifier() {
        return StringsUtil.toLowerCaseAndTrim(userName);
    }

    public UserOrGroupName getUserOrGroupName() {
        UserOrGroupName name = new UserOrGroupName(userName);
        name.setDisplayName(displayName);
        return name;
    }

    /**
     * With anonymising on, a copy for logging whose name, RFID ids and authentication id show only
     * their first and last character; otherwise this entry itself.
     */
    public UserOrGroupData anonymise(boolean anonEnabled) {
        if (!anonEnabled) {
            return this;
        }
        UserOrGroupData copy = new UserOrGroupData();
        copy.type = type;
        copy.userName = StringsUtil.mask(userName);
        copy.displayName = StringsUtil.mask(displayName);
        copy.rfidId = StringsUtil.mask(rfidId);
        copy.authenticationId = StringsUtil.mask(authenticationId);
        return copy;
    }

    /**
     * A new server entry with this entry's details, roles (as the server's roles, found by name) and
     * WiFi networks, but no relationships: those are set once every entry exists.
     */
    public UserOrGroup toNewUserOrGroupWithoutRelationships(Map<String, Role> vmRolesMap) {
        UserOrGroup userOrGroup = new UserOrGroup();
        userOrGroup.setType(type);
        userOrGroup.setUserName(userName);
        userOrGroup.setDisplayName(displayName);
        userOrGroup.setPassword(password);
        userOrGroup.setEnabled(enabled == null ? Boolean.TRUE : enabled);
        userOrGroup.setRfidId(rfidId);
        userOrGroup.setAuthenticationId(authenticationId);
        userOrGroup.setRoles(toServerRoles(vmRolesMap));
        userOrGroup.setWifiNetworks(new LinkedHashSet<>(wifiNetworks));
        return userOrGroup;
    }

    private Set<Role> toServerRoles(Map<String, Role> vmRolesMap) {
        Set<Role> roles = new LinkedHashSet<>();
        for (Role role : rolenames) {
            Role vmRole = vmRolesMap.get(role.getKeyIdentifier());
            roles.add(vmRole != null ? vmRole : role);
        }
        return roles;
    }

    /**
     * Changes the server entry where this entry's details, roles or WiFi networks differ (values the
     * source left out are kept), and lists each change in the task's details. Relationships are
     * left to {@link #checkIfRelationshipsChanged}.
     *
     * @return true when anything changed
     */
    public boolean updateUserOrGroupToMatch(UserOrGroup vmUserOrGroup, Map<String, Role> vmRolesMap, boolean anonEnabled, Task task) {
        List<String> changes = new ArrayList<>();

        if (displayName != null && !Objects.equals(displayName, vmUserOrGroup.getDisplayName())) {
            changes.add(change("Display name", vmUserOrGroup.getDisplayName(), displayName, anonEnabled));
            vmUserOrGroup.setDisplayName(displayName);
        }
        if (enabled != null && !enabled.equals(vmUserOrGroup.getEnabled())) {
            changes.add(change("Enabled", vmUserOrGroup.getEnabled(), enabled, false));
            vmUserOrGroup.setEnabled(enabled);
        }
        if (rfidId != null && !Objects.equals(normaliseIds(rfidId), normaliseIds(vmUserOrGroup.getRfidId()))) {
            changes.add(change("RFID", vmUserOrGroup.getRfidId(), rfidId, anonEnabled));
            vmUserOrGroup.setRfidId(rfidId);
        }
        if (authenticationId != null && !Objects.equals(authenticationId, vmUserOrGroup.getAuthenticationId())) {
            changes.add(change("Authentication ID", vmUserOrGroup.getAuthenticationId(), authenticationId, anonEnabled));
            vmUserOrGroup.setAuthenticationId(authenticationId);
        }

        Set<Role> newRoles = toServerRoles(vmRolesMap);
        if (!keys(newRoles, Role::getKeyIdentifier).equals(keys(vmUserOrGroup.getRoles(), Role::getKeyIdentifier))) {
            changes.add(change("Roles", vmUserOrGroup.getRoles(), newRoles, false));
            vmUserOrGroup.setRoles(newRoles);
        }

        boolean wifiChanged = !wifiNetworks.isEmpty()
                && !wifiNetworks.equals(vmUserOrGroup.getWifiNetworks() == null ? Set.of() : vmUserOrGroup.getWifiNetworks());
        if (!changes.isEmpty()) {
            String details = task.getDetails() == null ? "" : task.getDetails() + "\n";
            task.setDetails(details + String.join("\n", changes));
        }
        if (wifiChanged) {
            task.setDetails(Task.getTaskDetailsWhenWifiNetworkIsUpdated(task, vmUserOrGroup, this));
            vmUserOrGroup.setWifiNetworks(new LinkedHashSet<>(wifiNetworks));
        }
        return !changes.isEmpty() || wifiChanged;
    }

    /**
     * Whether the groups, shares or supervised users this entry names differ from the server
     * entry's; each difference is listed in the task's details.
     */
    public boolean checkIfRelationshipsChanged(UserOrGroup vmUserOrGroup, Task task) {
        List<String> changes = new ArrayList<>();
        compareRelationship("Member of", groups, vmUserOrGroup.getGroups(), changes);
        compareRelationship("Auto share with", autoShareWithUsers, vmUserOrGroup.getAutoShareWithUsers(), changes);
        compareRelationship("Create video shares for", createVideoSharesFor, vmUserOrGroup.getCreateVideoSharesFor(), changes);
        compareRelationship("Create incident shares for", createIncidentSharesFor, vmUserOrGroup.getCreateIncidentSharesFor(), changes);
        compareRelationship("Supervises", supervisedUsers, vmUserOrGroup.getSupervisedUsers(), changes);
        if (changes.isEmpty()) {
            return false;
        }
        task.setDetails(String.join("\n", changes));
        return true;
    }

    private static void compareRelationship(String label, Set<UserOrGroupName> wanted, Set<UserOrGroupName> current, List<String> changes) {
        Set<UserOrGroupName> currentNames = current == null ? Set.of() : current;
        if (!keys(wanted, UserOrGroupName::getKeyIdentifier).equals(keys(currentNames, UserOrGroupName::getKeyIdentifier))) {
            changes.add(change(label, currentNames, wanted, false));
        }
    }

    /**
     * Sets the server entry's relationships to the users and groups this entry names, as they are
     * on the server; names the server does not know are left out.
     */
    public void updateRelationshipsUserOrGroup(UserOrGroup vmUserOrGroup, Map<String, UserOrGroup> vmUserOrGroupMap) {
        vmUserOrGroup.setGroups(resolve(groups, vmUserOrGroupMap));
        vmUserOrGroup.setAutoShareWithUsers(resolve(autoShareWithUsers, vmUserOrGroupMap));
        vmUserOrGroup.setCreateVideoSharesFor(resolve(createVideoSharesFor, vmUserOrGroupMap));
        vmUserOrGroup.setCreateIncidentSharesFor(resolve(createIncidentSharesFor, vmUserOrGroupMap));
        vmUserOrGroup.setSupervisedUsers(resolve(supervisedUsers, vmUserOrGroupMap));
    }

    private static Set<UserOrGroupName> resolve(Set<UserOrGroupName> names, Map<String, UserOrGroup> vmUserOrGroupMap) {
        Set<UserOrGroupName> resolved = new LinkedHashSet<>();
        for (UserOrGroupName name : names) {
            UserOrGroup vmUserOrGroup = vmUserOrGroupMap.get(name.getKeyIdentifier());
            if (vmUserOrGroup != null) {
                resolved.add(UserOrGroupName.createFromUser(vmUserOrGroup));
            }
        }
        return resolved;
    }

    /**
     * The entry as one line of comma-separated values: type, name, display name, roles and groups.
     */
    public String printData() {
        return String.join(",",
                type == null ? "" : type.toString(),
                userName == null ? "" : userName,
                displayName == null ? "" : displayName,
                rolenames.stream().map(Role::getName).collect(Collectors.joining(";")),
                groups.stream().map(UserOrGroupName::getName).collect(Collectors.joining(";")));
    }

    private static <T> Set<String> keys(Collection<T> values, Function<T, String> key) {
        return values == null ? Set.of() : values.stream().map(key).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    private static Set<String> normaliseIds(String ids) {
        if (ids == null) {
            return Set.of();
        }
        Set<String> normalised = new LinkedHashSet<>();
        for (String id : ids.split(",")) {
            if (!id.isBlank()) {
                normalised.add(id.trim().toLowerCase());
            }
        }
        return normalised;
    }

    private static String change(String label, Object oldValue, Object newValue, boolean anonymise) {
        return label + ": " + (anonymise ? StringsUtil.mask(String.valueOf(oldValue)) : oldValue) + " -> "
                + (anonymise ? StringsUtil.mask(String.valueOf(newValue)) : newValue);
    }
}
