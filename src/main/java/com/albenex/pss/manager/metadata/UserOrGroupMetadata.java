/*
 * Carries a user or group between systems as plain values. Links to other users, groups and roles
 * are stored as user names and central role ids, so the receiving side can resolve them. The
 * constructor reads an entity; for deleted entities it records only identity and contact fields.
 * updateEntity writes the record onto a matching entity and resolves those names and ids through a
 * caller-supplied Mapper. It returns the Mapper's change info, with flags showing whether roles,
 * groups or Wi-Fi networks differ from what the entity held before.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class UserOrGroupMetadata {

	/**
	 * Lookups supplied by the importer: user names or DTOs to entities (optionally created),
	 * central role ids to roles, and an entity to the change record that updateEntity fills in.
	 */
	public interface Mapper {
		PssUserOrGroup getUser(String s, boolean create, PssUserOrGroup.PssUserType defaultUserType);
		PssUserOrGroup getUser(UserNameAdto userNameAdto, boolean create);
		PssRole getRole(long l);
		ConfigChangeInfo.UserChangeInfo getChangeInfo(PssUserOrGroup user);
	}

	private long centralId;
	private PssUserOrGroup.PssUserType type;
	private String username;
	private String displayName;
	private PssUserOrGroup.PssUserState state;
	private String rfidId;
	private boolean predefined;
	private String passwordHash;
	private String[] passwordHistory;
	private Date lastPasswordChangeDate;
	private boolean temporaryPassword;
	private String email;
	private String mobile;
	private Boolean emailNotification;
	private Boolean mobileNotification;
	private String authenticationId;
	private String userProperty;
	private String analyticsTrackingId;
	private String oidcUuid;
	public AnalyticsEnrolmentState analyticsEnrolmentState;
	private String tfaKey;
	/**
	 * Ids taken from the source roles' getId, turned back into roles by Mapper.getRole during
	 * updateEntity.
	 */
	private List<Long> roleIds;
	private List<String> autoShareWithUsers;		// user names
	private List<String> createVideoSharesFor;		// user names
	private List<String> createIncidentSharesFor;	// user names
	private List<String> supervisedUsers;			// user names
	private List<String> userGroups;				// group names
	private String externalAppUsername;
	private String externalAppPassword;
	private List<WifiNetworkWithStaticIp> wifiNetworks2;

	protected UserOrGroupMetadata() {
	}

	/**
	 * A deleted entity leaves the role, share, supervision, group and Wi-Fi lists null, and
	 * updateEntity turns these into empty sets, clearing them on the target.
	 */
	public UserOrGroupMetadata(PssUserOrGroup user, boolean allowDeletedRecorderAdmin) {
		this.centralId = user.getId();
		this.type = user.getType();
		this.username = user.getUsername();
		this.state = user.getState();
		this.displayName = user.getDisplayName();
		this.email = user.getEmail();
		this.mobile = user.getMobile();
		this.emailNotification = user.isEmailNotification();
		this.mobileNotification = user.isMobileNotification();
		this.tfaKey = user.getTwoFactorAuthenticationKey();
		this.externalAppUsername = user.getExternalAppUsername();
		this.externalAppPassword = user.getExternalAppPassword();

		// The lower-cased user name is compared, so any letter case of the recorderadmin name
		// counts.
		boolean isRecorderAdmin = StringUtil.areEqual(PssUserOrGroup.getLowerUserName(this.username), "recorderadmin");

		if(!user.isDeleted()) {
			this.authenticationId = user.getAuthenticationId();
			this.rfidId = user.getRfidId();
			this.predefined = isRecorderAdmin;
			this.passwordHash = user.getPasswordHash();
			this.passwordHistory = user.getPasswordHistory();
			this.lastPasswordChangeDate = user.getLastPasswordChangeDate();
			this.temporaryPassword = user.isTemporaryPassword();
			this.userProperty = user.getUserProperty();
			this.analyticsTrackingId = user.getAnalyticsTrackingId().toString();
			this.oidcUuid = user.getOidcUuid().toString();
			this.analyticsEnrolmentState = user.getAnalyticsEnrolmentState();


			this.roleIds = new ArrayList<Long>();
			for(PssRole role: user.roles())
				roleIds.add(role.getId());

			// Referenced users that are deleted are left out, so they are not created again by
			// name on import.
			this.autoShareWithUsers = getNonDeletedUserNames(user.getAutoShareWithUsers());
			this.createVideoSharesFor = getNonDeletedUserNames(user.getCreateVideoSharesFor());
			this.createIncidentSharesFor = getNonDeletedUserNames(user.getCreateIncidentSharesFor());
			this.supervisedUsers = getNonDeletedUserNames(user.getSupervisedUsers());

			this.userGroups = getNonDeletedUserNames(user.getUserGroups());

			// A new list, so later changes to the entity's Wi-Fi collection do not alter this
			// record.
			this.wifiNetworks2 = new ArrayList<WifiNetworkWithStaticIp>(user.getWifiNetworks());

		} else if(!allowDeletedRecorderAdmin && isRecorderAdmin) {
			// a deleted Recorder Admin is exported as a disabled, predefined user
			this.state = PssUserOrGroup.PssUserState.DISABLED;
			this.predefined = true;
		}
	}


	/**
	 * Keeps source order and returns an empty list for an empty collection.
	 */
	private ArrayList<String> getNonDeletedUserNames(Collection<PssUserOrGroup> userList) {
		ArrayList<String> result = new ArrayList<String>();
		for(PssUserOrGroup user: userList)
			if(!user.isDeleted())
				result.add(user.getUsername());
		return result;
	}

	public long getCentralId() {
		return centralId;
	}

	public PssUserOrGroup.PssUserType getType() {
		return type;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Based only on the stored state, which the constructor may have set to DISABLED for the
	 * recorderadmin user.
	 */
	public boolean isDeleted() {
		return this.state == PssUserOrGroup.PssUserState.DELETED;
	}

	public String getAuthenticationId() {
		return authenticationId;
	}

	public ConfigChangeInfo.UserChangeInfo updateEntity(PssUserOrGroup entity, Mapper mapper) {
		// The name check runs only with assertions enabled; callers must pass the entity that
		// matches this username.
		assert StringUtil.areEqual(PssUserOrGroup.getLowerUserName(entity), PssUserOrGroup.getLowerUserName(this.username));

		ConfigChangeInfo.UserChangeInfo uci = mapper.getChangeInfo(entity);

		// Role ids the mapper cannot resolve are dropped without notice, so the entity gets only
		// the roles found locally.
		HashSet<PssRole> mappedRoles = new HashSet<>();
		if(this.roleIds != null)
			for(long centralRoleId: this.roleIds) {
				PssRole role = mapper.getRole(centralRoleId);
				if(role != null)
					mappedRoles.add(role);
			}

		// Compared before update replaces the entity's roles, so the flag reflects the old roles
		// against the new ones.
		uci.rolesChanged = !mappedRoles.equals(entity.getRoles());

		entity.updateType(this.type);

		entity.update(
				null,
				this.passwordHash,
				false,
				this.displayName,
				this.state,
				this.rfidId,
				mappedRoles,
				this.temporaryPassword,
				this.email,
				this.mobile,
				this.emailNotification,
				this.mobileNotification,
				this.tfaKey,
				this.authenticationId,
				this.userProperty
		);
		entity.setExternalAppUsername(this.externalAppUsername);
		entity.setExternalAppPassword(this.externalAppPassword);

		// Tracking and OIDC ids travel as strings and are parsed back here; a null value leaves
		// the entity's current value unchanged.
		if(this.analyticsTrackingId!=null)
			entity.setAnalyticsTrackingId(UUID.fromString(this.analyticsTrackingId));

		if(this.oidcUuid!=null)
			entity.setOidcUuid(UUID.fromString(this.oidcUuid));

		if(this.analyticsEnrolmentState!=null)
			entity.setAnalyticsEnrolmentState(this.analyticsEnrolmentState);

		// Unlike the date below, the history is always overwritten, even with null.
		entity.setPasswordHistory(this.passwordHistory);

		if(lastPasswordChangeDate != null)
			entity.setLastPasswordChangeDate(this.lastPasswordChangeDate);

		// Each name is looked up with create set to true, so a user missing on this side can be
		// created as type USER.
		entity.setAutoShareWithUsers(resolveUserOrGroupList(mapper, this.autoShareWithUsers, PssUserOrGroup.PssUserType.USER));
		entity.setCreateVideoSharesFor(resolveUserOrGroupList(mapper, this.createVideoSharesFor, PssUserOrGroup.PssUserType.USER));
		entity.setCreateIncidentSharesFor(resolveUserOrGroupList(mapper, this.createIncidentSharesFor, PssUserOrGroup.PssUserType.USER));
		entity.setSupervisedUsers(resolveUserOrGroupList(mapper, this.supervisedUsers, PssUserOrGroup.PssUserType.USER));

		Set<PssUserOrGroup> newUserGroups = resolveUserOrGroupList(mapper, this.userGroups, PssUserOrGroup.PssUserType.GROUP);
		// Groups are compared before setUserGroups so the flag sees the old membership.
		uci.groupsChanged = !ObjectUtil.areEqual(newUserGroups, entity.getUserGroups());
		entity.setUserGroups(resolveUserOrGroupList(mapper, this.userGroups, PssUserOrGroup.PssUserType.GROUP));

		// Compared before the clear; a null list in this record empties the entity's networks.
		uci.wifiNetworksChanged = !ObjectUtil.areEqual(this.wifiNetworks2, entity.getWifiNetworks());
		entity.getWifiNetworks().clear();
		if(this.wifiNetworks2 != null)
			entity.getWifiNetworks().addAll(this.wifiNetworks2);

		return uci;
	}

	/**
	 * A null name list gives an empty set, names the mapper returns null for are skipped, and
	 * duplicates collapse in the set.
	 */
	private Set<PssUserOrGroup> resolveUserOrGroupList(Mapper userMapper, List<String> usernames, PssUserOrGroup.PssUserType defaultUserType) {
		HashSet<PssUserOrGroup> users = new HashSet<PssUserOrGroup>();
		if(usernames != null)
			for(String name: usernames) {
				PssUserOrGroup user = userMapper.getUser(name, true, defaultUserType);
				if(user != null)
					users.add(user);
			}
		return users;
	}
	/**
	 * Same rules as the name-based overload, but each DTO is handed to the mapper whole, with
	 * create set to true.
	 */
	public static Set<PssUserOrGroup> resolveUserOrGroupList(Mapper userMapper, Collection<UserNameAdto>  usernames) {
		HashSet<PssUserOrGroup> users = new HashSet<PssUserOrGroup>();
		if(usernames != null)
			for(UserNameAdto userNameAdto : usernames) {
				PssUserOrGroup user = userMapper.getUser(userNameAdto, true);
				if(user != null)
					users.add(user);
			}
		return users;
	}



}
