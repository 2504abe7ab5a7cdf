package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.VideoFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers for lists of video files.
 */
public class VideoFileUtils {

    /** The ids of the video files, in order. */
    public static List<Long> getIds(Collection<VideoFile> videoFiles) {
        List<Long> ids = new ArrayList<>(videoFiles.size());
        for (VideoFile v : videoFiles) {
            ids.add(v.getId());
        }
        return ids;
    }
}
