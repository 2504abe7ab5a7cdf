package com.albenex.pss.manager.logic.ccvault.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of videos in an upload manifest incident, with its start and end times.
 */
public class Group {
    public String id;
    public TimeData startTimeData;
    public TimeData endTimeData;
    public List<VideoFile> videos = new ArrayList<>();

    public Group() {
    }

    public void addVideo(VideoFile video) {
        videos.add(video);
    }
}
