package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.model.VideoFile;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The files of a clip and the parts of them it plays. */
class VideoFileClipBufferTest {

    /** A file with a duration but no end time that runs into the clip is part of it. */
    @Test
    void fileWithoutEndRunningIntoClipIsPartOfIt() {
        VideoFile file = new VideoFile(null, "a.mp4", "a.mp4", new Date(0), null, null);
        file.setDuration(20L * VideoFile.TICKS_PER_SECOND);
        VideoFileClipBuffer clip = new VideoFileClipBuffer(new Date(10_000), null, new Date(30_000), null, List.of(file), null, 0, 0);
        assertEquals(List.of(file), clip.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP));
    }
}
