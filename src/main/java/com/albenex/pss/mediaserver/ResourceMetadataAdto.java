/*
 * Builds a transfer object from video source metadata: the audio channel count, whether the
 * channel mode switches dynamically, an optional timecode track from the supplied builder, and a
 * list of audio tracks only when there are several.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.video.AudioTrackDescriptor;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;

import java.util.ArrayList;
import java.util.List;

public class ResourceMetadataAdto {

    /**
     * Stays 0 when the source has no audio.
     */
    int audioChannelCount;
    boolean dynamicChannelSwitching;
    TimecodeTrackMetadata timecodeTrack;
    List<AudioTrackAdto> audioTracks;

    public static ResourceMetadataAdto fromMetadata(VideoSourceMetadata meta, TimecodeTrackMetadataBuilder timecodeTrackMetadataBuilder) {

        ResourceMetadataAdto result = new ResourceMetadataAdto();

        if (meta.audio != null) {
            result.audioChannelCount = meta.audio.channels;

            // A null or NORMAL channel mode leaves dynamicChannelSwitching false.
            if (meta.audio.channelMode != null && meta.audio.channelMode != AudioStreamChannelMode.NORMAL) {
                result.dynamicChannelSwitching = true;
            }
        }

        if (meta.timecodeTrack != null) {
            result.timecodeTrack = timecodeTrackMetadataBuilder.build(meta.timecodeTrack);
        }

        // With zero or one track, audioTracks stays null rather than empty.
        if (meta.audioTracks != null && meta.audioTracks.size() > 1) {
            result.audioTracks = new ArrayList<>(meta.audioTracks.size());

            for (AudioTrackDescriptor at : meta.audioTracks) {
                result.audioTracks.add(new AudioTrackAdto(at.index, at.label));
            }

        }

        return result;
    }
}
