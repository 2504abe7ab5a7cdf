package com.albenex.pss.ivr.recorder.prerecord;

import com.albenex.pss.util.DateUtil;

import java.time.Instant;
import java.util.ArrayDeque;

/**
 * Holds the most recent frames while nothing is recorded, so that a recording can begin up to
 * the pre-record time before it was started. Older frames are released as new ones arrive. When
 * a recording replaces it, the buffer hands its frames on to the recording through the router.
 */
class PrerecordFrameBuffer implements BufferedFrameReceiver {

    private final long videoPrerecordMillis;
    private final long audioPrerecordMillis;
    private final RecordingStartTime notBefore;
    private final long createdTime = DateUtil.currentTimeMillis();
    private final ArrayDeque<BufferedFrame> frames = new ArrayDeque<>();
    private boolean replaced;

    /**
     * @param notBefore where the recording this buffer follows ended; a new recording never
     *                  starts earlier. Null when none.
     */
    PrerecordFrameBuffer(long videoPrerecordMillis, long audioPrerecordMillis, RecordingStartTime notBefore) {
        this.videoPrerecordMillis = videoPrerecordMillis;
        this.audioPrerecordMillis = audioPrerecordMillis;
        this.notBefore = notBefore;
    }

    @Override
    public String toString() {
        return "prerecord since " + Instant.ofEpochMilli(createdTime) + " (" + frames.size() + " frames)";
    }

    @Override
    public synchronized boolean addFrame(BufferedFrame frame) {
        if (replaced) {
            return false;
        }
        frames.addLast(frame);
        // Frames are released from the front once they are older than their pre-record time.
        BufferedFrame head;
        while ((head = frames.peekFirst()) != null
                && head.frameTime < frame.frameTime - (head.frameGroup.video ? videoPrerecordMillis : audioPrerecordMillis)) {
            frames.removeFirst().release();
        }
        return true;
    }

    @Override
    public synchronized RecordingStartTime replaceWithNewRecording(long videoPrefixMillis, long audioPrefixMillis) {
        replaced = true;
        final long now = DateUtil.currentTimeMillis();
        long videoStart = now - videoPrefixMillis;
        long audioStart = now - audioPrefixMillis;
        if (notBefore != null) {
            videoStart = Math.max(videoStart, notBefore.videoStartTime);
            audioStart = Math.max(audioStart, notBefore.audioStartTime);
        }
        return new RecordingStartTime(videoStart, audioStart);
    }

    @Override
    public boolean stopRecording() {
        return false;
    }

    @Override
    public void aboutToShutdown() {
    }

    /**
     * Hands the buffered frames, oldest first, to the receivers after this one; the last
     * receiver releases them instead. Never waits.
     */
    @Override
    public synchronized void drain(BufferedFrameRouter router, boolean lastReceiver, DrainBlocker drainBlocker) {
        replaced = true;
        BufferedFrame frame;
        while ((frame = frames.pollFirst()) != null) {
            if (lastReceiver) {
                frame.release();
            } else {
                router.addFrameAfter(this, frame);
            }
        }
    }
}
