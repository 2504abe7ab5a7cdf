/*
 * Records system events as JSON payloads in the database and deletes old ones on a schedule. Build
 * it through create(), which registers it as a server listener, sets the event Gson and the
 * retention period, and starts one daemon-named scheduler thread that runs eventDeletionTask. A
 * downloaded-video notification for an owned, non-deleted file leads to videoFileUploaded. That
 * method turns the file into a VideoFileEventAdto payload, and createEvent saves it with the
 * current time in its own committed transaction. getEvents reads through a read-only context, and
 * shutdown stops the scheduler and removes the listener.
 */
package com.albenex.pss.manager.logic.event;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.event.SystemEvent;
import com.albenex.pss.manager.model.event.SystemEventName;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;
import com.google.gson.Gson;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SystemEventLogic extends BaseLogic implements PssServerListener.VideoNotificationCountListener {

    public record SystemEventQuery(Long fromId, Instant createdAfter, SystemEventName name, int limit) {
    }

    private Gson gson;
    private static final Log LOG = Log.makeLog();
    private ScheduledExecutorService deletionExecutor;
    /**
     * Retention period read once in create() and passed unchanged to deleteExpired on every
     * scavenge.
     */
    private long eventLifetimeSecs;

    /**
     * The constructor is package-private, and code outside the package goes through create().
     * Gson, the executor and the retention period are only set there, after this constructor has
     * already registered the listener.
     */
    SystemEventLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        listeners.addServerListener(this);
    }

    public static SystemEventLogic create(Logic logic, PssServerListenerSet listeners) {
        SystemEventLogic instance = new SystemEventLogic(logic, listeners);
        instance.gson = MetadataGsonBuilder.getSystemEventGson();
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("system-events-del", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);
        instance.deletionExecutor = Executors.newSingleThreadScheduledExecutor(poolThreadFactory);
        instance.eventLifetimeSecs = logic.getInitSettings().getSystemEventRetentionSeconds();
        // The day figure uses integer division, so 2,592,000 seconds logs as 30 days and 100,000
        // seconds logs as 1.
        LOG.info("System events will be retained for %d seconds (%s days)", instance.eventLifetimeSecs,
                instance.eventLifetimeSecs / (24L * 60 * 60));
        int deletionTaskIntervalSecs = logic.getInitSettings().getSystemEventDeletionTaskIntervalSeconds();
        LOG.info("System event scavenger will run every %d seconds", deletionTaskIntervalSecs);
        // The first scavenge runs 60 seconds after start, then once per configured interval. A
        // zero or negative interval makes scheduleAtFixedRate throw IllegalArgumentException, so
        // create() fails.
        instance.deletionExecutor.scheduleAtFixedRate(instance::eventDeletionTask, 60, deletionTaskIntervalSecs,
                TimeUnit.SECONDS);
        return instance;
    }

    public void shutdown() {
        // The null check and the reset let shutdown be called more than once. shutdownNow
        // interrupts a scavenge that is in progress.
        if (deletionExecutor != null) {
            deletionExecutor.shutdownNow();
            deletionExecutor = null;
        }
        listeners.removeServerListener(this);
    }

    /**
     * Ownership and share changes create no system event. Only the downloaded-video callback below
     * records anything.
     */
    @Override
    public void updateVideoNotificationCount(VideoFile videoFile, PssUserOrGroup owner, PssUserOrGroup previousOwner,
                                             Collection<PssUserOrGroup> addShares, Collection<PssUserOrGroup> removeShares, boolean isDeleted) {
    }

    @Override
    public void updateDownloadedVideoNotificationCount(VideoFile videoFile, PssUserOrGroup owner, boolean isDeleted) {
        // Only a file that has an owner and is not being deleted produces a VIDEO_UPLOADED event.
        if (owner != null && !isDeleted) {
            videoFileUploaded(videoFile, owner);
        }
    }

    static class VideoFileEventAdto {
        public long id;
        public String owner;
        public Instant startTime;
        public double durationSecs;
        public String device;
    }

    /**
     * The payload carries the file id, the owner's username, the start time as an Instant, the
     * duration and the device display id, serialised with the system-event Gson.
     */
    public void videoFileUploaded(VideoFile videoFile, PssUserOrGroup owner) {
        VideoFileEventAdto event = new VideoFileEventAdto();
        event.id = videoFile.getId();
        event.owner = owner.getUsername();
        event.startTime = videoFile.getStartTimeStamp().toInstant();
        event.durationSecs = videoFile.getDurationInSeconds();
        event.device = videoFile.getDevice().getDisplayId();
        createEvent(SystemEventName.VIDEO_UPLOADED, gson.toJson(event));
    }

    /**
     * Each event is written and committed in its own context. Any failure is logged with the name
     * and payload and then swallowed, so the notifying caller never sees it and the event is not
     * stored.
     */
    void createEvent(SystemEventName name, String payload) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            SystemEvent event = new SystemEvent();
            event.setName(name);
            event.setPayload(payload);
            event.setCreated(Instant.now());
            ctxt.db.systemEvents.save(event);
            ctxt.commit();
        } catch (Exception e) {
            LOG.error(e, "Failed to create system event: %s : %s", name, payload);
        }
    }

    /**
     * Unlike createEvent, exceptions from find propagate to the caller. The context is closed when
     * the list is returned.
     */
    public List<SystemEvent> getEvents(SystemEventQuery query) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.systemEvents.find(query);
        }
    }

    /**
     * An exception here is logged and swallowed, so the executor keeps running later scavenges.
     */
    void eventDeletionTask() {
        // Assigned only inside the try. The return in the catch block guarantees a value is set
        // before the check below.
        int deletedCount;
        try (PssHibernateThreadContext ctxt = getContext()) {
            deletedCount = ctxt.db.systemEvents.deleteExpired(eventLifetimeSecs);
            ctxt.commit();
        } catch (Exception e) {
            LOG.error(e, "System event scavenger failed");
            return;
        }
        // Runs that remove nothing log nothing, so frequent scavenges stay quiet.
        if (deletedCount > 0) {
            LOG.info("System event scavenger : %d removed", deletedCount);
        }
    }
}
