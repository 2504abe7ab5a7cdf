/*
 * Holds a role as an XML-bindable record: the constructor reads a PssRole into plain values, and
 * updateEntity later writes those values back onto a role entity. Default device profiles travel
 * as UUIDs, both as a full list and as the first profile of the VB family. Permissions travel as
 * sorted database ordinals and are kept only for non-deleted roles of type NONE. On the way back,
 * CVM_REPLICATION imports are applied field by field, while every other import mode goes through
 * RoleUpdateHelper with the caller's logic, subject and tier limit.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.RoleTwoFactorAuthenticationType;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.webserver.api.RoleUpdateHelper;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@XmlRootElement
public class RoleMetadata {
	/**
	 * The three adapters match the state, role type and two-factor enum elements without regard to
	 * letter case.
	 */
	private static class PssRoleStateAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<PssRole.PssRoleState> {
		public PssRoleStateAdapter() { super(PssRole.PssRoleState.class); }
	}

	private static class PssRoleTypeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<PssRole.PssRoleType> {
		public PssRoleTypeAdapter() { super(PssRole.PssRoleType.class); }
	}

	private static class RoleTwoFactorAuthenticationTypeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<RoleTwoFactorAuthenticationType> {
		public RoleTwoFactorAuthenticationTypeAdapter() { super(RoleTwoFactorAuthenticationType.class); }
	}

	/**
	 * Stays 0 unless the constructor ran in CENTRAL_ID mode for a role that already had an id.
	 */
	public long centralId;
	@XmlElement public UUID uuid;
	@XmlElement public String name;
	@XmlElement public String description;
	@XmlElement @XmlJavaTypeAdapter(PssRoleStateAdapter.class) public PssRole.PssRoleState state;
	@XmlElement @XmlJavaTypeAdapter(PssRoleTypeAdapter.class) private PssRole.PssRoleType groupType;
	@XmlElement private boolean requiresAlternatePassword;
	@XmlElement private boolean addNewUsersToThisGroup;
	/**
	 * Null when the source role was deleted or its type was not NONE, so a missing list and an
	 * empty list are not the same case.
	 */
	@XmlElementWrapper @XmlElement(name = "permission") private List<Integer> permissions;
	@XmlElement private UUID defaultDeviceProfileUuid;
	@XmlElementWrapper @XmlElement(name = "deviceProfileUuid") private List<UUID> defaultDeviceProfileUuids;
	@XmlElement @XmlJavaTypeAdapter(RoleTwoFactorAuthenticationTypeAdapter.class) private RoleTwoFactorAuthenticationType twoFactorAuthenticationType;
	@XmlElement private boolean requiresEscalation;
	@XmlElement private boolean requiresLoginByEmail;
	@XmlElement private int roleAssignmentTier;

	/**
	 * No-argument constructor used when JAXB builds an instance from XML, before any field is set.
	 */
	protected RoleMetadata() {

	}

	public RoleMetadata(PssRole role, RoleMetadataReconciliationMode reconciliationMode) {
		// The entity id is copied only in CENTRAL_ID mode; a role without an id, or any other
		// mode, leaves centralId at 0.
		if(reconciliationMode == RoleMetadataReconciliationMode.CENTRAL_ID && role.getId() != null)
			this.centralId = role.getId();

		this.uuid = role.getRoleUuid();
		this.name = role.getName();
		this.state = role.getState();
		this.groupType = role.getRoleType();
		this.description = role.getDescription();
		this.requiresAlternatePassword = role.getRequiresAlternatePassword();
		this.addNewUsersToThisGroup = role.isAddNewUsersToThisRole();
		if(role.getDefaultDeviceProfiles() != null && !role.getDefaultDeviceProfiles().isEmpty()) {
			// Picks the UUID of the first VB-family profile in the entity's order, or null if the
			// role has profiles but none is VB.
			this.defaultDeviceProfileUuid = role.getDefaultDeviceProfiles().stream().
					filter(profile -> profile.getFamily() == DeviceProfileFamily.VB).
					map(profile -> profile.getUuid()).
					findFirst().
					orElse(null);
			this.defaultDeviceProfileUuids = role.getDefaultDeviceProfiles().stream().
					map(x -> x.getUuid()).
					collect(Collectors.toList());
		} else{
			this.defaultDeviceProfileUuid = null;
			// No profiles gives an empty list rather than null.
			this.defaultDeviceProfileUuids = new ArrayList<>();
		}
		this.twoFactorAuthenticationType = role.getTwoFactorAuthenticationType();
		this.requiresEscalation  = role.getRequiresElevation();
		this.requiresLoginByEmail = role.isRequiresLoginByEmail();
		this.roleAssignmentTier = role.getRoleAssignmentTier();

		// Roles that are deleted or not of type NONE keep permissions null, and the CVM branch of
		// updateEntity then leaves the entity with no permissions.
		if(state != PssRole.PssRoleState.DELETED && groupType == PssRole.PssRoleType.NONE) {
			this.permissions = new ArrayList<>();
			// Null permissions are skipped, and the sort makes the output order fixed, e.g.
			// ordinals 7, 2, 5 become [2, 5, 7].
			for(PssPermission p: role.getPermissions())
				if(p != null)
					this.permissions.add(p.dbOrdinal);
			Collections.sort(this.permissions);
		}
	}

	public long getCentralId() {
		return centralId;
	}

	public String getName() {
		return name;
	}

	public PssRole.PssRoleState getState() {
		return state;
	}

	public PssRole.PssRoleType getGroupType() {
		return groupType;
	}

	public UUID getDefaultDeviceProfileUuid() {
		return defaultDeviceProfileUuid;
	}

	public List<UUID> getDefaultDeviceProfileUuids() {
		return defaultDeviceProfileUuids;
	}

	public int getRoleAssignmentTier() {
		return roleAssignmentTier;
	}

	public List<Integer> getPermissions() {
		return permissions;
	}


	public boolean isRequiresAlternatePassword() {
		return requiresAlternatePassword;
	}

	public boolean isAddNewUsersToThisGroup() {
		return addNewUsersToThisGroup;
	}

	public RoleTwoFactorAuthenticationType getTwoFactorAuthenticationType() {
		return twoFactorAuthenticationType;
	}

	public boolean isRequiresEscalation() {
		return requiresEscalation;
	}

	public boolean isRequiresLoginByEmail() {
		return requiresLoginByEmail;
	}

	/**
	 * The assert checks only when assertions are enabled; a null profile list is treated as empty
	 * so both branches always pass a list on.
	 */
	public void updateEntity(PssRole entity, List<DeviceProfile> defaultDeviceProfiles, RoleMetadataReconciliationMode reconciliationMode, ReplicationLogic.ImportMode importMode, Logic logic, PssSubject subject, Integer lowestAssignableRoleTier) {
		assert entity.getRoleType() == this.groupType;

		if(defaultDeviceProfiles == null)
			defaultDeviceProfiles = new ArrayList<>();

		// All modes except CVM replication go through RoleUpdateHelper, which receives this record
		// together with the caller's logic, subject and tier limit.
		if(importMode != ReplicationLogic.ImportMode.CVM_REPLICATION) {
			if(reconciliationMode == RoleMetadataReconciliationMode.CENTRAL_ID)
				entity.setCentralRoleId(this.centralId);

			entity.setRoleUuid(this.uuid);

			RoleUpdateHelper.RoleData roleData = new RoleUpdateHelper.RoleData(this, defaultDeviceProfiles);
			RoleUpdateHelper.updateRoleEntity(entity, roleData, logic, subject, lowestAssignableRoleTier);
			// The tier is read back from the entity, so this record then holds the value the
			// helper actually applied.
			this.roleAssignmentTier = entity.getRoleAssignmentTier();



		} else {
			// CVM replication writes every field straight onto the entity, including the tier as
			// received, with no helper involved.
			entity.update(
					this.name,
					this.description,
					this.state,
					this.requiresAlternatePassword,
					this.addNewUsersToThisGroup,
					defaultDeviceProfiles,
					this.twoFactorAuthenticationType,
					this.requiresEscalation,
					this.requiresLoginByEmail,
					this.roleAssignmentTier
			);

			if(reconciliationMode == RoleMetadataReconciliationMode.CENTRAL_ID)
				entity.setCentralRoleId(this.centralId);
			entity.setRoleUuid(this.uuid);

			// Permissions are rebuilt from scratch: admin roles end up with none, and ordinals
			// that fromDbOrdinal cannot resolve are dropped.
			entity.getPermissions().clear();
			if(this.permissions != null && !entity.isAdmin()) {
				for(Integer dbOrdinal: this.permissions) {
					PssPermission p = PssPermission.fromDbOrdinal(dbOrdinal);
					if(p != null)
						entity.getPermissions().add(p);
				}
			}

		}
	}

}
