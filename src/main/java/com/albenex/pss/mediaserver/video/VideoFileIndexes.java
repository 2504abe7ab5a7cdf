/*
 * Bundles the indexes for one video file: a video index, a list of audio indexes and subtitle
 * indexes keyed by purpose, along with an optional time zone, timecode track and audio track
 * descriptors. It answers lookups over them. Duration is the longest of the video and audio
 * indexes. Audio selection falls back to the first track. Subtitle lookup turns an integer flag
 * into a purpose before reading the map.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.TimecodeTrackInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class VideoFileIndexes {
    final VideoFileVideoIndex vindex;
    final List<VideoFileAudioIndex> aindexes;
    final Map<SubtitleStreamPurpose, VideoFileSubtitleIndex> sindexes;
    final String timeZone;
    final TimecodeTrackInfo timecodeTrack;
    final List<AudioTrackDescriptor> audioTracks;

    /**
     * Leaves the time zone, timecode track and audio track descriptors null.
     */
    public VideoFileIndexes(VideoFileVideoIndex vindex, List<VideoFileAudioIndex> aindexes, Map<SubtitleStreamPurpose, VideoFileSubtitleIndex> sindexes) {
        this(vindex, aindexes, sindexes, null, null, null);
    }

    public VideoFileIndexes(VideoFileVideoIndex vindex,
                            List<VideoFileAudioIndex> aindexes,
                            Map<SubtitleStreamPurpose, VideoFileSubtitleIndex> sindexes,
                            String timeZone,
                            TimecodeTrackInfo timecodeTrack,
                            List<AudioTrackDescriptor> audioTracks) {
        this.vindex = vindex;
        this.aindexes = aindexes;
        // A null map becomes an empty one, so getSubtitleIndex can call get on it without a null
        // check.
        this.sindexes = sindexes != null ? sindexes : Collections.emptyMap();
        this.timeZone = timeZone;
        this.timecodeTrack = timecodeTrack;
        this.audioTracks = audioTracks;
    }

    public double getDuration() {
        var duration = 0.0;
        if (vindex != null) {
            duration = vindex.getVideoDuration();
        }
        if (aindexes != null) {
            // Takes the longest audio index, e.g. video 10.0 s with audio indexes of 10.2 s and
            // 9.8 s gives 10.2. With no video index the result is just the longest audio, and it
            // is 0.0 when both are absent or empty.
            duration = Math.max(duration, aindexes.stream().mapToDouble(VideoFileIndex::getVideoDuration).max().orElse(0.0));
            // aindex really shouldn't be longer than video in most cases but some files can be like this
        }
        return duration;
    }

    public VideoFileAudioIndex getAudioIndex(int selectedAudioTrackIndex) {
        if (aindexes != null && !aindexes.isEmpty()) {
            // An index outside 0..size-1, such as -1, falls back to the first audio index rather
            // than failing.
            return (selectedAudioTrackIndex >= 0 && selectedAudioTrackIndex < aindexes.size())
                ? aindexes.get(selectedAudioTrackIndex)
                : aindexes.get(0);
        }
        return null;
    }

    public VideoFileSubtitleIndex getSubtitleIndex(int flag) {
        final var p = getSubtitlePurposeFromFlag(flag);
        return p == null ? null : sindexes.get(p);
    }

    private static SubtitleStreamPurpose getSubtitlePurposeFromFlag(int p) {
        // Bits are tested in a fixed order, so a flag with several bits set picks the first match:
        // 0x0C (4 and 8) yields SIMPLE_BURN_IN and 0x18 yields JSON_BURN_IN. A flag with none of
        // 4, 8 or 0x10 gives null, and so no subtitle index.
        if ((p & 4) != 0) {
            return SubtitleStreamPurpose.SIMPLE_BURN_IN;
        } else if ((p & 0x10) != 0) {
            return SubtitleStreamPurpose.JSON_BURN_IN;
        } else if ((p & 8) != 0) {
            return SubtitleStreamPurpose.FULL_GPS;
        } else {
            return null;
        }
    }
}
