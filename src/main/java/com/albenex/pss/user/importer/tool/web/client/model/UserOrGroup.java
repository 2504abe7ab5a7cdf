/*
 * UserOrGroup is a mutable record of one user or group exchanged with the web API, holding its
 * relationships to other entries as sets. equals and hashCode both use getKeyIdentifier, so they
 * agree and an entry can be used in hash sets and maps. Changing the user name while the entry is
 * in such a collection breaks lookups. anonymise gives a reduced copy for log output, and
 * errorReason carries the import tool's own state beside the API fields.
 */
package com.albenex.pss.user.importer.tool.web.client.model;

import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.WifiNetwork;
import com.albenex.pss.user.importer.tool.web.client.util.ObjectUtil;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A user or group as the web API (/api/users) carries it, with its roles, relationships and WiFi
 * networks. Users and groups are matched by name, ignoring case and surrounding spaces.
 */
public class UserOrGroup {

    /**
     * Whether the entry is a user or a group.
     */
    public enum PssUserType {
        USER,
        GROUP
    }

    private PssUserType type;
    /**
     * Boxed so that "not set" can be told from a real id; getId turns null into 0.
     */
    private Long id;
    private String username;
    private String password;
    private String displayName;
    /**
     * Null when no value was set; a caller reading it as a boolean has to handle null itself.
     */
    private Boolean enabled;
    private String rfidId;
    private String authenticationId;
    /**
     * A LinkedHashSet keeps insertion order and drops duplicates by Role.equals, so "Admin" and "
     * admin " end up as one role.
     */
    private Set<Role> roles = new LinkedHashSet<>();
    private Set<UserOrGroupName> groups = new LinkedHashSet<>();
    private Set<UserOrGroupName> autoShareWithUsers = new LinkedHashSet<>();
    private Set<UserOrGroupName> createVideoSharesFor = new LinkedHashSet<>();
    private Set<UserOrGroupName> createIncidentSharesFor = new LinkedHashSet<>();
    private Set<UserOrGroupName> supervisedUsers = new LinkedHashSet<>();
    /**
     * WifiNetwork equality covers SSID, key and hidden flag, so the same SSID with a different key
     * is kept as a second entry.
     */
    private Set<WifiNetwork> wifiNetworks = new LinkedHashSet<>();

    /**
     * Why this entry needs more work; kept on the client only.
     */
    private transient UserImportError.Code errorReason;

    public PssUserType getType() {
        return type;
    }

    public void setType(PssUserType type) {
        this.type = type;
    }

    /**
     * The server id; 0 for an entry not yet created.
     */
    public long getId() {
        // Guards the unboxing of a null id, so an entry not yet created reads as 0 instead of
        // throwing.
        return id == null ? 0 : id;
    }

    public String getUserName() {
        return username;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The RFID card ids, comma separated.
     */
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

    public Set<Role> getRoles() {
        return roles;
    }

    /**
     * The given set is stored itself, not copied, so later changes the caller makes to it show
     * here; the other set setters behave the same way.
     */
    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    public Set<UserOrGroupName> getGroups() {
        return groups;
    }

    public void setGroups(Set<UserOrGroupName> groups) {
        this.groups = groups;
    }

    public Set<UserOrGroupName> getAutoShareWithUsers() {
        return autoShareWithUsers;
    }

    public void setAutoShareWithUsers(Set<UserOrGroupName> autoShareWithUsers) {
        this.autoShareWithUsers = autoShareWithUsers;
    }

    public Set<UserOrGroupName> getCreateVideoSharesFor() {
        return createVideoSharesFor;
    }

    public void setCreateVideoSharesFor(Set<UserOrGroupName> createVideoSharesFor) {
        this.createVideoSharesFor = createVideoSharesFor;
    }

    public Set<UserOrGroupName> getCreateIncidentSharesFor() {
        return createIncidentSharesFor;
    }

    public void setCreateIncidentSharesFor(Set<UserOrGroupName> createIncidentSharesFor) {
        this.createIncidentSharesFor = createIncidentSharesFor;
    }

    public Set<UserOrGroupName> getSupervisedUsers() {
        return supervisedUsers;
    }

    public void setSupervisedUsers(Set<UserOrGroupName> supervisedUsers) {
        this.supervisedUsers = supervisedUsers;
    }

    public Set<WifiNetwork> getWifiNetworks() {
        return wifiNetworks;
    }

    public void setWifiNetworks(Set<WifiNetwork> wifiNetworks) {
        this.wifiNetworks = wifiNetworks;
    }

    public UserImportError.Code getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(UserImportError.Code errorReason) {
        this.errorReason = errorReason;
    }

    /**
     * The name lower-cased and trimmed; the identity of the user or group.
     */
    public String getKeyIdentifier() {
        // A null user name gives a null key; two such entries are equal and both hash to 0.
        return StringsUtil.toLowerCaseAndTrim(username);
    }

    public UserOrGroupName getUserOrGroupName() {
        // A new name object is built from this entry on every call.
        return UserOrGroupName.createFromUser(this);
    }

    /**
     * With anonymising on, a copy for logging whose name, RFID ids and authentication id show only
     * their first and last character; otherwise this entry itself.
     */
    public UserOrGroup anonymise(boolean anonEnabled) {
        if (!anonEnabled) {
            // The same instance is returned, so a caller must not change the result thinking it is
            // a copy.
            return this;
        }
        // The copy leaves out the password, roles, relationships, WiFi networks and error reason,
        // which stay null or empty, so it only suits logging. For example, the name "jsmith" shows
        // as "j****h".
        UserOrGroup copy = new UserOrGroup();
        copy.type = type;
        copy.id = id;
        copy.username = StringsUtil.mask(username);
        copy.displayName = StringsUtil.mask(displayName);
        copy.rfidId = StringsUtil.mask(rfidId);
        copy.authenticationId = StringsUtil.mask(authenticationId);
        return copy;
    }

    @Override
    public int hashCode() {
        // Hashing on the same key that equals compares keeps the two consistent.
        return ObjectUtil.hashCode(getKeyIdentifier());
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof UserOrGroup
                && ObjectUtil.areEqual(getKeyIdentifier(), ((UserOrGroup) other).getKeyIdentifier());
    }

    @Override
    public String toString() {
        // This prints the real name; for logs with anonymising on, call anonymise first.
        return username;
    }
}
