package com.albenex.pss.manager.export;

/**
 * Told how far an external process (ffmpeg) has got through its output.
 */
@FunctionalInterface
public interface ProgressMonitor {

    /**
     * @param seconds - the media time of the output written so far
     */
    void outputTimeReached(double seconds);
}
