package com.albenex.pss.manager.logic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;

/**
 * A clip about to be played, thumbnailed, fetched or added to an incident: a
 * {@link VideoFileClipBuffer} over the files of its recording, whose extent can be widened to the
 * neighbouring files, plus whether the caller may use it. {@link #checkStatus()} works out
 * {@link #canPlay()}, {@link #canThumbnail()} and the reason a clip cannot be played.
 * <p>
 * The files' own permissions are checked with {@link VideoFileAllowedActions} (play, and with
 * requireAddToClipPermission also add to incident). A clip of an incident (parentIncidentId set)
 * takes its permission from the incident, which the incident resources check before making the
 * clip, so only the state of its files is checked here. A null visit is the server itself.
 */
public class PlayableClip {

    /** Why a clip can or cannot be played. */
    public enum PlayPermission {
        OK,
        EMPTY,
        EXPUNGED,
        NOT_AVAILABLE,
        NO_PERMISSION,
        NOT_ADDABLE
    }

    /**
     * For a pre-recording file at the start of a clip: the first file after it that is not a
     * pre-recording, which the player reports as the file being played.
     */
    public record PrerecordFileInfo(VideoFile nextNonPrerecordFile) {
    }

    private VideoFileClipBuffer buffer;
    private final UserPermissionProvider visit;
    private final Long parentIncidentId;
    private final boolean forPlay;
    private final boolean forThumbnail;
    private final boolean requireAddToClipPermission;

    private Date requestedStart;
    private boolean useDefaultPlaybackOffset;
    private boolean watermarkOptional;
    private PlayPermission playPermission = PlayPermission.OK;
    private boolean canThumbnail = true;

    public PlayableClip(VideoFileClipBuffer buffer, UserPermissionProvider visit, Long parentIncidentId, boolean forPlay,
                        boolean forThumbnail, boolean requireAddToClipPermission) {
        this.buffer = buffer;
        this.visit = visit;
        this.parentIncidentId = parentIncidentId;
        this.forPlay = forPlay;
        this.forThumbnail = forThumbnail;
        this.requireAddToClipPermission = requireAddToClipPermission;
    }

    public VideoFileClipBuffer getBuffer() {
        return buffer;
    }

    public Long getParentIncidentId() {
        return parentIncidentId;
    }

    public boolean isForPlay() {
        return forPlay;
    }

    public boolean isForThumbnail() {
        return forThumbnail;
    }

    // ---- extent

    private List<VideoFile> allFiles() {
        return buffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.ALL);
    }

    private static boolean isPlayable(VideoFile vf) {
        return vf.isAvailable();
    }

    /**
     * Widens the clip to the files next to it in the recording, as long as they follow on without
     * a gap in the file order; with requirePlayable only over files that can be played.
     */
    public void extendAsFarAsPossible(boolean requirePlayable) {
        List<VideoFile> all = allFiles();
        List<VideoFile> part = buffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP);
        if (all.isEmpty() || part.isEmpty()) {
            return;
        }
        int first = indexOf(all, part.get(0));
        int last = indexOf(all, part.get(part.size() - 1));
        while (first > 0 && (!requirePlayable || isPlayable(all.get(first - 1)))) {
            first--;
        }
        while (last < all.size() - 1 && (!requirePlayable || isPlayable(all.get(last + 1)))) {
            last++;
        }
        setExtent(all.get(first), all.get(last));
    }

    /** Widens the start of the clip back over the pre-recording files just before it. */
    public void extendBackToPrerecord(boolean requirePlayable) {
        List<VideoFile> all = allFiles();
        List<VideoFile> part = buffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP);
        if (all.isEmpty() || part.isEmpty()) {
            return;
        }
        int first = indexOf(all, part.get(0));
        int last = indexOf(all, part.get(part.size() - 1));
        while (first > 0 && all.get(first - 1).isPreRecording() && (!requirePlayable || isPlayable(all.get(first - 1)))) {
            first--;
        }
        if (all.get(first) != part.get(0)) {
            Date end = buffer.getClipEnd() != null ? buffer.getClipEnd() : all.get(last).getEndTimeStamp();
            buffer = buffer.changeExtents(all.get(first).getStartTimeStamp(), end);
        }
    }

    private void setExtent(VideoFile first, VideoFile last) {
        Date end = last.getEndTimeStamp() != null ? last.getEndTimeStamp() : last.getStartTimeStamp();
        buffer = buffer.changeExtents(first.getStartTimeStamp(), end);
    }

    private static int indexOf(List<VideoFile> files, VideoFile vf) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) == vf || Objects.equals(files.get(i).getId(), vf.getId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sets a new extent. A null time keeps the current one; a start or end video, when given, must
     * be one of the clip's files and the time must fall within it. Returns false (and changes
     * nothing) when the new extent is empty or does not fit.
     */
    public boolean changeExtents(Date start, VideoFile startVideo, Date end, VideoFile endVideo) {
        Date newStart = start != null ? start : (startVideo != null ? startVideo.getStartTimeStamp() : buffer.getClipStart());
        Date newEnd = end != null ? end : (endVideo != null ? endVideo.getEndTimeStamp() : buffer.getClipEnd());
        if (newStart != null && newEnd != null && newEnd.before(newStart)) {
            return false;
        }
        if (!within(startVideo, newStart) || !within(endVideo, newEnd)) {
            return false;
        }
        VideoFileClipBuffer changed = buffer.changeExtents(newStart, newEnd);
        if (changed.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP).isEmpty() && !buffer.isEmpty()) {
            return false;
        }
        buffer = changed;
        return true;
    }

    private boolean within(VideoFile vf, Date at) {
        if (vf == null || at == null) {
            return true;
        }
        if (allFiles().stream().noneMatch(f -> Objects.equals(f.getId(), vf.getId()))) {
            return false;
        }
        Date fs = vf.getStartTimeStamp();
        Date fe = vf.getEndTimeStamp();
        return (fs == null || !at.before(fs)) && (fe == null || !at.after(fe));
    }

    /** Where playback should start; null for the start of the clip. */
    public Date getRequestedStart() {
        return requestedStart;
    }

    public void setRequestedStart(Date requestedStart) {
        this.requestedStart = requestedStart;
    }

    /** Start playback at the file's default offset (after any pre-recording). */
    public void useDefaultPlaybackOffset(boolean use) {
        this.useDefaultPlaybackOffset = use;
    }

    public boolean isUseDefaultPlaybackOffset() {
        return useDefaultPlaybackOffset;
    }

    /**
     * The pre-recording information for a file of the clip: the first later file of the clip that
     * is not a pre-recording; null when the file is not a pre-recording or no such file follows.
     */
    public PrerecordFileInfo getPrerecordFileInfo(VideoFile vf) {
        if (vf == null || !vf.isPreRecording()) {
            return null;
        }
        List<VideoFile> part = buffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP);
        for (int i = indexOf(part, vf) + 1; i < part.size(); i++) {
            if (!part.get(i).isPreRecording()) {
                return new PrerecordFileInfo(part.get(i));
            }
        }
        return null;
    }

    /**
     * When the clip ends with the last file known of a recording that is still going on, a filter
     * for the next file of that recording, so the player can go on when it arrives; null
     * otherwise.
     */
    public VideoFileFilter getAutoExtendNextFileVideoFilter() {
        List<VideoFile> all = allFiles();
        List<VideoFile> part = buffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP);
        if (part.isEmpty() || all.isEmpty()) {
            return null;
        }
        VideoFile last = part.get(part.size() - 1);
        if (last != all.get(all.size() - 1) || !last.hasRecordingIdentifier() || Boolean.TRUE.equals(last.isEndOfRecording())) {
            return null;
        }
        if (buffer.getClipEnd() != null && last.getEndTimeStamp() != null && buffer.getClipEnd().before(last.getEndTimeStamp())) {
            return null;
        }
        VideoFileFilter filter = new VideoFileFilter();
        filter.recordingId = last.getRecordingIdentifier();
        filter.recordingIndex = last.getIndex() + 1;
        return filter;
    }

    /**
     * Replaces the clip's redaction (annotation) configuration with the given one (null for none);
     * false when the clip has no files to apply it to.
     */
    public boolean changeAnnotationConfig(AnnotationConfig annotationConfig) {
        if (buffer.isEmpty()) {
            return false;
        }
        buffer = new VideoFileClipBuffer(buffer.getClipStart(), buffer.getClipStartVideo(), buffer.getClipEnd(),
                buffer.getClipEndVideo(), allFiles(), annotationConfig == null ? null : annotationConfig.toJson(),
                buffer.getAudioStreamIndex(), buffer.getVideoStreamIndex());
        return true;
    }

    /**
     * Puts the newer copy of a file in place of the one the clip holds and checks the status again.
     * Returns false when the clip does not hold the file.
     */
    public synchronized boolean replaceVideo(VideoFile videoFile) {
        List<VideoFile> files = new ArrayList<>(allFiles());
        boolean found = false;
        for (int i = 0; i < files.size(); i++) {
            if (Objects.equals(files.get(i).getId(), videoFile.getId())) {
                files.set(i, videoFile);
                found = true;
            }
        }
        if (found) {
            buffer = buffer.replaceFiles(files);
            checkStatus();
        }
        return found;
    }

    // ---- status

    /** Works out whether the clip can be played and thumbnailed now. */
    public synchronized void checkStatus() {
        playPermission = PlayPermission.OK;
        canThumbnail = true;
        List<VideoFile> files = buffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP);
        if (files.isEmpty()) {
            playPermission = PlayPermission.EMPTY;
            canThumbnail = false;
            return;
        }
        for (VideoFile vf : files) {
            if (vf.getDeletionTimeStamp() != null) {
                playPermission = PlayPermission.EXPUNGED;
            } else if (!vf.isAvailable() && (playPermission == PlayPermission.OK || playPermission == PlayPermission.NOT_ADDABLE)) {
                playPermission = PlayPermission.NOT_AVAILABLE;
            }
            if (visit != null && parentIncidentId == null
                    && (playPermission == PlayPermission.OK || playPermission == PlayPermission.NOT_ADDABLE)) {
                VideoFileAllowedActions actions = new VideoFileAllowedActions(vf, visit, true, null, null, vf.canViewFile(), null);
                if (!actions.canPlayMaybeWithReason()) {
                    playPermission = PlayPermission.NO_PERMISSION;
                } else if (requireAddToClipPermission && !vf.isPreRecording() && !actions.canAddToIncident()) {
                    playPermission = PlayPermission.NOT_ADDABLE;
                }
            }
        }
        canThumbnail = playPermission == PlayPermission.OK || playPermission == PlayPermission.NOT_ADDABLE;
    }

    public boolean canPlay() {
        return playPermission == PlayPermission.OK;
    }

    public PlayPermission getCantPlayReason() {
        return playPermission;
    }

    public boolean canThumbnail() {
        return canThumbnail;
    }

    /** Whether all the clip's files are held on this server. */
    public boolean isLocal() {
        return buffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP).stream().allMatch(VideoFile::isLocal);
    }

    public boolean isRestricted() {
        return buffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP).stream().anyMatch(VideoFile::isRestricted);
    }

    /**
     * The letters of the actions on the clip, for the thumbnail feed: p play,
     * t thumbnail, f fetch (a file is held elsewhere).
     */
    public String getAllowedActions() {
        StringBuilder sb = new StringBuilder();
        if (canPlay()) sb.append('p');
        if (canThumbnail()) sb.append('t');
        if (!isLocal()) sb.append('f');
        return sb.toString();
    }

    public boolean isWatermarkOptional() {
        return watermarkOptional;
    }

    public void setWatermarkOptional(boolean watermarkOptional) {
        this.watermarkOptional = watermarkOptional;
    }
}
