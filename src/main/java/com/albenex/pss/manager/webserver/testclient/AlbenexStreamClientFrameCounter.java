package com.albenex.pss.manager.webserver.testclient;

/**
 * Receives the statistics of one test stream when its socket closes: video and audio frames per
 * second and seconds sent (-1 when nothing or under a second was sent), and the frames dropped.
 */
@FunctionalInterface
public interface AlbenexStreamClientFrameCounter {
    void count(double videoFps, double audioFps, long videoSeconds, long audioSeconds, long droppedVideoFrames,
            long droppedAudioFrames);
}
