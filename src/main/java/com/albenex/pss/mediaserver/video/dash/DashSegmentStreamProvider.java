package com.albenex.pss.mediaserver.video.dash;

import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.io.Closeable;

/**
 * Opens the files of a recording stored as DASH segments, by segment file name, for the video or
 * the audio representation.
 */
public interface DashSegmentStreamProvider extends Closeable {

    /**
     * @return a stream of the segment; a broken stream when it cannot be read
     */
    MediaServerStream getSegmentStream(String filename, boolean isVideo);
}
