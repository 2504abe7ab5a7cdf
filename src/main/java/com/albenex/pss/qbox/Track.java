package com.albenex.pss.qbox;

/**
 * One entry of the "tracks" list in the PSS header JSON: a stream of the recording, keyed by num,
 * which is the sample stream id of its qboxes.
 */
public class Track {
    public Integer num;
    /** "video", "audio" or "burn". */
    public String type;
    /** The device input that feeds the track, e.g. "mic-int". */
    public String input;
    /** One letter per audio channel; a lower-case letter marks an attenuated channel. */
    public String channels;
    /** Burn-in format of a "burn" track. */
    public String format;
    /** Track flags; "O" marks a burn track whose samples carry a fields layout. */
    public String flags;
    /** Golomb parameter of the coded field offsets of a burn track with a fields layout. */
    public Integer fieldOffsetsGolombM;

    public boolean isAudioTrack() {
        return "audio".equals(type);
    }

    /** The device input of the track, from which its audio stream purpose is derived. */
    public String audioStreamPurpose() {
        return input;
    }
}
