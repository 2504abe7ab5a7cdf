package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.RequestAbortListener;
import com.albenex.pss.manager.logic.ccvault.exception.UploadAbandonedException;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

public class CCVaultChunkUploadScheduler
{
	private final Log LOG = Log.makeLog();

	public final int maxJobChunks;

	private final PriorityBlockingQueue<CCVaultPrioritisedChunk> chunks  = new PriorityBlockingQueue<CCVaultPrioritisedChunk>();

	private final PriorityQueue<UploadJob> queuedJobs = new PriorityQueue<UploadJob>();
	private final List<ExportJob> runningJobs = new ArrayList<ExportJob>();

	private final Semaphore chunkProcessLock;

	// When notifying the chunk processor that a batch of chunks are abandoned,
	// we need to know which jobs those chunks are associated with.
	private final List<RequestAbortListener> abortListeners = new ArrayList<RequestAbortListener>();


	private final ExecutorService scheduler;

	private final ExecutorService chunkExecutorService;

	private boolean shutdown;

	// Job that has been started but has not yet added any chunks. While set,
	// only a job with higher priority than all running jobs may be started.
	private ExportJob waitingForJobToAddChunks;


	private CCVaultChunkUploadScheduler(final ExecutorService scheduler, final ExecutorService chunkExecutorService, final int maxJobChunks)
	{
		this.scheduler = scheduler;
		this.chunkExecutorService = chunkExecutorService;

		this.maxJobChunks = maxJobChunks;

		// Each permit is one chunk upload in flight. A permit is taken before a chunk is dequeued
		// and handed back by the chunk's completion callback, so at most maxJobChunks uploads run
		// at once.
		this.chunkProcessLock = new Semaphore(maxJobChunks);
	}

	public static CCVaultChunkUploadScheduler create(final int maxConcurrentChunks)
	{
		final ExecutorService scheduler = ThreadUtil.newSingleThreadExecutor("upload_scheduler", 0L);

		final ThreadUtil.NamedThreadFactory threadFactory = new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("chunk_uploader", false), true, 0L);
		final ExecutorService chunkExecutorService = Executors.newFixedThreadPool(maxConcurrentChunks, threadFactory);

		final CCVaultChunkUploadScheduler ccVaultChunkUploadScheduler = new CCVaultChunkUploadScheduler(scheduler, chunkExecutorService, maxConcurrentChunks);

		scheduler.submit(ccVaultChunkUploadScheduler::run);

		return ccVaultChunkUploadScheduler;
	}

	void addRequestAbortListener(final RequestAbortListener listener)
	{
		synchronized (this.abortListeners)
		{
			this.abortListeners.add(listener);
		}
	}

	void removeRequestAbortListener(final RequestAbortListener listener)
	{
		synchronized (this.abortListeners)
		{
			this.abortListeners.remove(listener);
		}
	}

	public void shutdown()
	{
		shutdown = true;
		ThreadUtil.interruptThreads("upload_scheduler");
		scheduler.shutdownNow();
		chunkExecutorService.shutdownNow();
	}

	public synchronized void addChunks(final ExportJob job, final List<CCVaultPrioritisedChunk> chunks)
	{
		LOG.info("Adding %d new chunks for job (%s) : %s", chunks.size(), job.getSignature(), chunks.stream().map(c -> c.priority.name()).collect(Collectors.joining(", ")));

		this.chunks.addAll(chunks);

		if (job == this.waitingForJobToAddChunks)
		{
			this.waitingForJobToAddChunks = null;
		}

		maybeWantNewJob();
	}

	public void run()
	{
		LOG.info("Running chunk upload scheduler.");

		while (!this.shutdown)
		{
			try
			{
				LOG.info("Waiting for free chunk process  ( %d free / %d chunks in queue)",
					this.chunkProcessLock.availablePermits(),
					countChunks(),
					this.chunks.stream().map(c -> c.priority.name()).collect(Collectors.joining(", ")));

				// The permit is taken before waiting for a chunk, so a chunk abandoned while this
				// thread waits is skipped here instead of leaving a permit that can never be
				// released.
				this.chunkProcessLock.acquire();

				if (this.shutdown)
				{
					return;
				}

				LOG.info("Waiting for chunk");

				CCVaultPrioritisedChunk nextChunk = null;

				do
				{
					nextChunk = getNextChunk();

					if (this.shutdown)
					{
						break;
					}

					// Abandoned chunks are dropped and the loop takes another while still holding
					// the same permit.
					if (nextChunk.abandoned)
					{
						LOG.info("Chunk was abandoned. Waiting for another.");
					}

					// Check if the chunk has been abandoned. We should have acquired a lock above in order
					// that we can safely do this.  If we lock later, the chunk might get abandoned while
					// we are in the lock queue, losing our lock eventually but not being able to release it.
				}
				while (nextChunk.abandoned);

				if (this.shutdown)
				{
					return;
				}

				LOG.info("Submitting chunk for upload : " + nextChunk.priority);

				final CCVaultPrioritisedChunk finalChunk = nextChunk;

				this.chunkExecutorService.submit(() ->
				{
					// The permit is released through the callback given to the chunk, not when
					// this lambda returns, so the slot stays held for as long as the chunk says it
					// is busy.
					finalChunk.run(this.chunkProcessLock::release);
				});

				// Taking a chunk may bring the queue down to the threshold, so this checks whether
				// another job should start.
				maybeWantNewJob();
			}
			catch (final InterruptedException ie)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	private CCVaultPrioritisedChunk getNextChunk() throws InterruptedException
	{
		// Wait until we have a chunk to handle.
		return this.chunks.take();
	}

	private synchronized void maybeWantNewJob()
	{
		// New jobs are only considered while the queued chunk count is at most maxJobChunks. For
		// example, with 4 permits and 5 queued chunks, no job starts until a chunk is taken.
		if (countChunks() <= this.maxJobChunks)
		{
			final UploadJob nextJob = this.queuedJobs.peek();

			if (nextJob == null)
			{
				return;
			}

			// Only jump the queue for higher priority than anything currently running.
			final boolean newJobHasHigherPriorityThanRunningJobs = isHigherPriorityThanRunningJobs(nextJob.job);

			// Wait for a job if :-
			// 1. We're already waiting one.
			// 2. The job at the front of the queue doesn't have higher priority than the running jobs.
			if (this.waitingForJobToAddChunks != null && (!newJobHasHigherPriorityThanRunningJobs))
			{
				LOG.info("Waiting for process to start.");
				return;
			}

			LOG.info("Considering a new job for processing");
			final UploadJob queuedJob = this.queuedJobs.poll();

			if (queuedJob != null)
			{
				this.runningJobs.add(queuedJob.job);

				LOG.info("Processing new job : %s (%s)", queuedJob.job.getSignature(), queuedJob.job.getPriority());

				// No further job is started until the just started job has added chunks. The marker
				// is set before the job starts, as its start may already add chunks or finish it.
				if (this.waitingForJobToAddChunks == null)
				{
					this.waitingForJobToAddChunks = queuedJob.job;
				}

				// The finish callback clears the waiting marker as well, so a job that finishes
				// without adding chunks does not block later jobs.
				queuedJob.startJob(() ->
				{
					if (this.waitingForJobToAddChunks == queuedJob.job)
					{
						this.waitingForJobToAddChunks = null;
					}

					jobFinished(queuedJob.job);
				});
			}
		}

		LOG.info("Queued Jobs : %d (%s)   Running Jobs : %d (%s)",
				this.queuedJobs.size(),
				this.queuedJobs.stream().map(c -> c.job.getPriority().name()).collect(Collectors.joining(", ")),
				this.runningJobs.size(),
				this.runningJobs.stream().map(c -> c.getPriority().name()).collect(Collectors.joining(", ")));

	}

	private synchronized boolean isHigherPriorityThanRunningJobs(final ExportJob job)
	{
		for (final ExportJob currentJob : this.runningJobs)
		{
			// Equal priority counts as not higher, so a job can only jump the queue by strictly
			// outranking every running job. With no running jobs this returns true.
			if (currentJob.getPriority().compareTo(job.getPriority()) >= 0)
			{
				return false;
			}
		}

		return true;
	}

	private synchronized void jobFinished(final ExportJob job)
	{
		LOG.info("Removing finished job : %s", job.getSignature());

		this.runningJobs.remove(job);

		maybeWantNewJob();
	}

	public synchronized void abandonUpload(final ExportJob job)
	{
		LOG.info("Abandoning upload for job %s", job.getSignature());

		this.runningJobs.remove(job);

		// Queued entries are matched by id rather than by object identity, so any UploadJob
		// wrapping the same export job is removed.
		this.queuedJobs.removeIf(queuedJob -> queuedJob.job.getId().equals(job.getId()));

		synchronized(this.abortListeners)
		{
			// Listeners are iterated over a copy, because abort may lead to
			// removeRequestAbortListener being called while the list is in use.
			final ArrayList<RequestAbortListener> listenersCopy = new ArrayList<RequestAbortListener>(this.abortListeners);

			listenersCopy.forEach(listener ->
			{
				if (job.getId().longValue() == listener.getJobId())
				{
					LOG.info("Aborting chunk upload (%s) for job %s", listener.getId(), job.getSignature());
					listener.abort(new UploadAbandonedException());
				}
			});
		}
	}

	/**
	 * This is not synchronized. PriorityBlockingQueue.size is thread safe, but the value can
	 * change immediately after it is read.
	 */
	int countChunks()
	{
		return this.chunks.size();
	}

	public synchronized UploadJob registerExportJob(final ExportJob job, final Runnable startCallback)
	{
		LOG.info("Registered job : %s (%s)", job.getSignature(), job.getPriority());

		// Ensure that all jobs get added to the priority queue even
		// if they can't do anything immediately.
		final UploadJob uploadJob = new UploadJob(job, startCallback);
		// Jobs are always queued first. Whether this one starts now is left to maybeWantNewJob,
		// which also applies the priority rules.
		this.queuedJobs.add(uploadJob);

		maybeWantNewJob();

		return uploadJob;
	}


	public static class UploadJob implements Comparable<UploadJob>
	{
		public final Runnable jobStarted;
		private Runnable jobFinished;
		public ExportJob job;

		public UploadJob(final ExportJob job, final Runnable jobStarted)
		{
			this.job = job;
			this.jobStarted = jobStarted;
		}

		/**
		 * The order is highest priority first, then earliest creation time, then lowest id. Two
		 * jobs compare equal only if all three match, which is consistent with equals.
		 */
		@Override
		public int compareTo(final UploadJob other)
		{
			// Reverse the comparison to make higher priority jobs come first.
			int cmp = other.job.getPriority().compareTo(this.job.getPriority());

			if (cmp != 0)
			{
				return cmp;
			}

			// FIFO
			cmp = this.job.getJobCreationTimeStamp().compareTo(other.job.getJobCreationTimeStamp());

			if (cmp != 0)
			{
				return cmp;
			}

			// Tie-break on id.
			return this.job.getId().compareTo(other.job.getId());
		}

		@Override
		public boolean equals(final Object obj)
		{
			if (obj == null) return false;
			if (!(obj instanceof UploadJob)) return false;

			final UploadJob other = (UploadJob)obj;

			return this.job.getPriority() == other.job.getPriority()
				&& ObjectUtil.areEqual(this.job.getJobCreationTimeStamp(), other.job.getJobCreationTimeStamp())
				&& ObjectUtil.areEqual(this.job.getId(), other.job.getId());
		}

		@Override
		public int hashCode()
		{
			return ObjectUtil.hashCode(this.job.getId(), this.job.getPriority(), this.job.getJobCreationTimeStamp());
		}

		/**
		 * The finish callback is stored before jobStarted runs, so finish() works even if it is
		 * called from inside jobStarted.
		 */
		public void startJob(final Runnable jobFinished)
		{
			this.jobFinished = jobFinished;
			this.jobStarted.run();
		}

		/**
		 * Calling this before startJob does nothing.
		 */
		public void finish()
		{
			if (this.jobFinished != null)
			{
				this.jobFinished.run();
			}
		}
	}
}
