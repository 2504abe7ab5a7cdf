package com.albenex.pss.manager.model;


import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

/**
 * The original file a video file was made from, kept beside it (for example the file as received
 * from another site before it was converted), with the audio stream of it that the video uses.
 */
@Entity
@Table(name = "original_file")
public class OriginalFile extends DeviceFile {
    private static final long serialVersionUID = 1L;

    private VideoFile videoFile;
    private Integer audioStreamIndex;

    protected OriginalFile() {
    }

    public OriginalFile(VideoFile videoFile, String name, Device device) {
        super(device, name);
        this.videoFile = videoFile;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "video_file_id")
    public VideoFile getVideoFile() {
        return videoFile;
    }

    protected void setVideoFile(VideoFile videoFile) {
        this.videoFile = videoFile;
    }

    public Integer getAudioStreamIndex() {
        return audioStreamIndex;
    }

    public void setAudioStreamIndex(Integer audioStreamIndex) {
        this.audioStreamIndex = audioStreamIndex;
    }

    @Override
    @Transient
    public FileSpaceObjectType getFileSpaceObjectType() {
        return FileSpaceObjectType.ORIGINAL_FILE;
    }
}
