package com.albenex.pss.mediaserver.mediainfo;

import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.awt.Dimension;

/**
 * The facts about a video stream kept in a recording's media information: codec, frame size,
 * displayed size, frame rate and bit rate.
 */
public class VideoStreamMediaInfo {

    public String codec;
    public int width;
    public int height;
    public int displayWidth;
    public int displayHeight;
    public double fps;
    public Double bps;

    public static VideoStreamMediaInfo fromMeta(VideoStreamMetadata meta) {
        VideoStreamMediaInfo info = new VideoStreamMediaInfo();
        info.codec = meta.codec == null ? null : meta.codec.name();
        Dimension size = meta.getSafeFrameSize();
        info.width = size.width;
        info.height = size.height;
        Dimension display = meta.getDisplaySize();
        info.displayWidth = display.width;
        info.displayHeight = display.height;
        info.fps = meta.fps;
        info.bps = meta.bps;
        return info;
    }
}
