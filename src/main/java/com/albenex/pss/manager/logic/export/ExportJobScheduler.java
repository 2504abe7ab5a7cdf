package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Hands queued export jobs to the export runners: a job goes to an idle runner of its category
 * (uploads to UPLOAD runners, automatic exports to AUTO_EXPORT runners, the rest to NORMAL
 * runners; a job whose category has no runner goes to a NORMAL runner), highest priority first,
 * then oldest first. When a run ends the job's new state is stored through the export logic: an
 * export whose output still has to be uploaded goes on to UPLOADING, one whose profile awaits
 * confirmation to AWAITING_CONFIRMATION, others to SUCCEEDED; a failed run to FAILED. The
 * progress of running jobs is kept for {@link #addStatusToJob}.
 */
public class ExportJobScheduler {

    private static final Log LOG = Log.makeLog();

    /** A running job's last progress report. */
    private record RunStatus(String message, int percent) {
    }

    private final Logic logic;
    private final PssServerListenerSet listeners;
    private final List<ExportJobRunner> runners = new CopyOnWriteArrayList<>();
    /** queued jobs by id */
    private final Map<Long, ExportJob> queue = new LinkedHashMap<>();
    private final Map<Long, RunStatus> running = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile boolean shutdown;

    public ExportJobScheduler(Logic logic, PssServerListenerSet listeners) {
        this.logic = logic;
        this.listeners = listeners;
        loadQueuedJobs();
    }

    private void loadQueuedJobs() {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            for (ExportJob job : ctxt.db.exportJobs.findAll()) {
                if (!job.isDeleted() && (job.getState() == ExportJob.ExportJobState.QUEUED
                        || (job.getState() == ExportJob.ExportJobState.UPLOADING && job.getRequiresUpload()))) {
                    queue.put(job.getId(), job);
                }
            }
        } catch (RuntimeException e) {
            LOG.error(e, "Cannot load the queued export jobs");
        }
        LOG.info("%s export jobs queued", queue.size());
    }

    static ExportJobCategory categoryOf(ExportJob job) {
        if (job.getState() == ExportJob.ExportJobState.UPLOADING) {
            return ExportJobCategory.UPLOAD;
        }
        if (job.isAutomatic()) {
            return ExportJobCategory.AUTO_EXPORT;
        }
        return ExportJobCategory.NORMAL;
    }

    public void addRunner(ExportJobRunner runner) {
        runners.add(runner);
        dispatch();
    }

    /**
     * A runner has gone (e.g. its grid worker left): its job is queued again.
     */
    public void runnerGone(ExportJobRunner runner, ScheduledExecutorService cleanupExecutor) {
        runners.remove(runner);
        ExportJob job = runner.getCurrentJob();
        if (job != null) {
            running.remove(job.getId());
            LOG.info("Export runner %s gone; export %s queued again", runner, job.getSignature());
            synchronized (queue) {
                queue.put(job.getId(), job);
            }
        }
        if (cleanupExecutor != null) {
            cleanupExecutor.submit(this::dispatch);
        } else {
            dispatch();
        }
    }

    public void shutdown() {
        shutdown = true;
        for (ExportJobRunner runner : runners) {
            runner.shutdown();
        }
        runners.clear();
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * A job was added or changed: queued when it is to run, taken off the queue otherwise.
     */
    public void jobAddedOrUpdated(ExportJob job) {
        if (job == null || job.getId() == null) {
            return;
        }
        boolean toRun = !job.isDeleted() && (job.getState() == ExportJob.ExportJobState.QUEUED
                || (job.getState() == ExportJob.ExportJobState.UPLOADING && job.getRequiresUpload()));
        synchronized (queue) {
            if (toRun && !running.containsKey(job.getId())) {
                queue.put(job.getId(), job);
            } else if (!toRun) {
                queue.remove(job.getId());
            }
        }
        dispatch();
    }

    /**
     * Puts the scheduler's view of the job (queue position or run progress) on the job.
     */
    public void addStatusToJob(ExportJob job) {
        if (job == null || job.getId() == null) {
            return;
        }
        RunStatus status = running.get(job.getId());
        if (status != null) {
            job.updateProgress(status.message(), status.percent());
            return;
        }
        int position = queuePosition(job.getId());
        if (position >= 0) {
            job.updateProgress("Queued (" + (position + 1) + ")", 0);
        }
    }

    public void addStatusToJobs(List<ExportJob> jobs) {
        for (ExportJob job : jobs) {
            addStatusToJob(job);
        }
    }

    private int queuePosition(Long id) {
        List<ExportJob> ordered = orderedQueue();
        for (int i = 0; i < ordered.size(); i++) {
            if (Objects.equals(ordered.get(i).getId(), id)) {
                return i;
            }
        }
        return -1;
    }

    private List<ExportJob> orderedQueue() {
        List<ExportJob> jobs;
        synchronized (queue) {
            jobs = new ArrayList<>(queue.values());
        }
        jobs.sort(Comparator.comparing((ExportJob j) -> j.getPriority() == null ? 1 : j.getPriority().ordinal()).reversed()
                .thenComparing(ExportJob::getId));
        return jobs;
    }

    /**
     * Stops the job (a running one, or takes it off the queue); onCancelled runs once it no longer
     * runs.
     */
    public void cancelJob(ExportJob job, Runnable onCancelled) {
        synchronized (queue) {
            queue.remove(job.getId());
        }
        for (ExportJobRunner runner : runners) {
            ExportJob current = runner.getCurrentJob();
            if (current != null && Objects.equals(current.getId(), job.getId())) {
                runner.cancelJob(onCancelled);
                return;
            }
        }
        if (onCancelled != null) {
            onCancelled.run();
        }
    }

    /** Gives queued jobs to idle runners. */
    synchronized void dispatch() {
        if (shutdown) {
            return;
        }
        for (ExportJob job : orderedQueue()) {
            ExportJobRunner runner = findIdleRunner(categoryOf(job));
            if (runner == null) {
                continue;
            }
            synchronized (queue) {
                if (queue.remove(job.getId()) == null) {
                    continue;
                }
            }
            start(runner, job);
        }
    }

    private ExportJobRunner findIdleRunner(ExportJobCategory category) {
        boolean categoryHasRunner = false;
        for (ExportJobRunner r : runners) {
            if (r.getCategory() == category) {
                categoryHasRunner = true;
                if (r.isIdle()) {
                    return r;
                }
            }
        }
        if (!categoryHasRunner) {
            for (ExportJobRunner r : runners) {
                if (r.getCategory() == ExportJobCategory.NORMAL && r.isIdle()) {
                    return r;
                }
            }
        }
        return null;
    }

    private void start(ExportJobRunner runner, ExportJob job) {
        final Long id = job.getId();
        final boolean uploading = job.getState() == ExportJob.ExportJobState.UPLOADING;
        running.put(id, new RunStatus("Starting", 0));
        LOG.info("Export %s started on %s", job.getSignature(), runner);
        try {
            runner.runJob(job, new ExportJobRunProgressListener() {
                @Override
                public void jobProgress(String statusMessage, int progress) {
                    running.put(id, new RunStatus(statusMessage, progress));
                    job.updateProgress(statusMessage, progress);
                    listeners.fireExportJobUpdated(job);
                }

                @Override
                public void jobComplete(ExportJobMetrics metrics) {
                    running.remove(id);
                    finished(id, uploading, metrics);
                    dispatch();
                }
            });
        } catch (RuntimeException e) {
            running.remove(id);
            LOG.error(e, "Cannot start export %s", job.getSignature());
            synchronized (queue) {
                queue.put(id, job);
            }
        }
    }

    private void finished(Long id, boolean wasUploading, ExportJobMetrics metrics) {
        ExportJob stored = logic.exportLogic().getExportJob(id);
        if (stored == null || stored.isDeleted() || stored.getState() == ExportJob.ExportJobState.CANCELLED) {
            return;
        }
        // the run's copy carries what the tasks recorded (e.g. the files written)
        ExportJob job = metrics.job != null ? metrics.job : stored;
        LOG.info("Export %s ended: %s", job.getSignature(), metrics);
        if (metrics.cancelled) {
            return;
        }
        if (!metrics.succeeded) {
            job.setState(ExportJob.ExportJobState.FAILED);
            job.setErrorMessage(metrics.errorMessage);
            job.setJobCompletionTimeStamp(new java.util.Date());
        } else if (!wasUploading && job.getRequiresUpload()) {
            job.setState(ExportJob.ExportJobState.UPLOADING);
        } else if (job.getProfile() != null && job.getProfile().getAwaitConfirmation()) {
            job.setState(ExportJob.ExportJobState.AWAITING_CONFIRMATION);
        } else {
            job.setState(ExportJob.ExportJobState.SUCCEEDED);
            job.setJobCompletionTimeStamp(new java.util.Date());
        }
        logic.exportLogic().updateExportJob(job, null);
    }
}
