package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent by a worker when it has stored a new video file: the id of the file's database row.
 */
public class VideoAddedMsg {
    public long videoId;

    public VideoAddedMsg() {
    }

    public VideoAddedMsg(long videoId) {
        this.videoId = videoId;
    }
}
