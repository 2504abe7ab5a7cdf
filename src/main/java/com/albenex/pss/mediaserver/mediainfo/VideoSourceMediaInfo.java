package com.albenex.pss.mediaserver.mediainfo;

/**
 * Media information worked out once for a recording and kept with it: format details, duration,
 * the main video stream and the thumbnail. v is the version of this layout.
 */
public class VideoSourceMediaInfo {

    public int v;
    public VideoFormatMediaInfo format;
    public double duration;
    public VideoStreamMediaInfo video;
    public VideoThumbnailMediaInfo thumb;
}
