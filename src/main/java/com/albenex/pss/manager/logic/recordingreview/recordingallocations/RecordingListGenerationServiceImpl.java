/*
 * Allocates recordings to supervisors for the latest review cycle. It loads flattened
 * supervisor–supervisee relations and turns the cycle config into a recording filter. It then has
 * the eligible-recording repository populate a pool for the cycle and draws from that pool in
 * rounds, giving each non-exhausted supervisor at most one recording per round, up to the cycle
 * target. Each successful draw adds the recording ID to the returned map and creates a PENDING
 * RecordingReview under that supervisor's user review cycle. The cycle, review and
 * eligible-recording repositories share one context, which is saved once, after all rounds and the
 * exhaustion audit.
 */
package com.albenex.pss.manager.logic.recordingreview.recordingallocations;

import com.albenex.pss.manager.db.dao.RecordingReviewEligibleRecordingDao;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.logic.recordingreview.recordingallocations.services.ExpressionParserProvider;
import com.albenex.pss.manager.logic.recordingreview.recordingallocations.services.SupervisorSuperviseeRelations;
import com.albenex.pss.manager.logic.recordingreview.recordingallocations.services.SupervisorSuperviseeRelationsService;
import com.albenex.pss.manager.logic.recordingreview.recordingallocations.services.UserReviewCycleService;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewAuditService;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.recordingreview.RecordingReview;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewUserReviewCycle;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.RecordingReviewCycleRepository;
import com.albenex.pss.manager.repositories.RecordingReviewEligibleRecordingRepository;
import com.albenex.pss.manager.repositories.RecordingReviewRepository;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewState;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Implementation of {@link RecordingListGenerationService}.
 *
 * The cycle, review and eligible recording repositories share a single context so that all
 * allocations are saved together.
 */
@Component
public class RecordingListGenerationServiceImpl implements RecordingListGenerationService {

	private final EntityRepositoryFactory entityRepositoryFactory;
	private final SupervisorSuperviseeRelationsService supervisorSuperviseeRelationsService;
	private final UserReviewCycleService userReviewCycleService;
	private final ExpressionParserProvider expressionParserProvider;
	private final RecordingReviewAuditService recordingReviewAuditService;
	private final Log log;

	public RecordingListGenerationServiceImpl(
		EntityRepositoryFactory entityRepositoryFactory,
		SupervisorSuperviseeRelationsService supervisorSuperviseeRelationsService,
		UserReviewCycleService userReviewCycleService,
		ExpressionParserProvider expressionParserProvider,
		RecordingReviewAuditService recordingReviewAuditService,
		FactoriesConfiguration.LogFactory logFactory
	) {
		this.entityRepositoryFactory = entityRepositoryFactory;
		this.supervisorSuperviseeRelationsService = supervisorSuperviseeRelationsService;
		this.userReviewCycleService = userReviewCycleService;
		this.expressionParserProvider = expressionParserProvider;
		this.recordingReviewAuditService = recordingReviewAuditService;
		this.log = logFactory.create(RecordingListGenerationServiceImpl.class);
	}

	/**
	 * @return Map linking each supervisor to a list of recording IDs that they should review.
	 */
	@Override
	public Map<PssUserOrGroup, List<UUID>> generateRecordingList(RecordingReviewCycleConfig recordingReviewConfig) {
		// Relations are recomputed on every call; if either the supervisee set or the supervisor
		// map is empty, an empty map is returned before any repository is opened.
		SupervisorSuperviseeRelations supervisorSuperviseeRelations = supervisorSuperviseeRelationsService.getSupervisorSuperviseeRelations();
		if (CollectionUtil.isEmpty(supervisorSuperviseeRelations.allFlattenedSupervisees()) ||
			supervisorSuperviseeRelations.supervisorsToSupervisees().isEmpty()) {
			log.info("No supervisors or supervisees found for review cycle with config: %s", recordingReviewConfig);
			return Collections.emptyMap();
		}
		// One filter covers every supervisee of every supervisor, so the pool spans all of them;
		// narrowing to a single supervisor's supervisees happens later, at draw time.
		ArrayList<PssUserOrGroup> flattenedSuperviseesList =
			new ArrayList<>(supervisorSuperviseeRelations.allFlattenedSupervisees());
		VideoFileFilter filter = getVideoFileFilter(recordingReviewConfig, flattenedSuperviseesList);

		Map<PssUserOrGroup, List<UUID>> supervisorToSelectedRecordings = new HashMap<>();
		// The inner repositories close before the shared factory; an early return inside skips
		// saveChanges, so nothing created through these repositories is saved on that path.
		try (EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext sharedContextFactory = entityRepositoryFactory.toFactoryWithSharedContext()) {
			try (
				RecordingReviewCycleRepository cycleRepo = sharedContextFactory.create(RecordingReviewCycleRepository.class);
				RecordingReviewRepository recordingReviewRepo = sharedContextFactory.create(RecordingReviewRepository.class);
				RecordingReviewEligibleRecordingRepository eligibleRecordingRepo =
					sharedContextFactory.create(RecordingReviewEligibleRecordingRepository.class)
			) {
				// The latest cycle is treated as the active one; when there is none, the method
				// returns before user review cycles or the eligible pool are created.
				RecordingReviewCycle activeCycle = cycleRepo.getLatestReviewCycle();

				if (activeCycle == null) {
					log.warn("No active recording review cycle found. Cannot persist recording allocations.");
					return Collections.emptyMap();
				}

				// This call saves one user review cycle per supervisor through its own repository,
				// outside the shared context, and the returned map supplies the parent for every
				// RecordingReview created in the rounds.
				Map<PssUserOrGroup, RecordingReviewUserReviewCycle> supervisorToUserReviewCycleMap =
					userReviewCycleService.populateSupervisorToUserReviewCycleMap(
						supervisorSuperviseeRelations.supervisorsToSupervisees(),
						activeCycle
					);

				Map<PssUserOrGroup, Set<Long>> supervisorToSuperviseeIds =
					supervisorSuperviseeRelationsService.getSupervisorToSuperviseeIds(supervisorSuperviseeRelations);

				// The count is only logged; the rounds below run even when it is zero, in which
				// case every supervisor is marked exhausted in round 0.
				int count = eligibleRecordingRepo.populateEligibleRecordings(activeCycle, filter);
				log.info("Populated %s eligible recording(s) for review cycle %s", count, activeCycle.getId());

				int activeCycleTarget = activeCycle.getCycleTarget();
				Set<PssUserOrGroup> exhaustedSupervisors = new HashSet<>();
				// Rounds interleave supervisors instead of filling one at a time; e.g. with target
				// 3, A's supervisees having 1 eligible recording and B's having 5: round 0 gives A
				// and B one each, round 1 marks A exhausted and gives B one, round 2 skips A and
				// gives B one, so A ends with 1 and B with 3.
				for (int roundCount = 0; roundCount < activeCycleTarget; roundCount++) {
					boolean wasAssignedThisRound = assignRecordingsToSupervisorsRound(
						supervisorToSuperviseeIds,
						exhaustedSupervisors,
						eligibleRecordingRepo,
						activeCycle,
						supervisorToSelectedRecordings,
						supervisorToUserReviewCycleMap,
						recordingReviewRepo
					);

					// This stops early once every supervisor is exhausted; a target of 0 runs no
					// rounds and yields an empty result.
					if (!wasAssignedThisRound) {
						//No supervisor received a recording this round, so all are exhausted.
						break;
					}
				}
				// Only the number of exhausted supervisors is audited; a supervisor who reached
				// the target is never added, because no draw is attempted for them after the last
				// round.
				auditExhaustedSupervisors(exhaustedSupervisors, activeCycle.getStartTimestamp());
				sharedContextFactory.saveChanges();
			}
		}
		return supervisorToSelectedRecordings;
	}

	/**
	 * Execute a single allocation round across all supervisors.
	 */
	private boolean assignRecordingsToSupervisorsRound(
		Map<PssUserOrGroup, Set<Long>> supervisorToSuperviseeIds,
		Set<PssUserOrGroup> exhaustedSupervisors,
		RecordingReviewEligibleRecordingRepository eligibleRecordingRepo,
		RecordingReviewCycle activeCycle,
		Map<PssUserOrGroup, List<UUID>> supervisorToSelectedRecordings,
		Map<PssUserOrGroup, RecordingReviewUserReviewCycle> supervisorToUserReviewCycleMap,
		RecordingReviewRepository recordingReviewRepo
	) {
		// This is true when at least one supervisor received a recording this round; the caller
		// uses false to end the rounds.
		boolean wasAssignedThisRound = false;
		for (Map.Entry<PssUserOrGroup, Set<Long>> entry : supervisorToSuperviseeIds.entrySet()) {
			PssUserOrGroup supervisor = entry.getKey();
			// Exhausted supervisors are skipped so that no further draw queries run for them.
			if (exhaustedSupervisors.contains(supervisor)) {
				continue;
			}
			Set<Long> operatorIds = entry.getValue();
			RecordingReviewEligibleRecordingDao.EligibleRecordingRow result =
				eligibleRecordingRepo.drawEligibleRecordingForOperators(activeCycle, operatorIds);
			// A null draw marks the supervisor exhausted for the rest of the call; recordings
			// already assigned to them stay in the result.
			if (result == null) {
				exhaustedSupervisors.add(supervisor);
				log.info("No eligible recording remaining for supervisor %s", supervisor);
				continue;
			}
			// A map entry is created only on the first successful draw, so supervisors who never
			// get a recording are absent from the returned map.
			supervisorToSelectedRecordings.computeIfAbsent(entry.getKey(), group -> new ArrayList<>()).add(result
				.recordingIdentifier);
			// Both maps are keyed by the same supervisorsToSupervisees keys, so each supervisor
			// drawn here has a user review cycle entry.
			RecordingReview review = new RecordingReview(supervisorToUserReviewCycleMap.get(supervisor));
			review.setRecordingIdentifier(result.recordingIdentifier);
			Date now = new Date();
			review.setLastModifiedTimestamp(now);
			review.setState(RecordingReviewState.PENDING);
			// The review is created through the shared-context repository and is saved by the
			// caller's single saveChanges.
			recordingReviewRepo.createRecordingReview(review);
			wasAssignedThisRound = true;
		}
		return wasAssignedThisRound;
	}

	/**
	 * The operators field is the full flattened supervisee list, and reviewed recordings are
	 * always excluded from the pool.
	 */
	private VideoFileFilter getVideoFileFilter(
		RecordingReviewCycleConfig reviewCycleConfig,
		List<PssUserOrGroup> operators
	) {
		VideoFileFilter filter = new VideoFileFilter();
		filter.minRecordingDuration = reviewCycleConfig.minRecordingDuration;
		filter.maxRecordingDuration = reviewCycleConfig.maxRecordingDuration;
		filter.operators = operators;
		// An empty advanced filter gives no expression; a parse failure also yields null, so an
		// unparsable filter leaves only the duration and operator limits instead of aborting the
		// allocation.
		filter.expression = StringUtil.isEmpty(reviewCycleConfig.advancedFilter)
			? null
			: parseAdvancedFilter(reviewCycleConfig.advancedFilter);
		filter.excludeReviewedRecordings = true;
		return filter;
	}

	private Expression parseAdvancedFilter(String advancedFilter) {
		try {
			// The predicate passes every field, so the expression may reference any custom field
			// in the recording review family.
			return expressionParserProvider.tryParseAdvancedFilter(advancedFilter, field -> true);
		}
		catch (Exception e) {
			log.error(e, "Failure parsing filter expression %s, could not apply filter", advancedFilter);
			return null;
		}
	}

	/**
	 * No audit entry is written when every supervisor reached the target.
	 */
	private void auditExhaustedSupervisors(Set<PssUserOrGroup> exhaustedSupervisors, Date cycleStartDate) {
		if (CollectionUtil.isEmpty(exhaustedSupervisors)) {
			return;
		}

		recordingReviewAuditService.logAllocationLessThanGoal(exhaustedSupervisors.size(), cycleStartDate);
	}
}
