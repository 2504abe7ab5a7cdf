/*
 * Reacts to server configuration changes that carry a recording review cycle config with the
 * start-new-cycle flag set. After construction, init adds this instance to the server listener
 * set. When the config is enabled, the latest cycle is cancelled, with an early-end audit entry if
 * it was STARTED, and a new cycle with dates computed from the config is saved through the same
 * repository. The scheduler is told of the change whether or not the config is enabled. Events
 * without the config, or without the flag, are ignored entirely.
 */
package com.albenex.pss.manager.logic.recordingreview;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.db.dao.ReviewCycleDao;
import com.albenex.pss.manager.logic.recordingreview.reviewcyclescheduler.RecordingReviewCycleScheduler;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewAuditService;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewCycleDateHelper;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReviewCycleRepository;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import jakarta.annotation.PostConstruct;

import java.util.Date;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * Filters all {@link ConfigChangeInfo} events and performs actions when a relevant change is made to the recording review configuration
 */
@Component
public class RecordingReviewCycleUpdatedListener implements PssServerListener.ConfigChangeListener {

	private final EntityRepositoryFactory entityRepositoryFactory;
	private final PssServerListenerSet serverListeners;
	private final Log log;
	private final RecordingReviewCycleScheduler scheduler;
	private final RecordingReviewAuditService recordingReviewAuditService;
	
	public RecordingReviewCycleUpdatedListener(final EntityRepositoryFactory entityRepositoryFactory,
			final Supplier<PssServerListenerSet> serverListenersProvider,
			final FactoriesConfiguration.LogFactory logFactory,
			final RecordingReviewCycleScheduler scheduler,
			final RecordingReviewAuditService recordingReviewAuditService) {
		this.entityRepositoryFactory = entityRepositoryFactory;
		// The set is fetched from the provider once, at construction, and kept in the field.
		this.serverListeners = serverListenersProvider.get();
		this.log = logFactory.create(RecordingReviewCycleUpdatedListener.class);
		this.scheduler = scheduler;
		this.recordingReviewAuditService = recordingReviewAuditService;
	}

	@PostConstruct
	public void init() {
		// Runs after dependency injection. This call is what adds the listener to the set.
		serverListeners.addServerListener(this);
	}
	
	@Override
	public void configurationChanged(final ConfigChangeInfo changes) {
		// All three checks come before the dereferences below. A null change entry, a null config
		// or a false flag skips the event entirely, including the scheduler update.
		if (changes.recordingReviewCycleConfigChanged != null &&
				changes.recordingReviewCycleConfigChanged.config != null && 
				changes.recordingReviewCycleConfigChanged.shouldStartNewCycle) {
			
			// review config has been updated.
			// We need to:
			// - if the config is enabled, create a new cycle based on the config
			// - update the scheduler for the changed config
			if (changes.recordingReviewCycleConfigChanged.config.isEnabled) {
				log.info("Recording review config updated. Creating a new review cycle.");
				// A disabled config creates no cycle and cancels nothing, but still reaches the
				// scheduler update below.
				createNewCycleFromConfig(changes.recordingReviewCycleConfigChanged.config);
			}
			
			// Update scheduled actions to reflect configuration changes
			scheduler.onReviewCycleConfigUpdated();
		}
	}

	/**
	 * Cancels the latest review cycle and creates a new review cycle based on the given config
	 */
	private void createNewCycleFromConfig(final RecordingReviewCycleConfig cycleConfig) {
		try (ReviewCycleRepository repo = entityRepositoryFactory.create(ReviewCycleRepository.class)) {
			// cancel the latest cycle
			final ReviewCycleDao.ReviewCycleWithCounts previousCycleWithCounts = repo.getLatestReviewCycleWithCounts();
			// Only the single latest cycle is touched. When there is none, the new cycle is simply
			// saved.
			if (previousCycleWithCounts != null) {
				final ReviewCycle cycle = previousCycleWithCounts.reviewCycle();
				// Only a STARTED cycle is audited as ended early, passing its completed count. A
				// cycle in any other status is cancelled with no audit entry.
				if (cycle.getCycleStatus() == CycleStatus.STARTED) {
					log.info("Ending previous cycle '%s -> %s' early due to new cycle triggered by configuration change",
							cycle.getScheduledStart(), cycle.getScheduledEnd());
					recordingReviewAuditService.logCycleEnd(cycle.getScheduledStart(), previousCycleWithCounts.completed(), true);
				}
				// The latest cycle is set to CANCELLED whatever its status, before the new cycle
				// is saved through the same repository.
				cycle.setCycleStatus(CycleStatus.CANCELLED);
			}
			
			// create new cycle
			final ReviewCycle newCycle = getReviewCycleFromConfig(cycleConfig);
			repo.save(newCycle);
			// One saveChanges call on this repository covers both the new cycle and the cancelled
			// status.
			repo.saveChanges();
		}
	}

	/**
	 * Builds a new review cycle with the start and end dates computed from the given config
	 */
	private ReviewCycle getReviewCycleFromConfig(final RecordingReviewCycleConfig cycleConfig) {
		// The start day is derived from the cycle type together with the week and month day
		// settings.
		final int startDay = RecordingReviewCycleDateHelper.getStartDay(cycleConfig.cycleType, cycleConfig.startDayOfWeek, cycleConfig.startDayOfMonth);
		
		final Date cycleStartDate = RecordingReviewCycleDateHelper.computeNextCycleStartDate(cycleConfig.cycleStartDate, cycleConfig.cycleType, startDay);
		// The end date is computed from the computed start, not the configured start, so the
		// cycle's length follows cycleType and cycleFrequency from that start.
		final Date cycleEndDate = RecordingReviewCycleDateHelper.computeNextCycleEndDate(cycleStartDate, cycleConfig.cycleType, cycleConfig.cycleFrequency);
		
		return new ReviewCycle(cycleStartDate, cycleEndDate);
	}
}
