package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.AnnotationConfigIterator;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * A clip over a run of video files: the files (in start time order), the clip's start and end
 * times with the files they fall in, the annotation (redaction) configuration and the audio and
 * video stream shown. It is immutable: the change methods return a new buffer.
 * <p>
 * Timeless files (photos, documents) take part in a clip whole, with no offset and no duration.
 */
public class VideoFileClipBuffer {

    /**
     * Which of the buffer's files {@link #getVideoFiles(GetVideosMode)} returns.
     */
    public enum GetVideosMode {
        /** only files that overlap the clip's extent */
        PART_OF_CLIP,
        /** every file the buffer holds */
        ALL
    }

    /**
     * One file's part of the clip: the offset into the file where the clip part starts, its length
     * and where it starts within the clip, all in seconds.
     */
    public static class ClipBufferFile {
        private final VideoFile videoFile;
        private final double startOffset;
        private final double duration;
        private final double offsetInClip;

        public ClipBufferFile(VideoFile videoFile, double startOffset, double duration, double offsetInClip) {
            this.videoFile = videoFile;
            this.startOffset = startOffset;
            this.duration = duration;
            this.offsetInClip = offsetInClip;
        }

        public VideoFile getVideoFile() {
            return videoFile;
        }

        public double getStartOffset() {
            return startOffset;
        }

        public double getDuration() {
            return duration;
        }

        public double getEndOffset() {
            return startOffset + duration;
        }

        public double getOffsetInClip() {
            return offsetInClip;
        }

        @Override
        public String toString() {
            return "ClipBufferFile{" + videoFile.getId() + " @" + startOffset + " +" + duration + "}";
        }
    }

    private final List<VideoFile> videoFiles;
    private final Date clipStart;
    private final VideoFile clipStartVideo;
    private final Date clipEnd;
    private final VideoFile clipEndVideo;
    private final String annotationConfig;
    private final int audioStreamIndex;
    private final int videoStreamIndex;
    private final Integer preparationIndex;
    private final boolean unredacted;

    public VideoFileClipBuffer(Date clipStart, VideoFile clipStartVideo, Date clipEnd, VideoFile clipEndVideo,
            List<VideoFile> videoFiles, String annotationConfig, int audioStreamIndex, int videoStreamIndex) {
        this(clipStart, clipStartVideo, clipEnd, clipEndVideo, videoFiles, annotationConfig, audioStreamIndex,
                videoStreamIndex, null, false);
    }

    private VideoFileClipBuffer(Date clipStart, VideoFile clipStartVideo, Date clipEnd, VideoFile clipEndVideo,
            List<VideoFile> videoFiles, String annotationConfig, int audioStreamIndex, int videoStreamIndex,
            Integer preparationIndex, boolean unredacted) {
        this.videoFiles = sorted(videoFiles);
        this.clipStart = clipStart;
        this.clipEnd = clipEnd;
        List<VideoFile> inClip = getVideoFiles(GetVideosMode.PART_OF_CLIP);
        List<VideoFile> candidates = inClip.isEmpty() ? this.videoFiles : inClip;
        this.clipStartVideo = clipStartVideo != null || candidates.isEmpty() ? clipStartVideo : candidates.get(0);
        this.clipEndVideo = clipEndVideo != null || candidates.isEmpty() ? clipEndVideo
                : candidates.get(candidates.size() - 1);
        this.annotationConfig = annotationConfig;
        this.audioStreamIndex = audioStreamIndex;
        this.videoStreamIndex = videoStreamIndex;
        this.preparationIndex = preparationIndex;
        this.unredacted = unredacted;
    }

    /**
     * The clip of an incident: its extent, files, annotations and streams.
     */
    public VideoFileClipBuffer(IncidentVideoClip clip) {
        this(clip.getStartTimeStamp(), null, clip.getEndTimeStamp(), null,
                clip.getVideoFiles() == null ? List.of() : clip.getVideoFiles(), clip.getAnnotationConfig(),
                clip.getAudioStreamIndex(), clip.getVideoStreamIndex(), null, false);
    }

    /**
     * The whole of one file.
     * @param preparationIndex - the prepared (playable) form of the file to use, null for the default
     * @param unredact - true to play without redactions
     */
    public VideoFileClipBuffer(VideoFile videoFile, Integer preparationIndex, boolean unredact) {
        this(videoFile.getStartTimeStamp(), videoFile, videoFile.getEndTimeStamp(), videoFile, List.of(videoFile), null,
                0, 0, preparationIndex, unredact);
    }

    /**
     * A clip spanning all the files given, from the earliest start to the latest end.
     */
    public static VideoFileClipBuffer of(Collection<VideoFile> videoFiles) {
        List<VideoFile> files = sorted(videoFiles);
        if (files.isEmpty()) {
            return new VideoFileClipBuffer(null, null, null, null, files, null, 0, 0);
        }
        VideoFile first = files.get(0);
        VideoFile last = files.get(0);
        for (VideoFile vf : files) {
            if (vf.getEndTimeStamp() != null && (last.getEndTimeStamp() == null || vf.getEndTimeStamp().after(last.getEndTimeStamp()))) {
                last = vf;
            }
        }
        return new VideoFileClipBuffer(first.getStartTimeStamp(), first, last.getEndTimeStamp(), last, files, null, 0, 0);
    }

    public static VideoFileClipBuffer of(VideoFile videoFile) {
        return of(List.of(videoFile));
    }

    /**
     * One clip from start to end made of the files of all the buffers given, whatever the files
     * cover; the annotations and streams of the first buffer are kept.
     */
    public static VideoFileClipBuffer makeFixedLengthCombinedClip(Date start, Date end, List<VideoFileClipBuffer> buffers) {
        LinkedHashSet<VideoFile> files = new LinkedHashSet<>();
        for (VideoFileClipBuffer b : buffers) {
            files.addAll(b.videoFiles);
        }
        VideoFileClipBuffer first = buffers.isEmpty() ? null : buffers.get(0);
        return new VideoFileClipBuffer(start, null, end, null, new ArrayList<>(files),
                first == null ? null : first.annotationConfig,
                first == null ? 0 : first.audioStreamIndex, first == null ? 0 : first.videoStreamIndex);
    }

    private static List<VideoFile> sorted(Collection<VideoFile> files) {
        List<VideoFile> list = new ArrayList<>(files == null ? List.of() : files);
        list.removeIf(Objects::isNull);
        list.sort(Comparator.comparing(VideoFile::getStartTimeStamp, Comparator.nullsLast(Comparator.naturalOrder())));
        return Collections.unmodifiableList(list);
    }

    public Date getClipStart() {
        return clipStart;
    }

    public Date getClipEnd() {
        return clipEnd;
    }

    public VideoFile getClipStartVideo() {
        return clipStartVideo;
    }

    public VideoFile getClipEndVideo() {
        return clipEndVideo;
    }

    public String getAnnotationConfigString() {
        return annotationConfig;
    }

    public int getAudioStreamIndex() {
        return audioStreamIndex;
    }

    public int getVideoStreamIndex() {
        return videoStreamIndex;
    }

    public Integer getPreparationIndex() {
        return preparationIndex;
    }

    public boolean isUnredacted() {
        return unredacted;
    }

    public boolean isEmpty() {
        return videoFiles.isEmpty();
    }

    /** True when every file of the clip is available to play. */
    public boolean isAvailable() {
        List<VideoFile> files = getVideoFiles(GetVideosMode.PART_OF_CLIP);
        return !files.isEmpty() && files.stream().allMatch(VideoFile::isAvailable);
    }

    public VideoFileMediaType getMediaType() {
        return clipStartVideo == null ? null : clipStartVideo.getMediaType();
    }

    /** The clip's length in seconds: 0 for a clip of timeless files or with an open extent. */
    public double getDuration() {
        if (clipStart == null || clipEnd == null) {
            return getClipFiles().stream().mapToDouble(ClipBufferFile::getDuration).sum();
        }
        return Math.max(0, clipEnd.getTime() - clipStart.getTime()) / 1000.0;
    }

    public List<VideoFile> getVideoFiles(GetVideosMode mode) {
        if (mode == GetVideosMode.ALL) {
            return videoFiles;
        }
        List<VideoFile> result = new ArrayList<>();
        for (VideoFile vf : videoFiles) {
            if (overlapsClip(vf)) {
                result.add(vf);
            }
        }
        return result;
    }

    private boolean overlapsClip(VideoFile vf) {
        Date fs = vf.getStartTimeStamp();
        if (vf.isTimeless() || fs == null) {
            return true;
        }
        Date fe = vf.getEndTimeStamp() != null ? vf.getEndTimeStamp()
                : new Date(fs.getTime() + Math.round(vf.getDurationInSeconds() * 1000));
        boolean startsBeforeClipEnd = clipEnd == null || fs.before(clipEnd) || (fs.equals(clipEnd) && fs.equals(fe));
        boolean endsAfterClipStart = clipStart == null || fe.after(clipStart) || (fe.equals(clipStart) && fs.equals(fe));
        return startsBeforeClipEnd && endsAfterClipStart;
    }

    /**
     * The part of each file (overlapping the clip) that the clip plays, in order.
     */
    public List<ClipBufferFile> getClipFiles() {
        List<ClipBufferFile> result = new ArrayList<>();
        for (VideoFile vf : getVideoFiles(GetVideosMode.PART_OF_CLIP)) {
            Date fs = vf.getStartTimeStamp();
            if (vf.isTimeless() || fs == null) {
                result.add(new ClipBufferFile(vf, 0, 0, offsetInClip(fs)));
                continue;
            }
            long fileStart = fs.getTime();
            long fileEnd = vf.getEndTimeStamp() != null ? vf.getEndTimeStamp().getTime()
                    : fileStart + Math.round(vf.getDurationInSeconds() * 1000);
            long partStart = clipStart == null ? fileStart : Math.max(fileStart, clipStart.getTime());
            long partEnd = clipEnd == null ? fileEnd : Math.min(fileEnd, clipEnd.getTime());
            double offset = (partStart - fileStart) / 1000.0;
            double duration = Math.max(0, partEnd - partStart) / 1000.0;
            result.add(new ClipBufferFile(vf, offset, duration, offsetInClip(new Date(partStart))));
        }
        return result;
    }

    private double offsetInClip(Date at) {
        if (at == null || clipStart == null) {
            return 0;
        }
        return Math.max(0, at.getTime() - clipStart.getTime()) / 1000.0;
    }

    /**
     * The annotations of the clip, positioned at the start of the file's part of the clip.
     */
    public AnnotationConfigIterator getAnnotationIterator(ClipBufferFile file) {
        AnnotationConfig config = annotationConfig == null || unredacted ? null : AnnotationConfig.parse(annotationConfig);
        return new AnnotationConfigIterator(config, file == null ? 0.0 : file.getOffsetInClip());
    }

    /**
     * The same clip over other files; the start and end videos are found again among them.
     */
    public VideoFileClipBuffer replaceFiles(List<VideoFile> files) {
        return new VideoFileClipBuffer(clipStart, null, clipEnd, null, files, annotationConfig, audioStreamIndex,
                videoStreamIndex, preparationIndex, unredacted);
    }

    /**
     * Like {@link #replaceFiles}, but the clip's own files are kept too, and an empty list leaves
     * the buffer unchanged.
     */
    public VideoFileClipBuffer safeReplaceFiles(List<VideoFile> files) {
        if (files == null || files.isEmpty()) {
            return this;
        }
        LinkedHashSet<VideoFile> all = new LinkedHashSet<>(files);
        for (VideoFile own : getVideoFiles(GetVideosMode.PART_OF_CLIP)) {
            if (all.stream().noneMatch(f -> Objects.equals(f.getId(), own.getId()))) {
                all.add(own);
            }
        }
        return replaceFiles(new ArrayList<>(all));
    }

    public VideoFileClipBuffer changeStreams(int videoStreamIndex, int audioStreamIndex) {
        return new VideoFileClipBuffer(clipStart, clipStartVideo, clipEnd, clipEndVideo, videoFiles, annotationConfig,
                audioStreamIndex, videoStreamIndex, preparationIndex, unredacted);
    }

    public VideoFileClipBuffer changeAudioStream(int audioStreamIndex) {
        return changeStreams(videoStreamIndex, audioStreamIndex);
    }

    public VideoFileClipBuffer changeVideoStream(int videoStreamIndex) {
        return changeStreams(videoStreamIndex, audioStreamIndex);
    }

    public VideoFileClipBuffer changeExtents(Date start, Date end) {
        return new VideoFileClipBuffer(start, null, end, null, videoFiles, annotationConfig, audioStreamIndex,
                videoStreamIndex, preparationIndex, unredacted);
    }

    /**
     * The same clip played without its redactions.
     */
    public VideoFileClipBuffer unredact() {
        return new VideoFileClipBuffer(clipStart, clipStartVideo, clipEnd, clipEndVideo, videoFiles, annotationConfig,
                audioStreamIndex, videoStreamIndex, preparationIndex, true);
    }

    @Override
    public String toString() {
        return "VideoFileClipBuffer{" + clipStart + " - " + clipEnd + ", " + videoFiles.size() + " files, v"
                + videoStreamIndex + " a" + audioStreamIndex + (unredacted ? ", unredacted" : "") + "}";
    }
}
