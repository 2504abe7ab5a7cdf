/*
 * Starts a review cycle by creating one ReviewGroupCycle for every review group of every review
 * goal, then marking the cycle STARTED and writing an audit entry. startRecordingReviewCycle opens
 * an outer repository factory first, and the per-goal work in setupCyclesForGoal and the status
 * update both run while it is open. Groups are read in pages of 100, and each page is committed on
 * its own. A cycle that reports it has already been started gets no new group cycles, no status
 * change and no audit entry.
 */
package com.albenex.pss.manager.logic.recordingreview;

import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewAuditService;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReviewCycleRepository;
import com.albenex.pss.manager.repositories.ReviewGoalRepository;
import com.albenex.pss.manager.repositories.ReviewGroupCycleRepository;
import com.albenex.pss.manager.repositories.ReviewGroupRepository;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Manages the creation of a new recording review cycle
 */
@Component
public class RecordingReviewCycleStarterService {
	
	/**
	 * Created from the injected factory with this class, so trace output is attributed to the
	 * cycle starter.
	 */
	private final Log log;
	
	private final EntityRepositoryFactory entityRepositoryFactory;
	private final RecordingReviewAuditService recordingReviewAuditService;

	public RecordingReviewCycleStarterService(final FactoriesConfiguration.LogFactory logFactory,
			final EntityRepositoryFactory entityRepositoryFactory,
			final RecordingReviewAuditService recordingReviewAuditService) {
		log = logFactory.create(RecordingReviewCycleStarterService.class);
		this.entityRepositoryFactory = entityRepositoryFactory;
		this.recordingReviewAuditService = recordingReviewAuditService;
	}
	
	/**
	 * Start a new recording review cycle.
	 * 
	 * To do this
	 * - setup review group cycles for all review goals
	 * - update the cycle status to STARTED
	 * 
	 * @param cycle the cycle to start. Note the cycle will have the {@link ReviewCycle#getCycleStatus()} updated to STARTED if successful
	 * @throws IllegalArgumentException if cycle is null
	 */
	public void startRecordingReviewCycle(final ReviewCycle cycle) {
		// A null cycle is rejected before any repository is opened, so nothing is written for it.
		if (cycle == null) {
			throw new IllegalArgumentException("cycle must be non null");
		}
		
		// The outer factory is opened before the started check, so even the early return goes
		// through its saveChanges and close.
		try (EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext cycleStartTransaction =
				entityRepositoryFactory.toFactoryWithSharedOuterContext(false)) {
			// nothing to do if the cycle has already been started
			if (cycle.getHasBeenStarted()) {
				log.trace("Current cycle %s -> %s has already been started", cycle.getScheduledStart(), cycle.getScheduledEnd());
				// Commits the outer context on the early exit too, so both exit paths end it the
				// same way.
				cycleStartTransaction.saveChanges();
				return;
			}
			
			// setup the review group cycles for each review goal in the cycle
			final List<ReviewGoal> reviewGoals = getReviewGoals();
			// Goals come from a read-only repository outside this loop. Each goal pages through
			// its own groups, so a goal with no groups adds nothing.
			for (final ReviewGoal reviewGoal : reviewGoals) {
				setupCyclesForGoal(reviewGoal, cycle);
			}

			// mark the cycle as started
			try (ReviewCycleRepository reviewCycleRepository = cycleStartTransaction.create(ReviewCycleRepository.class)) {
				// The status is set on the caller's object as well as persisted, which is how the
				// caller sees STARTED. It is set only after every goal's group cycles were saved.
				cycle.setCycleStatus(CycleStatus.STARTED);
				reviewCycleRepository.update(cycle);
				reviewCycleRepository.saveChanges();
			}
			
			// audit the cycle start
			auditReviewCycleStart(cycle);
			// The outer context is committed last, after the audit entry, so this commit is the
			// final step of a start.
			cycleStartTransaction.saveChanges();
		}
	}

	/**
	 * Writes an audit entry containing details of the review cycle that has started
	 */
	private void auditReviewCycleStart(final ReviewCycle currentCycle) {
		// Only the scheduled start and end are audited, not the number of group cycles created.
		recordingReviewAuditService.logCycleStart(currentCycle.getScheduledStart(), currentCycle.getScheduledEnd());
	}
	
	/**
	 * Retrieves all review goals
	 */
	private List<ReviewGoal> getReviewGoals() {
		try (ReviewGoalRepository reviewGoalRepository = entityRepositoryFactory.createReadOnly(ReviewGoalRepository.class)) {
			return reviewGoalRepository.findAll(false);
		}
	}

	/**
	 * Creates all review group cycles for the given review goal for the given cycle
	 */
	private void setupCyclesForGoal(final ReviewGoal reviewGoal, final ReviewCycle reviewCycle) {
		// Each goal gets its own shared-context factory holding both repositories, so the group
		// query and the group cycle saves for one goal use one context.
		try (EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext repoFactory = entityRepositoryFactory.toFactoryWithSharedContext();
			ReviewGroupRepository reviewGroupRepository = repoFactory.create(ReviewGroupRepository.class);
			ReviewGroupCycleRepository reviewGroupCycleRepository = repoFactory.create(ReviewGroupCycleRepository.class)) {
			
			// Paging starts at offset 0 with size 100 and advances through getNextSpec. With 250
			// groups the batches are 100, 100, 50 and then an empty one. Only the empty batch
			// stops the loop, so a short batch still triggers one more query.
			PagedSearchSpec spec = new PagedSearchSpec(0 , 100);
			boolean processing = true;
			
			while (processing) {	
				// get next batch of review groups for current goal
				final List<ReviewGroup> reviewGroups = reviewGroupRepository.findForGoal(reviewGoal, spec);
				log.trace("Processing batch of %s review groups for review goal '%s' in cycle %s -> %s",
						reviewGroups.size(), reviewGoal.getName(), reviewCycle.getScheduledStart(), reviewCycle.getScheduledEnd());
				
				// only process next spec if this spec had some results
				processing = !reviewGroups.isEmpty();
				
				// create a review group cycle for the cycle and each review group for the goal.
				for (final ReviewGroup reviewGroup : reviewGroups) {
					ReviewGroupCycle reviewGroupCycle = new ReviewGroupCycle(reviewGoal, reviewGroup, reviewCycle);
					// One group cycle links this goal, the group and the cycle. There is no check
					// for an existing one here.
					reviewGroupCycleRepository.save(reviewGroupCycle);
				}
				
				// move to next batch
				spec = spec.getNextSpec();
				// The batch's saves are committed before the next page is read, so each page of up
				// to 100 is written on its own.
				repoFactory.saveChanges();
			}
		}
	}
	
}
