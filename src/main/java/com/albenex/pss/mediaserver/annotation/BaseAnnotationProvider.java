package com.albenex.pss.mediaserver.annotation;

import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;

/**
 * Base of the annotation providers: keeps the audio channel mode set up for the request and the
 * audio redaction command that mode needs when nothing is redacted.
 */
public abstract class BaseAnnotationProvider implements MediaRequestAnnotationProvider {

    protected AudioStreamChannelMode audioChannelMode = AudioStreamChannelMode.NORMAL;

    /** the command for the channel mode with no redactions; null when none is needed */
    protected String defaultAudioRedactCommand;

    @Override
    public void setupAudio(AudioStreamChannelMode audioChannelMode) {
        this.audioChannelMode = audioChannelMode != null ? audioChannelMode : AudioStreamChannelMode.NORMAL;
        this.defaultAudioRedactCommand = defaultAudioRedactCommand(this.audioChannelMode);
    }

    /**
     * The audio channel map used when nothing is redacted. A normal stream needs none (null). A
     * stream with one attenuated channel plays the other channel: "0" (the first) when the right
     * is attenuated and "1" (the second) when the left is; AUDIO_STREAM2 redactions switch to the
     * attenuated one.
     */
    public static String defaultAudioRedactCommand(AudioStreamChannelMode channelMode) {
        if (channelMode == null) {
            return null;
        }
        switch (channelMode) {
            case RIGHT_ATTENUATED:
                return "0";
            case LEFT_ATTENUATED:
                return "1";
            default:
                return null;
        }
    }
}
