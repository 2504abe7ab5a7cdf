/*
 * Embeddable value taken from a VideoFile into a transcript job: the file's id, its start
 * timestamp and its duration from getDurationInSeconds. It has value semantics, with equality and
 * hash code over all three fields. It is mapped through property access, so the column rules on
 * the getters apply.
 */
package com.albenex.pss.manager.model.transcription;

import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

@Embeddable
@Access(AccessType.PROPERTY)
public class TranscriptJobVideoFile implements Serializable {

    private static final long serialVersionUID = -8971826276637735574L;

    private Long videoFileId;
    private Date startTimestamp;
    private double duration;

    /**
     * JPA needs this no-argument constructor to instantiate the embeddable when loading rows.
     */
    public TranscriptJobVideoFile() { }

    /**
     * Reads the id, start timestamp and duration once; forVideoFile below builds an equal value
     * from the same getters.
     */
    public static  TranscriptJobVideoFile fromVideoFile(VideoFile videoFile) {
        return new TranscriptJobVideoFile(videoFile.getId(), videoFile.getStartTimeStamp(), videoFile.getDurationInSeconds());
    }

    public TranscriptJobVideoFile(Long videoFileId, Date startTimestamp, double duration) {
        this.videoFileId = videoFileId;
        this.startTimestamp = startTimestamp;
        this.duration = duration;
    }

    static TranscriptJobVideoFile forVideoFile(VideoFile video) {
        return new TranscriptJobVideoFile(video.getId(), video.getStartTimeStamp(), video.getDurationInSeconds());
    }

    @Column(nullable = false)
    public Long getVideoFileId() {
        return videoFileId;
    }

    public void setVideoFileId(Long videoFileId) {
        this.videoFileId = videoFileId;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    public Date getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Date startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    /**
     * Primitive, so an unset duration reads as 0.0 and adds nothing to a job's offset sum.
     */
    @Column(nullable = false)
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(videoFileId, startTimestamp, duration);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TranscriptJobVideoFile other = (TranscriptJobVideoFile) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return ObjectUtil.areEqual(this.videoFileId, other.videoFileId) &&
                ObjectUtil.areEqual(this.startTimestamp, other.startTimestamp) &&
                Double.compare(this.duration, other.duration) == 0;
    }

}
