package com.albenex.pss.ivr.recorder.prerecord;

/**
 * An object that receives buffered frames. It may just hold them in a buffer until another request to write the video to
 * a file. Or it may actually write out the video directly into a file.
 */
interface BufferedFrameReceiver {
    /**
     * Returns false once this receiver has reached its end and wants no more frames.
     */
    public boolean addFrame(BufferedFrame frame);

    /**
     * Returns the start times that the replacing recording should use for video and audio.
     */
    public RecordingStartTime replaceWithNewRecording(long videoPrefixMillis, long audioPrefixMillis);

    /**
     * Stops the current recording.
     */
    public boolean stopRecording();

    public void aboutToShutdown();

    /**
     * May block until the receiver has finished. The last-receiver flag and the blocker come from
     * the router.
     */
    public void drain(BufferedFrameRouter router, boolean lastReceiver, DrainBlocker drainBlocker) throws InterruptedException;
}
