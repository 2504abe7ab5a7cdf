package com.albenex.pss.mediaserver.codec;

/**
 * What kind of frame a processed frame is: audio or video, whether decoding can start at it, and
 * whether it is only decoded and not shown.
 */
public final class FrameFlags {

    public static final FrameFlags AUDIO = new FrameFlags(true, true, false);

    private final boolean audio;
    private final boolean decodeSyncPoint;
    private final boolean noDisplay;

    private FrameFlags(boolean audio, boolean decodeSyncPoint, boolean noDisplay) {
        this.audio = audio;
        this.decodeSyncPoint = decodeSyncPoint;
        this.noDisplay = noDisplay;
    }

    /**
     * Flags of a video frame passed through without transcoding.
     */
    public static FrameFlags forVideoPassthrough(boolean decodeSyncPoint, boolean display) {
        return new FrameFlags(false, decodeSyncPoint, !display);
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isDecodeSyncPoint() {
        return decodeSyncPoint;
    }

    public boolean isNoDisplay() {
        return noDisplay;
    }

    @Override
    public String toString() {
        return (audio ? "audio" : "video") + (decodeSyncPoint ? " sync" : "") + (noDisplay ? " nodisplay" : "");
    }
}
