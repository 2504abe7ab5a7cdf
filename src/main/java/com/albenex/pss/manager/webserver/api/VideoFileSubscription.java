package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssVisit;

/**
 * Feed subscription to the video files matching a filter, in a given order, up to a limit that
 * {@link #fetchMore(int)} raises. The first event (and the one after fetchMore) carries the query
 * result; later events carry only the files changed, added or removed since. With fixedLength,
 * files that come to match later are not added to the list (only the listed ones are updated).
 * A file whose playback was enabled for this visit is sent again, as its allowed actions changed.
 */
public class VideoFileSubscription extends FeedLogicSubscription implements PssServerListener.VideoListener {

    private final VideoFileFilter filter;
    private final VideoFileSortOrder order;
    private final boolean fixedLength;
    private final ThumbnailMode thumbnailMode;
    private final Double thumbnailOffset;
    private final boolean detailed;
    private final boolean showPrerecord;
    private final Logic logic;
    private final PssVisit visit;
    private final MediaGroup mediaGroup;
    private final CFLocale locale;

    private int limit;
    private boolean requireQuery = true;
    private boolean captureDeltas;
    private final HashSet<Long> visible = new HashSet<>();
    private final HashSet<Long> removed = new HashSet<>();
    private final HashMap<Long, VideoFile> modified = new HashMap<>();

    public VideoFileSubscription(CreateToken token, FeedController feed, VideoFileFilter filter, VideoFileSortOrder order, int limit,
                                 boolean fixedLength, ThumbnailMode thumbnailMode, Double thumbnailOffset, boolean detailed,
                                 boolean showPrerecord, Logic logic, PssVisit visit, MediaGroup mediaGroup, CFLocale locale) {
        super(token, feed);
        this.filter = filter;
        this.order = order;
        this.limit = limit;
        this.fixedLength = fixedLength;
        this.thumbnailMode = thumbnailMode;
        this.thumbnailOffset = thumbnailOffset;
        this.detailed = detailed;
        this.showPrerecord = showPrerecord;
        this.logic = logic;
        this.visit = visit;
        this.mediaGroup = mediaGroup;
        this.locale = locale;
    }

    /** Raises the limit by the given number of files and sends the longer list. */
    public void fetchMore(int more) {
        synchronized (this) {
            limit += Math.max(0, more);
            requireQuery = true;
        }
        triggerEvent();
    }

    @Override
    public FeedEventAdto createEvent() {
        boolean query;
        int queryLimit;
        synchronized (this) {
            query = requireQuery;
            queryLimit = limit;
            requireQuery = false;
            captureDeltas = true;
        }
        Map<Long, VideoFile> files = new LinkedHashMap<>();
        Boolean moreAvailable = null;
        // the files' lazy parts (their shares) are read as their JSON is built: one context for the query and the JSON
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            if (query) {
                // one more than the limit tells whether there are more
                List<VideoFile> found = VideoFilesResource.findVideos(ctxt, filter, order, queryLimit + 1, 0,
                        logic.settingsLogic().getSettings().getDeletionPolicy());
                moreAvailable = found.size() > queryLimit;
                for (VideoFile vf : found.subList(0, Math.min(found.size(), queryLimit))) {
                    files.put(vf.getId(), vf);
                }
            }
            List<Long> removedIds = new ArrayList<>();
            synchronized (this) {
                if (query) {
                    visible.clear();
                    visible.addAll(files.keySet());
                }
                for (VideoFile vf : modified.values()) {
                    visible.add(vf.getId());
                    VideoFile listed = files.get(vf.getId());
                    // a captured change replaces the queried copy unless the query saw a newer one
                    if (listed == null || listed.getVersion() == null || vf.getVersion() == null
                            || vf.getVersion() >= listed.getVersion()) {
                        files.put(vf.getId(), vf);
                    }
                }
                modified.clear();
                for (Long id : removed) {
                    if (!files.containsKey(id)) {
                        removedIds.add(id);
                    }
                }
                removed.clear();
            }
            if (!query && files.isEmpty() && removedIds.isEmpty()) {
                return null;
            }
            MediaCookieEventSetup cookieSetup = new MediaCookieEventSetup();
            CustomFieldSet fieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
            List<VideoFileAdto> adtos = VideoFilesResource.createVideoJson(new ArrayList<>(files.values()), mediaGroup, fieldSet, visit,
                    detailed, null, null, thumbnailMode, thumbnailOffset, showPrerecord, logic, cookieSetup, locale);
            return new FeedEventAdto.Videos(adtos, null, removedIds, moreAvailable, null, cookieSetup, null);
        }
    }

    @Override
    public synchronized void videoFileUpdated(VideoFile videoFile) {
        if (!captureDeltas) {
            return;
        }
        boolean listed = visible.contains(videoFile.getId());
        if (filter.matches(videoFile) && (listed || !fixedLength)) {
            visible.add(videoFile.getId());
            modified.put(videoFile.getId(), videoFile);
            removed.remove(videoFile.getId());
            triggerEvent();
        } else if (listed) {
            fileGone(videoFile);
        }
    }

    @Override
    public synchronized void videoFileDeleted(VideoFile videoFile) {
        if (captureDeltas && visible.contains(videoFile.getId())) {
            fileGone(videoFile);
        }
    }

    private void fileGone(VideoFile videoFile) {
        visible.remove(videoFile.getId());
        modified.remove(videoFile.getId());
        removed.add(videoFile.getId());
        triggerEvent();
    }

    @Override
    public synchronized void videoFilePlaybackEnabled(VideoFile videoFile, PssVisit playbackVisit) {
        if (captureDeltas && playbackVisit == visit && visible.contains(videoFile.getId())) {
            modified.put(videoFile.getId(), videoFile);
            triggerEvent();
        }
    }
}
