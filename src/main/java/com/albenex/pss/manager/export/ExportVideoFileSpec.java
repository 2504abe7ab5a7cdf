package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Date;

/**
 * The part of a video file an export task reads: the file (and its original, when exported from
 * it), the start offset and duration in seconds, the annotations (redactions etc., null for none)
 * and the video and audio streams.
 */
public class ExportVideoFileSpec {

    public final VideoFile videoFile;
    public final OriginalFile originalFile;
    public final double startOffset;
    public final double duration;
    public final AnnotationConfigIterator annotation;
    public final int videoStreamIndex;
    public final int audioStreamIndex;
    /** when the part read starts (the video's start plus the offset), null when the video has no time */
    public final Date startTime;
    public final Device device;
    public final PssUserOrGroup operator;

    public ExportVideoFileSpec(VideoFile videoFile, OriginalFile originalFile, double startOffset, double duration,
            AnnotationConfigIterator annotation, int videoStreamIndex, int audioStreamIndex) {
        this.videoFile = videoFile;
        this.originalFile = originalFile;
        this.startOffset = startOffset;
        this.duration = duration;
        this.annotation = annotation;
        this.videoStreamIndex = videoStreamIndex;
        this.audioStreamIndex = audioStreamIndex;
        Date videoStart = videoFile == null ? null : videoFile.getStartTimeStamp();
        this.startTime = videoStart == null ? null : new Date(videoStart.getTime() + Math.round(startOffset * 1000));
        this.device = videoFile == null ? null : videoFile.getDevice();
        this.operator = videoFile == null ? null : videoFile.getOperator();
    }

    /**
     * The rotation/flip to apply: the annotations' own when they set one, else the video's.
     */
    public SimpleTransformMatrix getTransform() {
        if (annotation != null && annotation.getTransform() != SimpleTransformMatrix.IDENT) {
            return annotation.getTransform();
        }
        SimpleTransformMatrix t = videoFile == null ? null : videoFile.getTransform();
        return t == null ? SimpleTransformMatrix.IDENT : t;
    }

    public int getVideoStreamIndex() {
        return videoStreamIndex;
    }

    public int getAudioStreamIndex() {
        return audioStreamIndex;
    }

    @Override
    public String toString() {
        return "ExportVideoFileSpec{" + (videoFile == null ? null : videoFile.getName()) + " @" + startOffset + " +" + duration
                + " v" + videoStreamIndex + " a" + audioStreamIndex + "}";
    }
}
