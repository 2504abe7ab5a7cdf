/*
 * Builds Hibernate criteria for finding users and groups, driven by a PssUserOrGroupDao.UserFilter
 * whose non-null fields each add one predicate to the caller's Predicates. Simple fields become
 * equality or case-insensitive LIKE tests. Membership, RFID and role filters become subqueries
 * over join tables, most of them run through PssUserPrincipal. Keyset paging with lastId compares
 * usernames, so it only gives stable pages when the query is also ordered by username, as
 * applyBaseOrderedUserQueryOptions does. Callers are expected to call addFindCriteria first and
 * then apply the ordering.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.users.PssRole_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserPrincipal_;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.CollectionUtil;

import jakarta.persistence.criteria.JoinType;

import java.util.List;
import java.util.UUID;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSelectCriteria;
import org.hibernate.query.criteria.JpaSetJoin;

public class PssUserOrGroupBaseDao extends DAO<PssUserOrGroup> {

	/**
	 * Protected, so instances come only from subclasses, which supply the data source identity.
	 */
	protected PssUserOrGroupBaseDao(DataSourceIdentity identity) {
		super(PssUserOrGroup.class, identity);
	}

	/**
	 * Matches on the OIDC UUID column and lets findUniqueByCriteria reduce the result to a single
	 * entity.
	 */
	public PssUserOrGroup findByOidcUuid(UUID oidcUuid) {
		final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteria, root, predicates) -> {
			predicates.add(builder.equal(root.get(PssUserOrGroup_.oidcUuid), oidcUuid));
		});
		return findUniqueByCriteria(query);
	}

	public <R> void addFindCriteria(HibernateCriteriaBuilder builder, JpaSelectCriteria<R> criteriaQuery,
			JpaRoot<PssUserOrGroup> root, DAO.Predicates predicates, PssUserOrGroupDao.UserFilter filter) {

		// Each block below runs only when its filter field is set, so a filter with every field
		// null adds no predicate except the state check further down.
		if (filter.type != null)
			predicates.add(root.get(PssUserOrGroup_.type).equalTo(filter.type));
		// Compares the stored lower-case username with the filter value lowered by the same
		// helper, giving an exact case-insensitive match with no wildcards.
		if (filter.username != null)
			predicates.add(root.get(PssUserOrGroup_.usernameLower)
					.equalTo(PssUserOrGroup.getLowerUserName(filter.username)));
		// The display name is passed to ilike unchanged, so only wildcards the caller puts in take
		// effect; email and authenticationId below are wrapped in % and match substrings.
		if (filter.displayName != null) {
			predicates.add(builder.ilike(root.get(PssUserOrGroup_.displayName), filter.displayName));
		}
		if (filter.email != null) {
			predicates.add(builder.ilike(root.get(PssUserOrGroup_.email), "%" + filter.email + "%"));
		}
		if (filter.authenticationId != null) {
			predicates.add(builder.ilike(root.get(PssUserOrGroup_.authenticationId),
					"%" + filter.authenticationId + "%"));
		} else if (filter.authenticationIdExact != null) {
			predicates.add(builder.equal(root.get(PssUserOrGroup_.authenticationId), filter.authenticationIdExact));
		}
		if (filter.analyticsTrackingId != null) {
			// An empty builder.or() is a disjunction with no terms, which is false, so a tracking
			// ID that cannot be parsed as a UUID matches nothing instead of throwing.
			try {
				UUID trackingId = UUID.fromString(filter.analyticsTrackingId);
				predicates.add(root.get(PssUserOrGroup_.analyticsTrackingId).equalTo(trackingId));
			} catch (IllegalArgumentException e) {
				// a non-UUID format tracking ID can't reasonably match
				predicates.add(builder.or());
			}
		}
		if (filter.nameGlob != null) {
			// SqlUtil converts the glob to a LIKE pattern, and a row matches if either its
			// username or its display name fits it.
			final String test = SqlUtil.globToLike(filter.nameGlob);
			predicates.add(builder.or(builder.ilike(root.get(PssUserOrGroup_.username), test),
					builder.ilike(root.get(PssUserOrGroup_.displayName), test)));
		}
		// includeDeleted=true adds no state test at all; otherwise includeDisabled=false keeps
		// only ENABLED rows, and includeDisabled=true keeps every state except DELETED.
		if (!filter.includeDeleted) {
			if (!filter.includeDisabled) {
				predicates.add(root.get(PssUserOrGroup_.state).equalTo(PssUserOrGroup.PssUserState.ENABLED));
			} else {
				predicates.add(root.get(PssUserOrGroup_.state).equalTo(PssUserOrGroup.PssUserState.DELETED).not());
			}
		}
		if (!CollectionUtil.isEmpty(filter.analyticsEnrolmentStates)) {
			predicates.add(root.get(PssUserOrGroup_.analyticsEnrolmentState).in(filter.analyticsEnrolmentStates));
		}
		// The subquery selects users who have this RFID in their rfidIds set, and the root must be
		// one of them.
		if (filter.rfidId != null) {
			final var subquery = criteriaQuery.subquery(PssUserOrGroup.class);
			final JpaRoot<PssUserOrGroup> rfidUser = subquery.from(PssUserOrGroup.class);
			final JpaSetJoin<PssUserOrGroup, String> rfid = rfidUser.join(PssUserOrGroup_.rfidIds, JoinType.INNER);
			subquery.select(rfidUser).where(rfid.equalTo(filter.rfidId));
			predicates.add(root.in(subquery));
		}

		if (filter.roleIds != null) {
			addRolesCriteria(builder, criteriaQuery, root, predicates, filter.roleIds);
		}
		if (filter.supervisedByUserId != null) {
			predicates.add(DaoUtil.userSupervisesObjectPredicate(builder, criteriaQuery,
					builder.literal(PssUserOrGroup.dummy(filter.supervisedByUserId)), root));
		}
		// With immediateParentGroupMembersOnly the subquery looks only at the root's own
		// userGroups; otherwise it looks at PssUserPrincipal rows, which can link a user to groups
		// above its direct parent.
		if (filter.parentGroupId != null) {
			if (filter.immediateParentGroupMembersOnly) {
				// filter on immediate memebrship of a group
				final var subquery = criteriaQuery.subquery(Long.class);
				final var groupMember = subquery.from(PssUserOrGroup.class);
				final var parentGroup = groupMember.join(PssUserOrGroup_.userGroups, JoinType.INNER);
				subquery.select(parentGroup.get(PssUserOrGroup_.id)).where(
						parentGroup.get(PssUserOrGroup_.id).equalTo(filter.parentGroupId),
						groupMember.get(PssUserOrGroup_.id).equalTo(root.get(PssUserOrGroup_.id)));
				predicates.add(builder.exists(subquery));
			} else {
				// we need to filter on users who are members of a group 'up the tree' from the
				// parent
				final var subquery = criteriaQuery.subquery(Long.class);
				final var principal = subquery.from(PssUserPrincipal.class);
				// we need to join both sides since someone could be in two principals and we're
				// looking for a certain one - we need to eliminate the span where someone could
				// be on both sides of the permission line
				final var userJoin = principal.join(PssUserPrincipal_.user, JoinType.INNER);
				final var principalJoin = principal.join(PssUserPrincipal_.principal, JoinType.INNER);
				subquery.select(principal.get(PssUserPrincipal_.userId)).where(
						userJoin.get(PssUserOrGroup_.id).equalTo(root.get(PssUserOrGroup_.id)),
						builder.notEqual(userJoin.get(PssUserOrGroup_.id), principalJoin.get(PssUserOrGroup_.id)),
						principalJoin.get(PssUserOrGroup_.id).equalTo(filter.parentGroupId));
				predicates.add(builder.exists(subquery));
			}
		}
		// The arguments are in the opposite order from the supervisedByUserId case: here the root
		// comes first and the literal user second.
		if (filter.supervisesUserId != null) {
			predicates.add(DaoUtil.userSupervisesObjectPredicate(builder, criteriaQuery, root,
					builder.literal(PssUserOrGroup.dummy(filter.supervisesUserId))));
		}
		if (filter.lastId != null) {
			// no point paging using IDs since, without sort by ID, the IDs are all over the
			// shop
			// we can grab the last ID and filter using >
			PssUserOrGroup tmpUserOrGroup = get(filter.lastId);
			if (tmpUserOrGroup != null) {
				predicates.add(builder.greaterThan(root.get(PssUserOrGroup_.username), tmpUserOrGroup.getUsername()));
			}
		}
		// Zero, negative and null values add no predicate; otherwise originFlags is compared as an
		// integer with >=.
		if (filter.minOriginFlagIntValue != null && filter.minOriginFlagIntValue > 0) {
			predicates.add(builder.greaterThanOrEqualTo(root.get(PssUserOrGroup_.originFlags).asInteger(),
					filter.minOriginFlagIntValue));
		}
	}

	/**
	 * Note that the root must be of type PssUserOrGroup, priot to calling this one,
	 * call addFindCriteria;
	 */
	protected void applyBaseOrderedUserQueryOptions(HibernateCriteriaBuilder builder, JpaRoot<PssUserOrGroup> root,
			JpaCriteriaQuery<PssUserOrGroup> criteriaQuery) {
		// The left fetch join loads stats with each user and still returns users that have no
		// stats row.
		root.fetch(PssUserOrGroup_.stats, JoinType.LEFT);
		// Ascending username order is what the lastId paging in addFindCriteria assumes.
		criteriaQuery.orderBy(builder.asc(root.get(PssUserOrGroup_.username)));
	}

	protected void addRolesCriteria(final HibernateCriteriaBuilder builder, final JpaSelectCriteria<?> criteriaQuery,
			final JpaRoot<PssUserOrGroup> root, final DAO.Predicates predicates,
			final List<List<Long>> multiRoleListOr) {
		// Each non-null inner list adds its own EXISTS predicate, and a role matches if its id is
		// any id in that list; for example [[1,2],[3]] adds one test for role 1 or 2 and another
		// for role 3, while null entries are skipped.
		for (var roleId : multiRoleListOr) {
			if (roleId != null) {
				if (roleId.isEmpty()) {
					// yikes, empty IN() - better make sure we don't return anything :)
					predicates.add(builder.or());
				} else {
					// find userIDs of people who hav the role assigned directly or had it assigned
					// from a group they're in
					final var subquery = criteriaQuery.subquery(Long.class);
					final var principal = subquery.from(PssUserPrincipal.class);

					// we need to join both sides since someone could be in two principals and we're
					// looking for a cerrtain one - we need to eliminate the span where someone
					// could
					// be on both sides of the permission line
					final var userJoin = principal.join(PssUserPrincipal_.user, JoinType.INNER);

					final var principalJoin = principal.join(PssUserPrincipal_.principal, JoinType.INNER);
					// The roles join is on the principal side, so a role held by a group reaches
					// the user through that group's principal row; unlike the group filter, a
					// user's own row is not excluded here.
					final var roleJoin = principalJoin.join(PssUserOrGroup_.roles, JoinType.INNER);
					subquery.select(principal.get(PssUserPrincipal_.userId)).where(
							userJoin.get(PssUserOrGroup_.id).equalTo(root.get(PssUserOrGroup_.id)),
							roleJoin.get(PssRole_.id).in(roleId)

					);
					predicates.add(builder.exists(subquery));
				}
			}
		}
	}

}
