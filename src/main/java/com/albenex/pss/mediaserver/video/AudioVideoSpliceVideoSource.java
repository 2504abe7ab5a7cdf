/*
 * Presents one video source and one audio source as a single source, either of which may be
 * absent. Metadata reads go to both sources in parallel through MetadataCombiner and are merged
 * once both answer, with the audio channel mode optionally rewritten for stereo streams. Frame
 * reads go to exactly one source, chosen by flag bit 0x01. Passthrough manifest periods and DASH
 * segments come only from the video source, and close shuts both.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;

public class AudioVideoSpliceVideoSource implements RandomAccessVideoSource {
    private RandomAccessVideoSource video;
    private RandomAccessVideoSource audio;
    /**
     * Null means audio metadata is never rewritten; DEFAULT is stored as null.
     */
    private SpliceAudioChannelMode audioChannelMode;

    public static enum SpliceAudioChannelMode {
        // Doesn't touch the source audio
        DEFAULT,

        // If original audio is in non-default channel mode (normal is not one of the options), it switches channel
        // mode.
        // Otherwise, unchanged
        SECOND_AUDIO_CHANNEL,

        // Forces to solely the left channel of the audio source
        LEFT,

        // Forces to solely the right channel of the audio source
        RIGHT
    };

    public AudioVideoSpliceVideoSource(
            RandomAccessVideoSource video,
            RandomAccessVideoSource audio,
            SpliceAudioChannelMode audioChannelMode) {
        // Checked only when assertions are enabled; otherwise both may be null.
        assert audio != null || video != null;
        this.video = video;
        this.audio = audio;
        // Folding DEFAULT into null lets hackAudioMetadata skip rewriting with a single null
        // check.
        this.audioChannelMode = (audioChannelMode == null || audioChannelMode == SpliceAudioChannelMode.DEFAULT ? null :
                audioChannelMode);
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        // With bit 0x20 set, empty metadata and an error message are returned at once, and neither
        // source is asked.
        if ((flags & 0x20) != 0) {
            vmr.receiveMeta(VideoSourceMetadata.none(), "AudioVideoSpliceVideoSource cannot produce media info", flags);
            return;
        }

        // The constructor starts the reads itself; the result reaches vmr through callbacks, so
        // the object need not be kept.
        new MetadataCombiner(flags, vmr, metrics);
    }

    /**
     * Works as a countdown: remaining starts at 1 as a guard held by the constructor, goes up by
     * one for each read started, and the constructor's own finishedOne releases the guard. So vmr
     * is called exactly once, after every started read has answered, even if a source calls back
     * synchronously. Example: both reads started gives 3, then two callbacks and the guard bring
     * it to 0.
     */
    class MetadataCombiner {
        int remaining = 1;
        VideoSourceMetadataReceiver vmr;
        VideoSourceMetadata videoMetadata;
        VideoSourceMetadata audioMetadata;
        String error;
        int resultFlags;

        MetadataCombiner(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
            this.vmr = vmr;
            this.resultFlags = flags;
            // the audio source only receives the audio-related flag bits
            int videoFlags = flags & ~0x01;
            // When a video source exists, the audio source gets only bit 0x01; without one it also
            // gets bit 0x40.
            int audioFlags = video != null ?
                flags & 0x01 :
                flags & 0x41;

            // Asynchronous callbacks block here until every read has been started; synchronous
            // callbacks on this thread re-enter the lock.
            synchronized (this) {
                boolean readVideo = videoFlags != 0 && video != null;
                if (readVideo) {
                    remaining++;

                    video.readMetadata(videoFlags, (vm, err, rflags) -> {
                        this.videoMetadata = vm;
                        // Only the first non-null error is kept; later errors are dropped.
                        if (this.error == null)
                            this.error = err;
                        finishedOne();
                    }, metrics);
                }

                if (audioFlags != 0 && audio != null) {
                    remaining++;

                    audio.readMetadata(audioFlags, (vm, err, rflags) -> {
                        // The audio stream is run through hackAudioMetadata before it is stored,
                        // so the combined result carries the rewritten channel mode.
                        this.audioMetadata = vm.edit().audio(hackAudioMetadata(vm.audio)).toMeta();
                        if (this.error == null)
                            this.error = err;
                        finishedOne();
                    }, metrics);
                }

                // now that all the calls have been fired off (or one wasn't necessary), decrement our count by 1
                finishedOne();
            }
        }

        void finishedOne() {
            synchronized (this) {
                if (--remaining == 0) {
                    // all the calls have finished
                    VideoSourceMetadata metadata = VideoSourceMetadata.videoAudioSplice(videoMetadata, audioMetadata);
                    // The flags passed on are the caller's original flags, not the ones the
                    // sources report back.
                    vmr.receiveMeta(metadata, error, resultFlags);
                }
            }
        }

        /**
         * Only create a new metadata object to augment an existing one to fiddle with channel participation if the
         * channel mode is changing.
         */
        AudioStreamMetadata hackAudioMetadata(AudioStreamMetadata am) {
            // Only stereo streams under a non-default splice mode are rewritten, and a copy is
            // made only when the mode actually changes; the copy keeps bps but has a null
            // streamLabel.
            if (am != null && audioChannelMode != null && am.channels == 2) {
                AudioStreamChannelMode newChannelMode = computeNewAudioChannelMode(am);
                if (newChannelMode != am.channelMode) {
                    AudioStreamMetadata hackedAm = new AudioStreamMetadata(am.codec, am.sampleRate, am.sampleBits,
                        am.channels, newChannelMode, am.codecData, am.maxGain);
                    if (am.bps != null)
                        hackedAm.setBps(am.bps);
                    return hackedAm;
                }
            }
            return am;
        }

        /**
         * LEFT always gives RIGHT_ATTENUATED and RIGHT always gives LEFT_ATTENUATED.
         * SECOND_AUDIO_CHANNEL swaps the two attenuated modes and leaves NORMAL as it is; for
         * example, LEFT_ATTENUATED becomes RIGHT_ATTENUATED.
         */
        protected AudioStreamChannelMode computeNewAudioChannelMode(AudioStreamMetadata am) {
            switch (audioChannelMode) {
                case SECOND_AUDIO_CHANNEL:
                    switch (am.channelMode) {
                        case LEFT_ATTENUATED:
                            return AudioStreamChannelMode.RIGHT_ATTENUATED;
                        case RIGHT_ATTENUATED:
                            return AudioStreamChannelMode.LEFT_ATTENUATED;
                        case NORMAL:
                            // can't use second channel when there isn't a second channel
                            break;
                    }
                    break;
                case LEFT:
                    return AudioStreamChannelMode.RIGHT_ATTENUATED;

                case RIGHT:
                    return AudioStreamChannelMode.LEFT_ATTENUATED;

                case DEFAULT:
                    // should never happen, it should have been nulled in the constructor
                    break;
            }

            // Any case that breaks out of the switch keeps the current mode, so hackAudioMetadata
            // returns the original object.
            return am.channelMode;
        }

    }

    @Override
    public void readFrames(
            double startTime,
            double duration,
            double clipStart,
            double clipEnd,
            int flags,
            int maxFps,
            VideoFrameReceiver vfr,
            ReadFrameFlowControl flowControl,
            Metrics metrics) {

        // Only one source for frames, based on flags
        RandomAccessVideoSource src = ((flags & 0x01) != 0) ? audio : video;
        // If the chosen source is absent, the read finishes at once at startTime + duration.
        // Because & binds tighter than |, the flags become (flags & 0x3f) | 0x180; for example,
        // 0x41 gives 0x181.
        if (src != null) {
            src.readFrames(
                startTime,
                duration,
                clipStart,
                clipEnd,
                flags,
                maxFps,
                vfr,
                flowControl,
                metrics);
        } else {
            // No source for the requested media, so finish straight away
            vfr.finished(
                startTime + duration,
                null,
                flags & 0x3f | 0x180);
        }
    }

    @Override
    public void close() {
        // Each source is closed only if present, audio first.
        if (audio != null)
            audio.close();

        if (video != null)
            video.close();
    }

    @Override
    public void readPassthroughManifestPeriods(RandomAccessVideoSource.ManifestPeriodsReceiver receiver, Metrics metrics) {
        // Periods come only from the video source, and PASSTHROUGH entries are retagged in place
        // as video-only because audio is supplied separately; other types are left unchanged.
        if (video != null) {
            video.readPassthroughManifestPeriods((periods, error) -> {
                if (error == null && periods != null && !periods.isEmpty()) {
                    for (PassthroughPeriod p : periods) {
                        switch (p.type) {
                            case PASSTHROUGH:
                                p.type = PassthroughPeriod.PassthroughPeriodType.PASSTHROUGH_VIDEO_ONLY;
                                break;
                        }
                    }
                    receiver.gotManifestPeriods(periods, error);
                } else {
                    // An error, a null list or an empty list is all reported as null periods,
                    // along with any error.
                    receiver.gotManifestPeriods(null, error);
                }
            }, metrics);
        } else {
            // With no video source, the receiver is answered synchronously with no periods and no
            // error.
            receiver.gotManifestPeriods(null, null);
        }

    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        // Segments are served from the video source whatever isVideo says.
        if (video != null) {
            return video.getDashPassthroughSegmentStream(filename, isVideo);
        } else {
            return null;
        }
    }
}
