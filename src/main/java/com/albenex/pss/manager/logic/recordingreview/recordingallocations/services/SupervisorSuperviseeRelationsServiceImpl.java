package com.albenex.pss.manager.logic.recordingreview.recordingallocations.services;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.logic.authentication.RoleLogic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserAndGroupRepository;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Default implementation for {@link SupervisorSuperviseeRelationsService}.
 */
@Component
public class SupervisorSuperviseeRelationsServiceImpl implements SupervisorSuperviseeRelationsService {
	private final RoleLogic roleLogic;
	private final UserAndGroupLogic userAndGroupLogic;
	private final EntityRepositoryFactory entityRepositoryFactory;
	private final Log log;

	public SupervisorSuperviseeRelationsServiceImpl(
		RoleLogic roleLogic,
		UserAndGroupLogic userAndGroupLogic,
		EntityRepositoryFactory entityRepositoryFactory,
		FactoriesConfiguration.LogFactory logFactory
	) {
		this.roleLogic = roleLogic;
		this.userAndGroupLogic = userAndGroupLogic;
		this.entityRepositoryFactory = entityRepositoryFactory;
		this.log = logFactory.create(SupervisorSuperviseeRelationsServiceImpl.class);
	}

	@Override
	public SupervisorSuperviseeRelations getSupervisorSuperviseeRelations() {
		SupervisorSuperviseeRelations supervisorSuperviseeRelations = initializeSupervisorSuperviseeRelations();
		boolean areMoreSupervisors = true;
		int batchStartIndex = 0;
		// Batches are fetched by offset until an empty batch comes back; that final empty batch
		// still passes through populate harmlessly as a no-op.
		while (areMoreSupervisors) {
			List<PssUserOrGroup> supervisorsBatch = getSupervisorBatch(batchStartIndex);
			int batchSize = supervisorsBatch.size();
			areMoreSupervisors = !CollectionUtil.isEmpty(supervisorsBatch);
			batchStartIndex += batchSize;
			log.info("Processing batch of size %s (%s total)", batchSize, batchStartIndex);
			populateSupervisorsToSupervisees(supervisorsBatch, supervisorSuperviseeRelations);
		}
		log.info(
			"Successfully retrieved %s supervisors and %s supervisees",
			supervisorSuperviseeRelations.supervisorsToSupervisees().size(),
			supervisorSuperviseeRelations.allFlattenedSupervisees().size()
		);
		return supervisorSuperviseeRelations;
	}

	/**
	 * Convert mapping of supervisors to supervisees to use supervisee entity IDs instead of PssUserOrGroup.
	 */
	@Override
	public Map<PssUserOrGroup, Set<Long>> getSupervisorToSuperviseeIds(SupervisorSuperviseeRelations supervisorSuperviseeRelations) {
		return supervisorSuperviseeRelations
			.supervisorsToSupervisees()
			.entrySet()
			.stream()
			.collect(Collectors.toMap(Map.Entry::getKey,
				entry ->
					entry.getValue().stream()
						.map(SerializableReplicatableHibernateEntity::getId)
						.collect(Collectors.toSet()))
			);
	}

	private SupervisorSuperviseeRelations initializeSupervisorSuperviseeRelations() {
		Map<PssUserOrGroup, Set<PssUserOrGroup>> supervisorsToSupervisees = new HashMap<>();
		Set<PssUserOrGroup> allFlattenedSupervisees = new HashSet<>();
		Map<PssUserOrGroup, Set<PssUserOrGroup>> groupToMembersCache = new HashMap<>();
		return new SupervisorSuperviseeRelations(supervisorsToSupervisees, allFlattenedSupervisees, groupToMembersCache);
	}

	private List<PssUserOrGroup> getSupervisorBatch(int batchStartIndex) {
		try (PssUserAndGroupRepository repo = entityRepositoryFactory.createReadOnly(PssUserAndGroupRepository.class)) {
			// Batches of 500 keep each read bounded; e.g. 1200 supervisors take reads at offsets
			// 0, 500, 1000 and a final empty read at 1200.
			int batchSizeLimit = 500;
			// Role IDs are looked up again for each batch, so a role change between batches can
			// shift offsets.
			List<List<Long>> rolesWithPermission =
				roleLogic.findRoleIdsWithPermissions(PssPermission.RANDOM_REVIEW);
			return repo.getSupervisorBatch(batchStartIndex, batchSizeLimit, rolesWithPermission);
		}
	}

	/**
	 * Populate {@link SupervisorSuperviseeRelations} with supervision data from a batch of supervisors.
	 * Entity class {@link PssUserOrGroup} factors in groups, but in the final map of supervisors and their
	 * supervisees there are no supervision relations between supervising groups and supervised groups.
	 * Instead, both sides are broken down into individual users.
	 */
	private void populateSupervisorsToSupervisees(
		List<PssUserOrGroup> allSupervisors,
		SupervisorSuperviseeRelations supervisorSuperviseeRelations
	) {
		// A supervisor that is a group is never a key itself; only its individual members are.
		allSupervisors.forEach(userOrGroup -> {
			Set<PssUserOrGroup> supervisees = userOrGroup.getSupervisedUsers();
			Set<PssUserOrGroup> flattenedSupervisees = flattenSupervisees(supervisees, supervisorSuperviseeRelations.groupToMembersCache());
			// Supervisees are collected even when the supervisor maps to nobody, such as a group
			// with no members.
			supervisorSuperviseeRelations.allFlattenedSupervisees().addAll(flattenedSupervisees);
			if (userOrGroup.isUser()) {
				//Single user allocation
				supervisorSuperviseeRelations
					.supervisorsToSupervisees()
					.computeIfAbsent(userOrGroup, group -> new HashSet<>())
					.addAll(flattenedSupervisees);
			}
			if (userOrGroup.isGroup()) {
				//Supervisor is a group - map all the supervisee members against every member of the group.
				addSupervisorGroupToMap(
					userOrGroup,
					flattenedSupervisees,
					supervisorSuperviseeRelations.supervisorsToSupervisees(),
					supervisorSuperviseeRelations.groupToMembersCache()
				);
			}
		});
	}

	/**
	 * Flatten supervisee list to include all direct individual user supervisees and those contained
	 * within the supervised groups.
	 */
	private Set<PssUserOrGroup> flattenSupervisees(
		Set<PssUserOrGroup> supervisees,
		Map<PssUserOrGroup, Set<PssUserOrGroup>> groupToMembersCache
	) {
		Set<PssUserOrGroup> flattenedSupervisees = new HashSet<>();
		for (PssUserOrGroup supervisee : supervisees) {
			if (supervisee.isUser()) {
				flattenedSupervisees.add(supervisee);
				continue;
			}
			if (supervisee.isGroup()) {
				//Pull out users from group into the list.
				Set<PssUserOrGroup> groupMembers =
					groupToMembersCache.computeIfAbsent(supervisee, group -> userAndGroupLogic.flattenGroupToUsers
						(supervisee));
				flattenedSupervisees.addAll(groupMembers);
			}
		}
		return flattenedSupervisees;
	}

	/**
	 * Map every member of the supervisor group to the flattened supervisees. Group members come from either
	 * a cache or {@link UserAndGroupLogic#flattenGroupToUsers(PssUserOrGroup)}.
	 */
	private void addSupervisorGroupToMap(
		PssUserOrGroup supervisorGroup,
		Set<PssUserOrGroup> flattenedSupervisees,
		Map<PssUserOrGroup, Set<PssUserOrGroup>> supervisorsToSupervisees,
		Map<PssUserOrGroup, Set<PssUserOrGroup>> groupToMembersCache
	) {
		// Members come from the same cache used for supervisee groups, so a group that is both
		// supervisor and supervisee is flattened once.
		Set<PssUserOrGroup> flattenedSupervisors =
			groupToMembersCache.computeIfAbsent(
				supervisorGroup,
				group -> userAndGroupLogic.flattenGroupToUsers(supervisorGroup)
			);
		// Every member gets the full supervisee set; a user in two supervising groups receives the
		// union of both.
		flattenedSupervisors.forEach(supervisor -> supervisorsToSupervisees
			.computeIfAbsent(supervisor, group -> new HashSet<>())
			.addAll(flattenedSupervisees));
	}
}
