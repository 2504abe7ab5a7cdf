/*
 * Copies one incident video clip into a replicable snapshot. The device goes through a
 * MetadataBuilder, which hands back the same DeviceMetadata for the same device long ID, so clips
 * in one stream share it. Video files are reduced to their URNs in the clip's order. The bounds,
 * notes, bookmark and annotation strings, timestamps and stream indexes are copied as they are.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Replicated metadata of one video clip of an incident: the device that recorded it, the URNs of
 * its video files, in order, and the clip's own values (bounds, notes, bookmarks, annotations and
 * selected streams).
 */
public class IncidentVideoClipMetadata {

    /**
     * Shared with other records built by the same MetadataBuilder; null when the clip has no
     * device.
     */
    private DeviceMetadata device;
    private List<String> videosUrns;
    private Date startTimeStamp;
    private Date endTimeStamp;
    private String notes;
    private String bookmarkConfig;
    private String annotationConfig;
    private Date creationTimeStamp;
    private Date editTimeStamp;
    private int audioStreamIndex;
    private int videoStreamIndex;

    /**
     * Leaves every field at its default: references are null and both stream indexes are 0.
     */
    protected IncidentVideoClipMetadata() {
    }

    public IncidentVideoClipMetadata(IncidentVideoClip clip, MetadataBuilder metadataBuilder) {
        this.device = metadataBuilder.getDeviceMetadata(clip.getDevice());
        // A new list, so files later added to or removed from the clip's own list do not change
        // this snapshot's URNs.
        this.videosUrns = new ArrayList<>();
        for (VideoFile file : clip.getVideoFiles()) {
            videosUrns.add(file.getUrn());
        }
        this.startTimeStamp = clip.getStartTimeStamp();
        this.endTimeStamp = clip.getEndTimeStamp();
        this.notes = clip.getNotes();
        this.bookmarkConfig = clip.getBookmarkConfig();
        this.annotationConfig = clip.getAnnotationConfig();
        this.creationTimeStamp = clip.getCreationTimeStamp();
        this.editTimeStamp = clip.getEditTimeStamp();
        this.audioStreamIndex = clip.getAudioStreamIndex();
        this.videoStreamIndex = clip.getVideoStreamIndex();
    }

    public DeviceMetadata getDevice() {
        return device;
    }

    /**
     * The URNs of the clip's video files; null when the sending site gave none.
     */
    public List<String> getVideosUrns() {
        // Returns the field itself, not a copy, so changes made through it change this metadata.
        return videosUrns;
    }

    public Date getStartTimeStamp() {
        return startTimeStamp;
    }

    public Date getEndTimeStamp() {
        return endTimeStamp;
    }

    public String getNotes() {
        return notes;
    }

    public String getBookmarkConfig() {
        return bookmarkConfig;
    }

    public String getAnnotationConfig() {
        return annotationConfig;
    }

    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public Date getEditTimeStamp() {
        return editTimeStamp;
    }

    public int getAudioStreamIndex() {
        return audioStreamIndex;
    }

    public int getVideoStreamIndex() {
        return videoStreamIndex;
    }
}
