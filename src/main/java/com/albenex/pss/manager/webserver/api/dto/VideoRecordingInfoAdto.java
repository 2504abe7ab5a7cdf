package com.albenex.pss.manager.webserver.api.dto;

import java.util.Date;

/**
 * Web API JSON describing the whole recording a video file belongs to, as far as it can be played
 * from that file: its bounds, whether it spans more than one file, whether the caller may add it to
 * an incident, and its state (available, only pre-recording besides the file, still downloading,
 * expunged), with the number of overlapping recordings by the same operator (when asked for) and
 * the streams of the first local file.
 */
public class VideoRecordingInfoAdto {

    public Date start;
    public Date end;
    public boolean multipleFiles;
    public boolean canAddToIncident;
    public boolean available;
    public boolean prerecordOnly;
    public boolean downloading;
    public boolean expunged;
    public int sameOperatorFootageCount;
    public PlayRecordingAdto.PlayAssetInfo playAssetInfo;

    public VideoRecordingInfoAdto(Date start, Date end, boolean multipleFiles, boolean canAddToIncident,
            boolean available, boolean prerecordOnly, boolean downloading, boolean expunged,
            int sameOperatorFootageCount, PlayRecordingAdto.PlayAssetInfo playAssetInfo) {
        this.start = start;
        this.end = end;
        this.multipleFiles = multipleFiles;
        this.canAddToIncident = canAddToIncident;
        this.available = available;
        this.prerecordOnly = prerecordOnly;
        this.downloading = downloading;
        this.expunged = expunged;
        this.sameOperatorFootageCount = sameOperatorFootageCount;
        this.playAssetInfo = playAssetInfo;
    }
}
