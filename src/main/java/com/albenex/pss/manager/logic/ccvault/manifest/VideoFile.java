package com.albenex.pss.manager.logic.ccvault.manifest;

/**
 * A video of an upload manifest group: its id, file and recording start and end times.
 */
public class VideoFile {
    public String id;
    public File file;
    public TimeData startTimeData;
    public TimeData endTimeData;

    public VideoFile() {
    }
}
