package com.albenex.pss.manager.logic.device.download;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The file groups of one device recording (files that share a recording UUID), with the latest
 * end time among them. Its store tracks which recording is the most recent and which one the
 * device may still be adding files to.
 */
public class DownloadRecordingGroup
{
    private final DownloadFileDataStore store;
    private final UUID uuid;
    private final List<DownloadVideoFileGroup> videos = new ArrayList<>();
    private Instant endTime;
    private boolean prioritisedAndBookmarked;

    public DownloadRecordingGroup(DownloadFileDataStore store, UUID uuid)
    {
        this.store = store;
        this.uuid = uuid;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    public List<DownloadVideoFileGroup> getVideos()
    {
        return videos;
    }

    public Instant getEndTime()
    {
        return endTime;
    }

    public boolean isPrioritisedAndBookmarked()
    {
        return prioritisedAndBookmarked;
    }

    /**
     * Marks the recording prioritised and bookmarked; returns true only when it was not marked
     * before.
     */
    boolean setPrioritisedAndBookmarked()
    {
        if (prioritisedAndBookmarked) {
            return false;
        }

        prioritisedAndBookmarked = true;
        return true;
    }

    /**
     * Takes the group into this recording; its end time may widen the recording's end time.
     */
    void add(DownloadVideoFileGroup group)
    {
        videos.add(group);
        group.setRecording(this);

        if (group.getEndTime() != null) {
            maybeUpdateEndTime(group.getEndTime());
        }
    }

    /**
     * The end time only moves forward; a later end is passed to the store, which keeps the most
     * recent recording.
     */
    void maybeUpdateEndTime(Instant endTime)
    {
        if (this.endTime == null || endTime.isAfter(this.endTime)) {
            this.endTime = endTime;
            store.maybeUpdateMostRecentRecording(this, endTime);
        }
    }

    /**
     * The recording the device may still be writing is never deletable, since more files may yet
     * join it.
     */
    public boolean isReadyForDeletion()
    {
        return !store.isCurrentRecording(this) && wouldBeReadyForDeletionIfRecordingExpired();
    }

    /**
     * Whether the only reason this recording is not ready for deletion is that it has not expired.
     */
    public boolean wouldBeReadyForDeletionIfRecordingExpired()
    {
        return videos.stream().allMatch(DownloadVideoFileGroup::isReadyForDeletion);
    }

    @Override
    public String toString()
    {
        return "recording " + uuid;
    }
}
