package com.albenex.pss.manager.model.users;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.RoleTwoFactorAuthenticationType;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Converter;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A role users can be given: a named set of permissions, with the device profiles its members get
 * by default and rules for how its members log in. Predefined roles (such as the administrators)
 * have a role type; roles made by users have type NONE. A role's assignment tier limits who may
 * give it to others: a user may only assign roles of a tier at or above his own lowest.
 */
@Entity
@Table(name = "pss_role")
public class PssRole extends SerializableReplicatableHibernateEntity {
    private static final long serialVersionUID = 1L;

    /** The most powerful assignment tier. */
    public static final int MIN_ASSIGNMENT_TIER = 1;
    /** The least powerful assignment tier. */
    public static final int MAX_ASSIGNMENT_TIER = 10;
    /** The tier of roles for which none was chosen. */
    public static final int DEFAULT_ASSIGNMENT_TIER = MIN_ASSIGNMENT_TIER;

    /**
     * The predefined kind of a role; NONE for roles made by users. Stored by ordinal.
     */
    public enum PssRoleType {
        NONE,
        ADMINISTRATORS
    }

    /**
     * Whether a role is in use. Stored by ordinal; XXX_DISABLED is no longer used.
     */
    public enum PssRoleState {
        ENABLED,
        XXX_DISABLED,
        DELETED
    }

    /**
     * Stores a permission as its database ordinal.
     */
    @Converter
    public static class PermissionConverter implements AttributeConverter<PssPermission, Integer> {
        @Override
        public Integer convertToDatabaseColumn(PssPermission permission) {
            return permission == null ? null : permission.dbOrdinal;
        }

        @Override
        public PssPermission convertToEntityAttribute(Integer dbOrdinal) {
            return dbOrdinal == null ? null : PssPermission.fromDbOrdinal(dbOrdinal);
        }
    }

    private String name;
    private String description;
    private PssRoleType roleType = PssRoleType.NONE;
    private PssRoleState state = PssRoleState.ENABLED;
    private Date creationDate;
    private Date lastStateChangeDate;
    private boolean requiresAlternatePassword;
    private boolean requiresElevation;
    private boolean requiresLoginByEmail;
    private boolean addNewUsersToThisRole;
    private RoleTwoFactorAuthenticationType twoFactorAuthenticationType = RoleTwoFactorAuthenticationType.DISABLED;
    private int roleAssignmentTier = DEFAULT_ASSIGNMENT_TIER;
    private Long centralRoleId;
    private UUID roleUuid;
    private Set<PssPermission> permissions = new HashSet<>();
    private List<DeviceProfile> defaultDeviceProfiles = new ArrayList<>();

    protected PssRole() {
    }

    public PssRole(String name, String description, PssRoleType roleType) {
        this.name = name;
        this.description = description;
        this.roleType = roleType;
        this.creationDate = new Date();
        this.lastStateChangeDate = this.creationDate;
        this.roleUuid = UUID.randomUUID();
    }

    /**
     * Sets the editable settings of the role.
     */
    public void update(String name, String description, PssRoleState state, boolean requiresAlternatePassword,
            boolean addNewUsersToThisRole, List<DeviceProfile> defaultDeviceProfiles,
            RoleTwoFactorAuthenticationType twoFactorAuthenticationType, boolean requiresElevation,
            boolean requiresLoginByEmail, int roleAssignmentTier) {
        this.name = name;
        this.description = description;
        setState(state);
        this.requiresAlternatePassword = requiresAlternatePassword;
        this.addNewUsersToThisRole = addNewUsersToThisRole;
        this.defaultDeviceProfiles.clear();
        if (defaultDeviceProfiles != null) {
            this.defaultDeviceProfiles.addAll(defaultDeviceProfiles);
        }
        this.twoFactorAuthenticationType = twoFactorAuthenticationType;
        this.requiresElevation = requiresElevation;
        this.requiresLoginByEmail = requiresLoginByEmail;
        this.roleAssignmentTier = roleAssignmentTier;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Column(nullable = false)
    public PssRoleType getRoleType() {
        return roleType;
    }

    protected void setRoleType(PssRoleType roleType) {
        this.roleType = roleType;
    }

    /**
     * True for the roles the system defines, which users cannot remove.
     */
    @Transient
    public boolean isPredefined() {
        return roleType != PssRoleType.NONE;
    }

    @Transient
    public boolean isAdmin() {
        return roleType == PssRoleType.ADMINISTRATORS;
    }

    @Column(nullable = false)
    public PssRoleState getState() {
        return state;
    }

    public void setState(PssRoleState state) {
        if (state != this.state) {
            this.lastStateChangeDate = new Date();
        }
        this.state = state;
    }

    @Transient
    public boolean isDeleted() {
        return state == PssRoleState.DELETED;
    }

    public void setDeleted() {
        setState(PssRoleState.DELETED);
    }

    /**
     * True when the role is in use and gives its members their permissions.
     */
    @Transient
    public boolean isAvailable() {
        return state == PssRoleState.ENABLED;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreationDate() {
        return creationDate;
    }

    protected void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastStateChangeDate() {
        return lastStateChangeDate;
    }

    protected void setLastStateChangeDate(Date lastStateChangeDate) {
        this.lastStateChangeDate = lastStateChangeDate;
    }

    public boolean getRequiresAlternatePassword() {
        return requiresAlternatePassword;
    }

    public void setRequiresAlternatePassword(boolean requiresAlternatePassword) {
        this.requiresAlternatePassword = requiresAlternatePassword;
    }

    /**
     * True when members must confirm their identity again before using the role's permissions.
     */
    @Column(name = "requires_escalation", nullable = false)
    public boolean getRequiresElevation() {
        return requiresElevation;
    }

    public void setRequiresElevation(boolean requiresElevation) {
        this.requiresElevation = requiresElevation;
    }

    public boolean isRequiresLoginByEmail() {
        return requiresLoginByEmail;
    }

    public void setRequiresLoginByEmail(boolean requiresLoginByEmail) {
        this.requiresLoginByEmail = requiresLoginByEmail;
    }

    public boolean isAddNewUsersToThisRole() {
        return addNewUsersToThisRole;
    }

    public void setAddNewUsersToThisRole(boolean addNewUsersToThisRole) {
        this.addNewUsersToThisRole = addNewUsersToThisRole;
    }

    public RoleTwoFactorAuthenticationType getTwoFactorAuthenticationType() {
        return twoFactorAuthenticationType;
    }

    public void setTwoFactorAuthenticationType(RoleTwoFactorAuthenticationType twoFactorAuthenticationType) {
        this.twoFactorAuthenticationType = twoFactorAuthenticationType;
    }

    public int getRoleAssignmentTier() {
        return roleAssignmentTier;
    }

    public void setRoleAssignmentTier(int roleAssignmentTier) {
        this.roleAssignmentTier = roleAssignmentTier;
    }

    /**
     * The id of the matching role on the central server, for roles replicated from it.
     */
    public Long getCentralRoleId() {
        return centralRoleId;
    }

    public void setCentralRoleId(Long centralRoleId) {
        this.centralRoleId = centralRoleId;
    }

    public UUID getRoleUuid() {
        return roleUuid;
    }

    public void setRoleUuid(UUID roleUuid) {
        this.roleUuid = roleUuid;
    }

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pss_role_permission", joinColumns = @JoinColumn(name = "role_id"))
    @Column(name = "permission", nullable = false)
    @Convert(converter = PermissionConverter.class)
    public Set<PssPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<PssPermission> permissions) {
        this.permissions = permissions;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pss_role_device_profile",
            joinColumns = @JoinColumn(name = "pss_role_id"),
            inverseJoinColumns = @JoinColumn(name = "device_profile_id"))
    public List<DeviceProfile> getDefaultDeviceProfiles() {
        return defaultDeviceProfiles;
    }

    protected void setDefaultDeviceProfiles(List<DeviceProfile> defaultDeviceProfiles) {
        this.defaultDeviceProfiles = defaultDeviceProfiles;
    }

    @Override
    public String toString() {
        return "PssRole[" + getId() + ", " + name + "]";
    }
}
