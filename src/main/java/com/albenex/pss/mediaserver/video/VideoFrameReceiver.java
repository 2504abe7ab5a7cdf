package com.albenex.pss.mediaserver.video;

import java.nio.ByteBuffer;

/**
 * Receives the frames read from a video source, one call per frame, then finished once.
 * The flags are the read-frame flag bits: 1 audio, 2 video, 4/8/0x10 subtitle streams, 0x20 (and 0x40)
 * sync frame, 0x80 beginning of file, 0x100 end of file.
 */
public interface VideoFrameReceiver {

    void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags);

    /**
     * @param lastFrameTimeIncluded display time of the last frame sent
     * @param error                 null unless reading failed
     */
    void finished(double lastFrameTimeIncluded, String error, int flags);
}
