/*
 * Keeps local redaction projects in step with the Calipsa service by repeatedly finding projects
 * that need a status check, an export check, a downstream creation retry or deletion. Call
 * initPoll, then startPolling. initPoll schedules a one-off first pass after the configured delay
 * and releases the waitingOnFirstPoll latch; startPolling waits on that latch for a bounded time
 * and then starts a fixed-rate producer plus two consumer loops. The producer fills two blocking
 * queues, skipping entries already queued, and each consumer takes from one queue and submits work
 * to its own fixed pool. shutdown sets shuttingDown, cancels the three futures, empties both
 * queues and stops the scheduler.
 */
package com.albenex.pss.manager.logic.calipsa.polling;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.calipsa.model.AnalysisUpdate;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaProject;
import com.albenex.pss.manager.logic.calipsa.model.ExportUpdate;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectFilter;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * This class will periodically poll Calipsa unless {@link #shutdown(boolean)} is set to stop polling.
 * Periodic polling is provided by a {@link ScheduledExecutorService}.
 */
public class CalipsaStatusPoller {

    /**
     * Thread counts for the two consumer pools: status/export polls and downstream creation
     * retries.
     */
    private static final int MAX_CONCURRENT_POLLS = 4;
    private static final int MAX_CONCURRENT_CREATION_CALLS = 4;
    private static final Log LOG = Log.makeLog();
    private final CalipsaRedactionLogic redactionLogic;

    private final CalipsaPollingFilters pollingFilter;
    private final Duration pollingInterval;
    private final Duration initialStartDelay;
    /**
     * Holds projects that already have a downstream project ID and are due a status check, filled
     * by the producer and drained by the update consumer.
     */
    private final LinkedBlockingQueue<RedactionProject> redactionProjectsToPoll;
    /**
     * Holds errored projects without a downstream ID that need creation retried; they are
     * deduplicated by database ID because they have no project ID.
     */
    private final LinkedBlockingQueue<RedactionProject> redactionProjectsToCreate;
    /**
     * A filter built with two nulls, used for every project lookup in this class, after which the
     * candidates are narrowed in memory.
     */
    public final RedactionProjectFilter GET_ALL = new RedactionProjectFilter.Builder(null, null).build();

    // Holds off regular polling until the initial poll has finished
    private final CountDownLatch waitingOnFirstPoll;
    /**
     * Two threads let startPolling's task block in await while initPoll's first pass runs; with
     * one thread, the first pass could not start until that wait timed out.
     */
    private final ScheduledExecutorService poller;

    /**
     * These three futures are null until startPolling's task has run, and are kept only so
     * shutdown can cancel them.
     */
    private Future<?> producer;
    private Future<?> projectUpdateConsumer;
    private Future<?> projectRetryConsumer;
    /**
     * Shared by the scheduler, both consumer loops and shutdown; every loop checks it on each
     * pass.
     */
    private AtomicBoolean shuttingDown;

    public CalipsaStatusPoller(CalipsaRedactionLogic redactionLogic) {
        InitSettings initSettings = redactionLogic.getLogic().getInitSettings();
        this.redactionLogic = redactionLogic;
        // Math.toIntExact throws ArithmeticException if any configured duration exceeds
        // Integer.MAX_VALUE seconds.
        this.pollingFilter = new CalipsaPollingFilters(
                Math.toIntExact(initSettings.getCalipsaPollingMaxAgeLimit().getSeconds()),
                Math.toIntExact(initSettings.getCalipsaPollingHowLongSinceLastUpdateAllowed().getSeconds()),
                Math.toIntExact(initSettings.getCalipsaPollingHowLongSinceLastUpdateAllowedForOlderProjects().getSeconds()),
                Math.toIntExact(initSettings.getCalipsaPollingMaxAgeForRetryingAnErroredProject().getSeconds()),
                Math.toIntExact(initSettings.getCalipsaPollingHowLongBeforeRetryingAnErrorProject().getSeconds()),
                Math.toIntExact(initSettings.getCalipsaRemoveInactiveProjectsInactivityPeriod().getSeconds())
        );

        this.pollingInterval = initSettings.getCalipsaPollingInterval();
        this.initialStartDelay = initSettings.getCalipsaPollingInitialStartDelay();
        this.waitingOnFirstPoll = new CountDownLatch(1);
        this.redactionProjectsToPoll = new LinkedBlockingQueue<>();
        this.redactionProjectsToCreate = new LinkedBlockingQueue<>();
        // Daemon threads keep the scheduler from holding the JVM open.
        this.poller = Executors.newScheduledThreadPool(2, CalipsaStatusPoller::daemonThread);
        this.shuttingDown = new AtomicBoolean(false);
    }

    private static Thread daemonThread(Runnable r) {
        Thread t = new Thread(r, "calipsa-poller");
        t.setDaemon(true);
        return t;
    }

    /**
     * Stays true until the first pass finishes or shutdown counts the latch down.
     */
    boolean isWaitingOnFirstPollToComplete() {
        return waitingOnFirstPoll.getCount() > 0;
    }

    public void initPoll() {
        // Once the latch has reached zero, later calls schedule nothing.
        if (waitingOnFirstPoll.getCount() > 0) {
            poller.schedule(() -> {
                // On boot-start initial retries
                getAllProjectsWithIds().stream()
                        .filter(project -> project.getProjectStatus().isActiveState())
                        .map(RedactionProject::getProjectId)
                        .forEach(this::pollForProject);
                getAllErrorProjectsWithoutIdsRequiringRetry().forEach(this::tryRecreateProject);

                // This is reached only if the pass above completes without throwing; otherwise
                // startPolling relies on its await timeout.
                waitingOnFirstPoll.countDown();
            }, initialStartDelay.getSeconds(), TimeUnit.SECONDS);
        }
    }

    public void startPolling() {
        // The flag is cleared here because isRedactionLogicActive, which gates the producer and
        // both loops, requires it to be false.
        shuttingDown.set(false);
        poller.schedule(() -> {
            try {
                // This is to *not* use await() indefinitely but instead with a time out in some error cases at startup
                waitingOnFirstPoll.await(initialStartDelay.getSeconds() + 1, TimeUnit.SECONDS);
                setupProducer();
                setupConsumer();
            } catch (InterruptedException e) {
                LOG.error("Interrupted during wait period for init polling, unable to poll");
                Thread.currentThread().interrupt();
            }
        }, 0, TimeUnit.SECONDS);
    }

    private void setupProducer() {
        // The first run comes one interval after setup and then repeats every interval; under
        // ScheduledExecutorService rules, an exception escaping a run stops all later runs.
        producer = poller.scheduleAtFixedRate(() -> {
            try {
                if (isRedactionLogicActive()) {
                    insertActiveProjectsToQueue();
                    insertRetryProjectsToQueue();
                    // Deletion runs on each tick after both queues are fed, using the inactivity
                    // period passed to CalipsaPollingFilters.
                    deleteAllInactiveProjects();
                }
            } catch (RuntimeException e) {
                LOG.error(e, "Calipsa polling tick failed");
            }
        }, pollingInterval.getSeconds(), pollingInterval.getSeconds(), TimeUnit.SECONDS);
    }

    private void deleteAllInactiveProjects() {
        getAllInactiveProjects().forEach(project -> redactionLogic.deleteProject(project, true, AuditSession.SYSTEM, false));
    }

    private void setupConsumer() {
        // separate thread pools for update polls, so update polls don't hog one pool, and create retries don't hog the other
        ExecutorService pollingOpExecutor = createService("calipsa_status", MAX_CONCURRENT_POLLS);
        ExecutorService retryOpExecutor = createService("calipsa_retry", MAX_CONCURRENT_CREATION_CALLS);

        // Each consumer loop runs on its own single-thread executor, and when the loop ends its
        // work pool is stopped with shutdownNow.
        ExecutorService updateLoopExecutor = Executors.newSingleThreadExecutor();
        projectUpdateConsumer = updateLoopExecutor
                .submit(() -> {
                    // The loop does not spin, because each pass blocks in the queue poll for up to
                    // one polling interval.
                    while (isRedactionLogicActive()) {
                        schedulePollingForProjectsInRedactionQueue(pollingOpExecutor);
                    }
                    pollingOpExecutor.shutdownNow();
                });
        updateLoopExecutor.shutdown();

        ExecutorService retryLoopExecutor = Executors.newSingleThreadExecutor();
        projectRetryConsumer = retryLoopExecutor
                .submit(() -> {
                    while (isRedactionLogicActive()) {
                        createRedactionProjectDownstream(retryOpExecutor);
                    }
                    retryOpExecutor.shutdownNow();
                });
        retryLoopExecutor.shutdown();
    }

    private void runLogged(Runnable task, String what) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error(e, "Calipsa " + what + " failed");
        }
    }

    private ExecutorService createService(String namePrefix, int poolSize) {
        ThreadUtil.NamedThreadFactory pollingPoolThreadFactory = new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer(namePrefix, true), true, 0L);
        return Executors.newFixedThreadPool(poolSize, pollingPoolThreadFactory);
    }

    private boolean isRedactionLogicActive() {
        return redactionLogic.isConfigured() && !shuttingDown.get();
    }

    private void schedulePollingForProjectsInRedactionQueue(ExecutorService pollingOpExecutor) {
        if (shuttingDown.get()) {
            return;
        }

        try {
            // An empty queue makes poll return null after the timeout, which becomes an empty
            // Optional; projects with an empty project ID are dropped rather than polled.
            Optional.ofNullable(redactionProjectsToPoll.poll(pollingInterval.getSeconds(), TimeUnit.SECONDS))
                    .filter(project ->  StringUtil.isNotEmpty(project.getProjectId()))
                    .map(RedactionProject::getProjectId)
                    .ifPresent(projectToCheck -> pollingOpExecutor.submit(() -> runLogged(() -> pollForProject(projectToCheck), "status poll")));
        } catch (InterruptedException e) {
            // shutdown sets shuttingDown before cancelling the loop futures with interrupt, so
            // once this interrupt is caught the while condition ends the loop.
            LOG.warn("Interrupted during poll (shutting down? %s)\n%s", shuttingDown.get(), prettyPrintTrace(e));
        }

    }

    private void createRedactionProjectDownstream(ExecutorService retryOpExecutor) {
        if (shuttingDown.get()) {
            return;
        }

        try {
            // Same timed take as the polling loop; each retry runs on the separate retry pool, so
            // slow creations cannot starve status polls.
            Optional.ofNullable(redactionProjectsToCreate.poll(pollingInterval.getSeconds(), TimeUnit.SECONDS))
                    .ifPresent(project -> retryOpExecutor.submit(() -> runLogged(() -> tryRecreateProject(project), "project recreation")));
        } catch (InterruptedException e) {
            LOG.warn("Interrupted during retry (shutting down? %s)\n%s", shuttingDown.get(), prettyPrintTrace(e));
        }
    }

    private String prettyPrintTrace(Throwable e) {
        // Gives the message followed by one tab-indented stack frame per line.
        return e.getMessage()
                + "\n\t"
                + Arrays.stream(e.getStackTrace())
                .map(StackTraceElement::toString)
                .collect(Collectors.joining("\n\t"));
    }

    //region polling

    private void pollForProject(String projectIdToCheck) {
        // The status result is applied through handleGetAnalysisResult; the project is then read
        // back from the database to decide whether exports need checking.
        redactionLogic.getDownstreamProjectStatus(projectIdToCheck, this::handleGetAnalysisResult);

        Optional<RedactionProject> updated = redactionLogic.getProjectFromDb(projectIdToCheck);
        updated.ifPresent(project -> {
            // Exports are fetched only for projects that are not DELETED and are in an active
            // export state.
            if (!project.getProjectStatus().equals(ProjectStatus.DELETED) && isExporting(project)) {
                redactionLogic.getAllExportsForProject(project.getProjectId(), result -> handleGetExportResult(project, result));
            }
        });
    }

    private void tryRecreateProject(RedactionProject project) {
        // Only projects without a downstream ID are recreated; one that has an ID is logged and
        // left alone.
        if (project.getProjectId() != null) {
            LOG.warn("Project '%s' (%s) has a project ID (%s), but is in an error state and requires a downstream project creation retry", project.getProjectName(), project.getId(), project.getProjectId());
            return;
        }

        if (project.getProjectStatus() == ProjectStatus.DELETED) {
            LOG.warn("Project '%s' (%s) is in DELETED state, yet is trying to create a downstream project", project.getProjectName(), project.getId());
            return;
        }

        this.redactionLogic.tryToRestartCalipsaProjectWithoutProjectId(project);
    }

    private boolean isExporting(RedactionProject project) {
        return project.getProjectStatus().isActiveExportState();
    }

    private void handleGetExportResult(RedactionProject project, AsyncResult<List<ExportUpdate>> result) {
        // A failed result is ignored; the project is picked up again on a later tick if the
        // filters still select it.
        if (result.succeeded()) {
            // Exports are sorted newest start first. For exports started at times 1, 2 and 3, the
            // one from time 3 is applied through updateExport and the other two are deleted.
            LinkedList<ExportUpdate> exportUpdates = new LinkedList<>(result.result().stream().sorted(mostRecentDateFirst()).toList());
            if (exportUpdates.isEmpty()) {
                return;
            }

            redactionLogic.updateExport(exportUpdates.pop());

            while (!exportUpdates.isEmpty()) {
                ExportUpdate export = exportUpdates.pop();
                redactionLogic.deleteExport(project, export.getExportID());
            }
        }
    }

    private Comparator<ExportUpdate> mostRecentDateFirst() {
        return Comparator.comparing(ExportUpdate::getExportStartedTimestamp).reversed();
    }

    private void handleGetAnalysisResult(AsyncResult<CalipsaProject> result) {
        if (result.succeeded()) {
            redactionLogic.updateAnalysis(AnalysisUpdate.analysisUpdateFromUpdatedProject(result.result()));
        }
    }

    //endregion

    //region queue feeding methods

    private void insertActiveProjectsToQueue() {
        // Snapshot of the project IDs already waiting, so repeated ticks do not queue the same
        // project twice while the consumer is behind.
        List<String> currentIds = redactionProjectsToPoll.stream().map(RedactionProject::getProjectId).toList();
        getProjectsToPoll().stream()
                .filter(project -> Objects.nonNull(project.getProjectId()))
                .filter(project -> !currentIds.contains(project.getProjectId()))
                .forEach(redactionProjectsToPoll::offer);
    }

    private void insertRetryProjectsToQueue() {
        // Deduplicates by database ID, since these projects have no downstream project ID.
        List<Long> retryQueue = redactionProjectsToCreate.stream().map(SerializableHibernateEntity::getId).toList();
        getAllErrorProjectsWithoutIdsRequiringRetry().stream()
                .filter(project -> !retryQueue.contains(project.getId()))
                .forEach(redactionProjectsToCreate::offer);
    }

    //endregion

    //region filters

    private List<RedactionProject> getAllProjectsWithIds() {
        // Loads every project on each call; a producer tick therefore calls getRedactionProjects
        // once per filter method.
        return redactionLogic.getRedactionProjects(GET_ALL, null).stream().filter(project -> Objects.nonNull(project.getProjectId())).toList();
    }

    private List<RedactionProject> getAllErrorProjectsWithoutIdsRequiringRetry() {
        return redactionLogic.getRedactionProjects(GET_ALL, null).stream()
                .filter(pollingFilter::needsDownstreamProjectCreationRetried)
                .toList();
    }

    private List<RedactionProject> getProjectsToPoll() {
        // A project is queued only if it has an ID, counts as active, and is due for an update
        // under the configured intervals.
        return getAllProjectsWithIds().stream()
                .filter(pollingFilter::isActiveProject)
                .filter(pollingFilter::isDueForAnUpdate)
                .toList();
    }

    private List<RedactionProject> getAllInactiveProjects() {
        return this.redactionLogic.getRedactionProjects(GET_ALL, null).stream()
                .filter(pollingFilter::isInactiveForTooLong)
                .toList();
    }

    //endregion


    //region termination

    public void shutdown(boolean immediate) {
        // The flag is set before the latch is released and the futures are cancelled, so a
        // released or interrupted loop sees shutdown and exits.
        shuttingDown.set(true);
        waitingOnFirstPoll.countDown();

        // cancel skips futures that are still null because startPolling never got that far.
        cancel(producer, projectUpdateConsumer, projectRetryConsumer);
        // Queued work is dropped; after a restart the producer rebuilds both queues from the
        // database.
        redactionProjectsToPoll.clear();
        redactionProjectsToCreate.clear();

        try {
            if (immediate) {
                poller.shutdownNow();
            } else {
                // Stops the scheduler, then blocks for up to one polling interval waiting for it to
                // terminate.
                poller.shutdown();
                poller.awaitTermination(pollingInterval.getSeconds(), TimeUnit.SECONDS);
            }

            LOG.info("%s Calipsa status poller%s",
                    immediate ? "Immediately shutting down" : "Awaiting termination of",
                    immediate ? "" : " in maximum " + pollingInterval.getSeconds() + " seconds");

        } catch (InterruptedException e) {
            LOG.error(e, "Await termination of Calipsa status poller was interrupted");
            // On interrupt, the scheduler is forced down and the thread's interrupt flag is
            // restored for the caller.
            poller.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void cancel(Future<?>... tasks) {
        for (Future<?> task : tasks) {
            // Null, cancelled and finished futures are skipped; the others are cancelled with
            // interruption.
            if (task != null && ! (task.isCancelled() || task.isDone()) ) {
                task.cancel(true);
            }
        }
    }

    //endregion
}
