/*
 * Creates and saves one RecordingReviewUserReviewCycle for each supervisor key of the given
 * relations map, all tied to the given cycle, and returns them keyed by supervisor so the caller
 * can attach per-recording reviews. It uses its own repository from the factory, not a shared
 * context, and calls saveChanges before returning, so these rows are saved separately from the
 * caller's allocations.
 */
package com.albenex.pss.manager.logic.recordingreview.recordingallocations.services;

import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewUserReviewCycle;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.RecordingReviewUserReviewCycleRepository;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class UserReviewCycleServiceImpl implements UserReviewCycleService {

	private final EntityRepositoryFactory entityRepositoryFactory;

	public UserReviewCycleServiceImpl(EntityRepositoryFactory entityRepositoryFactory) {
		this.entityRepositoryFactory = entityRepositoryFactory;
	}

	@Override
	public Map<PssUserOrGroup, RecordingReviewUserReviewCycle> populateSupervisorToUserReviewCycleMap(
		Map<PssUserOrGroup, Set<PssUserOrGroup>> supervisorsToSupervisees,
		RecordingReviewCycle activeCycle
	) {
		try (
			RecordingReviewUserReviewCycleRepository userReviewCycleRepo =
				entityRepositoryFactory.create(RecordingReviewUserReviewCycleRepository.class)
		) {
			Map<PssUserOrGroup, RecordingReviewUserReviewCycle> supervisorToUserReviewCycleMap = new HashMap<>();
			for (PssUserOrGroup supervisor : supervisorsToSupervisees.keySet()) {
				RecordingReviewUserReviewCycle userReviewCycle =
					new RecordingReviewUserReviewCycle(supervisor, activeCycle);
				// The timestamp is taken per iteration, so entries in one call may carry slightly
				// different times.
				Date now = new Date();
				userReviewCycle.setLastModifiedTimestamp(now);
				userReviewCycleRepo.save(userReviewCycle);
				supervisorToUserReviewCycleMap.put(supervisor, userReviewCycle);
			}
			// All rows are saved in one call after the loop; an empty supervisor map creates no
			// rows and returns an empty map.
			userReviewCycleRepo.saveChanges();
			return supervisorToUserReviewCycleMap;
		}
	}
}
