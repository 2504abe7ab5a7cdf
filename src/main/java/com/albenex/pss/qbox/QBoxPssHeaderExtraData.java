package com.albenex.pss.qbox;

import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;

/**
 * The JSON document at the end of a PSS header.
 */
public class QBoxPssHeaderExtraData {
    public DeviceOperatorMetadata operator;
    public DeviceConfigurationMetadata configurationOpaque;
    public String recordingUuid;
    public Track[] tracks;

    /**
     * Channel mode of the first audio track with two channels: a lower-case (attenuated) second
     * channel beside a normal first gives RIGHT_ATTENUATED, the reverse LEFT_ATTENUATED.
     */
    public AudioStreamChannelMode getAudioChannelMode() {
        if (tracks != null) {
            for (Track t : tracks) {
                if (t.isAudioTrack() && t.channels != null && t.channels.length() == 2) {
                    boolean firstAttenuated = Character.isLowerCase(t.channels.charAt(0));
                    boolean secondAttenuated = Character.isLowerCase(t.channels.charAt(1));
                    if (secondAttenuated && !firstAttenuated) {
                        return AudioStreamChannelMode.RIGHT_ATTENUATED;
                    }
                    if (firstAttenuated && !secondAttenuated) {
                        return AudioStreamChannelMode.LEFT_ATTENUATED;
                    }
                    return AudioStreamChannelMode.NORMAL;
                }
            }
        }
        return AudioStreamChannelMode.NORMAL;
    }
}
