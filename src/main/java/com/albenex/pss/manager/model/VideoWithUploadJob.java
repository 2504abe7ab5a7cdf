/*
 * An embeddable element that pairs a video file with the upload job created for it. It is used as
 * the element type of a recording's video collection.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.Embeddable;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;

@Embeddable
@Access(AccessType.PROPERTY)
public class VideoWithUploadJob {
    private VideoFile videoFile;
    private ExportJob uploadJob;
    
    /**
     * Only for Hibernate; application code uses the public constructors.
     */
    @SuppressWarnings("unused")
    protected VideoWithUploadJob() {
        // Hibernate needs this.
    }
    
    /**
     * Leaves uploadJob null, which the nullable upload_job_id column allows.
     */
    public VideoWithUploadJob(VideoFile videoFile) {
        this.videoFile = videoFile;
    }
    
    public VideoWithUploadJob(VideoFile videoFile, ExportJob uploadJob) {
        this.videoFile = videoFile;
        this.uploadJob = uploadJob;
    }
    
    /**
     * Lazy, so the video file may be a proxy until it is first accessed; the column is not
     * nullable, so every element needs a file.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="video_file_id", nullable=false)
    public VideoFile getVideoFile() {
        return videoFile;
    }
    
    public void setVideoFile(VideoFile videoFile) {
        this.videoFile = videoFile;
    }

    /**
     * Optional link; null means no upload job is attached.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="upload_job_id", nullable=true)
    public ExportJob getUploadJob() {
        return this.uploadJob;
    }

    public void setUploadJob(ExportJob uploadJob) {
        this.uploadJob = uploadJob;
    }
}
