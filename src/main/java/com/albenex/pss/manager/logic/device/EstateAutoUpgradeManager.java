package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Auto upgrades for Estates and Hubs must be limited in aggregate so that the system does not
 * get overwhelmed.  The purpose of this class is to manage queued auto upgrades such that the
 * {@link #doAutoUpgrade(Object)} method gets called for queued targets with at most the
 * configured maximum number of upgrades active at once.
 */
public abstract class EstateAutoUpgradeManager<E>
{
	private class AutoUpgradeJob
	{
		String id;
		E target;
		ScheduledFuture<?> timeout;
		
		AutoUpgradeJob(String id, E target)
		{
			this.id = id;
			this.target = target;
		}
	}
	
	private static final Log LOG = Log.makeLog();

	/**
	 * Jobs are pushed at the head and taken from the tail, so queued targets start in the order
	 * they were queued.
	 */
	private final LinkedList<AutoUpgradeJob> upgradeJobs = new LinkedList<>();
	/**
	 * Holds one job per id while it is active, and currentUpgrades tracks its size; the same id
	 * queued again is dropped rather than run twice at once.
	 */
	private final HashMap<String, AutoUpgradeJob> activeUpgradeJobs = new HashMap<>();
	private final int maxUpgrades;
	protected TracingExecutor executor;
	private int currentUpgrades;
	protected final Object mutex = new Object();
	
	protected EstateAutoUpgradeManager(TracingExecutor executor, int maxUpgrades)
	{
		this.executor = executor;
		this.maxUpgrades = maxUpgrades;
	}

	public void shutdown()
	{
		synchronized (mutex) {
			
			// The timeout is set outside the mutex after the job is made active, so a job started
			// at this moment could still have a null timeout here.
			for (AutoUpgradeJob job : activeUpgradeJobs.values())
				if (job.timeout != null)
					job.timeout.cancel(false);
		}
	}	

	public void queueTargetUpgrade(String id, E target)
	{
		synchronized (mutex)
		{
			LOG.info("Queuing auto upgrade job %s", id);
			AutoUpgradeJob autoUpgradeJob = new AutoUpgradeJob(id, target);
			upgradeJobs.push(autoUpgradeJob);
		}

		tryStartNextAutoUpgrade();
	}
	
	/**
	 * Subclasses should call this method periodically.  Once a target's upgrade has finished,
	 * call {@link #upgradeComplete(String, String)} with its id and a reason.
	 */
	public void tryStartNextAutoUpgrade()
	{
		// Keeps starting jobs until the limit is reached, the time window is closed or the queue
		// runs dry. The timeout and doAutoUpgrade run outside the mutex, so subclass code never
		// runs while the lock is held.
		while (true)
		{
			AutoUpgradeJob target = null;
			
			synchronized (mutex)
			{
				if (currentUpgrades >= maxUpgrades)
				{
					if (!upgradeJobs.isEmpty())
						LOG.info("Not initiating a new auto upgrade because the system has the maximum number of active upgrades (%s/%s)", currentUpgrades, maxUpgrades);

					return;
				}

				if (!canUpgradeNow())
				{
					if (!upgradeJobs.isEmpty())
						LOG.info("Not initiating a new auto upgrade - not within time window");

					return;
				}

				// Duplicates of an active id are discarded from the queue, not requeued.
				while (!upgradeJobs.isEmpty())
				{
					target = upgradeJobs.removeLast();
					if (!activeUpgradeJobs.containsKey(target.id))
					{
						currentUpgrades++;
						activeUpgradeJobs.put(target.id, target);
						break;
					} else
					{
						if (OsUtil.RUNNING_IN_JUNIT)
							LOG.info("Not adding %s to active jobs because it is already upgrading", target.id);
						target = null;
					}
				}
			}
	
			if (target == null)
				break;
	
			String targetId = target.id;
			E targetInstance = target.target;
			// The timeout calls upgradeComplete before upgradeTimedOut, so the slot is freed and
			// the next job may start even if the timed-out upgrade is still running.
			target.timeout = executor.schedule("remove-active-upgrade", new Runnable()
			{
				@Override
				public void run()
				{
					upgradeComplete(targetId, String.format("auto upgrade job has been running for %s seconds, exceeding the maximum allowed duration", getMaximumUpgradeDurationSeconds()));
					upgradeTimedOut(targetInstance);
				}
			}, getMaximumUpgradeDurationSeconds(), TimeUnit.SECONDS);
	
			doAutoUpgrade(target.target);
		}
	}

	public void upgradeComplete(String id, String reason)
	{
		synchronized (mutex)
		{
			LOG.info("Removing %s from active upgrades: %s", id, reason);

			if (activeUpgradeJobs.containsKey(id))
			{
				LOG.info("%s was an active job", id);

				// Only ids that are still active decrement the count, so a late or repeated
				// completion cannot push it below the number of active jobs.
				currentUpgrades--;

				AutoUpgradeJob job = activeUpgradeJobs.remove(id);
				job.timeout.cancel(false);
			}
		}

		// Runs outside the mutex, because tryStartNextAutoUpgrade takes the lock itself.
		tryStartNextAutoUpgrade();
	}

	protected abstract void doAutoUpgrade(E target);

	/**
	 * Called when an upgrade does not complete within the maximum upgrade duration.
	 */
	protected abstract void upgradeTimedOut(E target);

	protected abstract boolean canUpgradeNow();
	protected abstract int getMaximumUpgradeDurationSeconds();
	
	public void unitTest_resetAutoUpgrades()
	{
		shutdown();
		
	    // These fields are reset without holding the mutex, and queued jobs are kept.
	    currentUpgrades = 0;
	    activeUpgradeJobs.clear();
	}
}
