/*
 * Holds immutable metadata for a media source: video, audio and subtitle stream metadata, external
 * metadata, format info, a duration in seconds, a time zone, a parsed timecode track and audio
 * track descriptors. New instances are made only through the nested Builder. build() starts it
 * empty and edit() seeds it from an existing instance. withPadding, clipped and videoAudioSplice
 * use edit() to derive changed copies while leaving the original untouched. When a raw timecode
 * track is set on the Builder, it is parsed at once by a shared parser.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.ParsedTimecodeTrack;
import com.albenex.pss.mediaserver.TimecodeTrackField;
import com.albenex.pss.mediaserver.TimecodeTrackInfo;
import com.albenex.pss.mediaserver.mediainfo.VideoFormatMediaInfo;

import java.util.Collections;
import java.util.List;

public class VideoSourceMetadata {

    public final VideoStreamMetadata video;
    public final AudioStreamMetadata audio;
    public final SubtitleStreamMetadata subtitle;
    public final VideoSourceExternalMetadata externalMetadata;
    public final VideoFormatMediaInfo formatInfo;
    public final double duration;
    public final String timeZone;
    public final ParsedTimecodeTrack timecodeTrack;
    public final List<AudioTrackDescriptor> audioTracks;

    private VideoSourceMetadata(VideoStreamMetadata video,
                                AudioStreamMetadata audio,
                                SubtitleStreamMetadata subtitle,
                                VideoSourceExternalMetadata externalMetadata,
                                VideoFormatMediaInfo formatInfo,
                                double duration,
                                String timeZone,
                                ParsedTimecodeTrack timecodeTrack,
                                List<AudioTrackDescriptor> audioTracks) {
        this.video = video;
        this.audio = audio;
        this.subtitle = subtitle;
        this.externalMetadata = externalMetadata;
        this.formatInfo = formatInfo;
        this.duration = duration;
        this.timeZone = timeZone;
        this.timecodeTrack = timecodeTrack;
        // Null descriptors become an empty list, so audioTracks is never null on a built instance.
        this.audioTracks = audioTracks != null ? audioTracks : Collections.emptyList();
    }

    public static Builder build() {
        return new Builder();
    }

    public Builder edit() {
        return new Builder(this);
    }

    public static VideoSourceMetadata none() {
        // All stream fields are null and the duration is 0.0; the constructor still supplies an
        // empty audio track list.
        return new VideoSourceMetadata(null, null, null, null, null, 0.0, null, null, null);
    }

    public VideoSourceMetadata withPadding(double padStart, double padEnd) {
        final var m = edit();
        if (externalMetadata != null) {
            // Start padding shifts the external metadata back: a padStart of 2.5 s gives an offset
            // of -2500 ms, and the long cast drops any sub-millisecond part.
            m.externalMetadata(externalMetadata.withOffset((long)(-padStart * 1000)));
        }
        // Both pads lengthen the duration, e.g. 60 s with 2.5 s before and 1 s after becomes 63.5
        // s.
        m.duration(duration + padStart + padEnd);
        return m.toMeta();
    }

    public VideoSourceMetadata clipped(double clipToStartOffset, double duration) {
        final var m = edit();
        if (externalMetadata != null) {
            // Clipping moves the external metadata forward by the start offset in milliseconds,
            // the opposite sign to withPadding.
            m.externalMetadata(externalMetadata.withOffset((long)(clipToStartOffset * 1000)));
        }
        // The duration parameter shadows the field, and the result is capped by what remains after
        // the offset. For a 60 s source with a 10 s offset, a request of 100 s gives 50 s and a
        // request of 20 s gives 20 s.
        m.duration(Math.min(duration, this.duration - clipToStartOffset));
        return m.toMeta();
    }

    public static VideoSourceMetadata videoAudioSplice(VideoSourceMetadata video,
                                                       VideoSourceMetadata audio) {
        Builder m;
        // With a video source, its streams, subtitles and timing are kept, and only the audio
        // stream is taken from the other source (null when that source is null). Format info is
        // cleared in both branches.
        if (video != null) {
            m = video.edit()
                .formatInfo(null)
                .audio(audio != null ? audio.audio : null);
        } else {
            // Without a video source, the audio source becomes the base: its duration, external
            // metadata and timecode are kept, and its video and subtitle streams are removed.
            m = audio.edit()
                .formatInfo(null)
                .video(null)
                .subtitle(null);
        }

        return m.toMeta();
    }

    public static class Builder {
        /**
         * One parser instance is shared by every Builder through this static field.
         */
        private static final TimecodeTrackParser timecodeTrackParser = new TimecodeTrackParser();

        private VideoStreamMetadata video;
        private AudioStreamMetadata audio;
        private SubtitleStreamMetadata subtitle;
        private VideoSourceExternalMetadata externalMetadata;
        private VideoFormatMediaInfo formatInfo;
        private double duration;
        private String timeZone;
        private ParsedTimecodeTrack timecodeTrack;
        private List<AudioTrackDescriptor> audioTracks;

        private Builder() {}

        /**
         * Copies every field, so the edited copy starts identical to meta; the audio track list is
         * the same reference, not a copy.
         */
        private Builder(VideoSourceMetadata meta) {
            this.video = meta.video;
            this.audio = meta.audio;
            this.subtitle = meta.subtitle;
            this.externalMetadata = meta.externalMetadata;
            this.formatInfo = meta.formatInfo;
            this.duration = meta.duration;
            this.timeZone = meta.timeZone;
            this.timecodeTrack = meta.timecodeTrack;
            this.audioTracks = meta.audioTracks;
        }

        public Builder video(VideoStreamMetadata video) {
            this.video = video;
            return this;
        }

        public Builder audio(AudioStreamMetadata audio) {
            this.audio = audio;
            return this;
        }

        public Builder subtitle(SubtitleStreamMetadata subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder externalMetadata(VideoSourceExternalMetadata externalMetadata) {
            this.externalMetadata = externalMetadata;
            return this;
        }

        public Builder formatInfo(VideoFormatMediaInfo formatInfo) {
            this.formatInfo = formatInfo;
            return this;
        }

        public Builder duration(double duration) {
            this.duration = duration;
            return this;
        }

        public Builder timeZone(String timeZone) {
            this.timeZone = timeZone;
            return this;
        }

        /**
         * Parses the raw track immediately. A null argument leaves any existing parsed track in
         * place, so this setter cannot clear it.
         */
        public Builder timecodeTrack(TimecodeTrackInfo timecodeTrack) {
            if (timecodeTrack != null) {
                this.timecodeTrack = parseTimecodeTrack(timecodeTrack);
            }
            return this;
        }

        /**
         * Same null rule as timecodeTrack: null keeps the current track.
         */
        public Builder parsedTimecodeTrack(ParsedTimecodeTrack timecodeTrack) {
            if (timecodeTrack != null) {
                this.timecodeTrack = timecodeTrack;
            }
            return this;
        }

        public Builder audioTracks(List<AudioTrackDescriptor> audioTracks) {
            this.audioTracks = audioTracks;
            return this;
        }

        /**
         * Each call builds a new instance from the current builder state, so one builder can
         * produce several results.
         */
        public VideoSourceMetadata toMeta() {
            return new VideoSourceMetadata(video, audio, subtitle, externalMetadata, formatInfo, duration, timeZone, timecodeTrack, audioTracks);
        }

        /**
         * Splits the track's format into fields first, then uses those fields to find the
         * separators between them; both are stored with the source track.
         */
        private static ParsedTimecodeTrack parseTimecodeTrack(TimecodeTrackInfo src) {
            final TimecodeTrackField[] fields = timecodeTrackParser.parseFields(src.format());
            return new ParsedTimecodeTrack(src, fields, timecodeTrackParser.parseSeparators(src.format(), fields));
        }
    }
}
