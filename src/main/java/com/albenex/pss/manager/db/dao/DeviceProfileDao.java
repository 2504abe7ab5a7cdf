/*
 * Reads and maintains device profiles with JPA criteria queries, where every query built here is
 * restricted to profiles whose deletion timestamp is null and sorted by priority and then name.
 * Public lookups pass a lambda that adds their own predicates to the shared builder; the
 * overridden buildCriteriaQuery runs the deletion filter and ordering first and then the caller's
 * lambda. Per-user lookups reuse one nested subquery that links a user, through PssUserPrincipal,
 * to the roles of their principal and then to those roles' default device profiles. Role links are
 * removed with a native SQL delete on the role-to-profile table.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfile_;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssRole_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserPrincipal_;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.ListJoin;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.type.StandardBasicTypes;

public class DeviceProfileDao extends DAO<DeviceProfile> {

	public DeviceProfileDao() {
		super(DeviceProfile.class);
	}
	
	public DeviceProfile get (long id) {
		return super.get(id);
	}
	
	public List<DeviceProfile> get(List<Long> ids) {
		JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(root.get(DeviceProfile_.id).in(ids));
		});
		return findByCriteria(query);
	}
	
	public boolean isEmpty() {
		return this.findAll().size() == 0;
	}
	
	/**
	 * True when the given profile equals the profile getFamilyDefaultProfile returns for its
	 * family; a null family or no match is handled by ObjectUtil.areEqual, not by this method.
	 */
	public boolean isFamilyDefault(DeviceProfile profile) {
		return ObjectUtil.areEqual(profile, getFamilyDefaultProfile(profile.getFamily()));
	}
	
	/**
	 * The family default is simply the non-deleted profile of that family that comes first in
	 * priority-then-name order, since no other flag is checked.
	 */
	public DeviceProfile getFamilyDefaultProfile(DeviceProfileFamily family) {
		JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(DeviceProfile_.family), family));
		});
		return findUniqueByCriteria(query, 1);
	}
	
	/**
	 * Adds "root is in profilesQuery" to the predicates, where profilesQuery holds the default
	 * device profiles of every role that rolesQuery returns, and rolesQuery holds the roles of
	 * each principal linked to the given user through PssUserPrincipal.
	 */
	private void getProfilesForUserRestriction(PssUserOrGroup user, HibernateCriteriaBuilder builder,
			CriteriaQuery<DeviceProfile> criteriaQuery, JpaRoot<DeviceProfile> root, Predicates predicates) {
		
		// Find the role default profile
		Subquery<DeviceProfile> profilesQuery = criteriaQuery.subquery(DeviceProfile.class);
		Root<PssRole> roles = profilesQuery.from(PssRole.class);
		ListJoin<PssRole, DeviceProfile> profileJoin = roles.join(PssRole_.defaultDeviceProfiles);
		profilesQuery.select(profileJoin);

		Subquery<PssRole> rolesQuery = profilesQuery.subquery(PssRole.class);
		Root<PssUserPrincipal> principals = rolesQuery.from(PssUserPrincipal.class);
		rolesQuery.select(principals.join(PssUserPrincipal_.principal).join(PssUserOrGroup_.roles));
		// The user is bound as a literal, so the inner subquery depends only on this argument and
		// not on the outer root.
		rolesQuery.where(builder.equal(principals.get(PssUserPrincipal_.user), builder.literal(user)));
		profilesQuery.where(builder.in(roles).value(rolesQuery));
		predicates.add(builder.in(root).value(profilesQuery));
	}

	public List<DeviceProfile> getAllProfilesForUser(PssUserOrGroup user) {
		JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			getProfilesForUserRestriction(user, builder, criteriaQuery, root, predicates);
		});
		return findByCriteria(query);
	}

	public DeviceProfile getDefaultProfileForUser(PssUserOrGroup user, DeviceProfileFamily family) {
		JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			// The role restriction runs first and the family predicate is added after it, so the
			// result must be both a role default for this user and in the requested family.
			getProfilesForUserRestriction(user, builder, criteriaQuery, root, predicates); 
			predicates.add(builder.equal(root.get(DeviceProfile_.family), family));
		});
		return findUniqueByCriteria(query, 1);
	}
	
	/**
	 * Every query built in this DAO goes through here, so the deletion filter and the default
	 * ordering cannot be skipped by a caller's lambda. Because the caller's function runs last, a
	 * call to orderBy inside it replaces the priority-then-name order.
	 */
	@Override
	protected JpaCriteriaQuery<DeviceProfile> buildCriteriaQuery(CriteriaQueryFunctionWithPredicates<DeviceProfile> queryFunction) {
		return super.buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.isNull(root.get(DeviceProfile_.deletionTimeStamp)));
			criteriaQuery.orderBy(builder.asc(root.get(DeviceProfile_.priority)), builder.asc(root.get(DeviceProfile_.name)));
			queryFunction.apply(builder, criteriaQuery, root, predicates);
		});
	}
	
	public DeviceProfile findByUuid(UUID uuid) {
		// A null uuid returns null without touching the database.
		if (uuid == null) {
			return null;
		}
		JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(DeviceProfile_.uuid), uuid));
		});
		return findUniqueByCriteria(query);
	}
		
	public List<DeviceProfile> findByUuids(List<UUID> defaultDeviceProfileUuids) {
		// The list itself must not be null, because stream() is called on it directly; null
		// entries are dropped before the IN clause.
		List<UUID> nonNullDefaultDeviceProfileUuids = defaultDeviceProfileUuids.stream().filter(x -> x != null).collect(Collectors.toList());
		if (nonNullDefaultDeviceProfileUuids.isEmpty()) {
			// When no non-null uuids remain, this returns null, not an empty list, so callers must
			// check for null.
			return null;
		}
		JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(root.get(DeviceProfile_.uuid).in(nonNullDefaultDeviceProfileUuids));
		});
		return findByCriteria(query);
	}

	public DeviceProfile getProfileByName(String name, DeviceProfileFamily profileFamily) {
		// Either argument being null returns null with no query.
		if (name == null || profileFamily == null) {
			return null;
		}
		JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(DeviceProfile_.name), name));
			predicates.add(builder.equal(root.get(DeviceProfile_.family), profileFamily));
		});
		return findUniqueByCriteria(query, 1);
	}

	public List<DeviceProfile> getProfilesByFamily(DeviceProfileFamily profileFamily) {
		JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(DeviceProfile_.family), profileFamily));
		});
		return getList(query);
	}

	public List<DeviceProfile> getProfilesByFamilyList(List<DeviceProfileFamily> profileFamilies) {
		JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(root.get(DeviceProfile_.family).in(profileFamilies));
		});
		return getList(query);
	}

	public void removeRelationsForDeletedDeviceProfile(DeviceProfile profile) {
		// A transient profile is skipped, since it has no id that could appear in the join table.
		if (profile.isTransient()) {
			return;
		}

		// Native SQL bypasses the entity filters above and deletes every role link for this
		// profile id, whether or not the profile is marked deleted.
		createSQLQuery("delete from pss_role_device_profile where device_profile_id = :dpid").
			setParameter("dpid", profile.getId(), StandardBasicTypes.LONG).executeUpdate();
	}
}
