package com.albenex.pss.mediaserver.mediainfo;

/**
 * Where a recording's thumbnail frame is stored: the byte offset and size of the frame in the
 * file (or in the named file of a multi-file recording), the frames needed before it to decode
 * it, and the stream it comes from when that is not the main video. Or why there is none.
 */
public class VideoThumbnailMediaInfo {

    public enum ThumbnailUnavailableReason {
        NO_VIDEO,
        TOO_BIG
    }

    /**
     * A frame that must be decoded before the thumbnail frame.
     */
    public static class VideoThumbnailSetupFrame {
        public long offset;
        public int size;
    }

    public VideoStreamMediaInfo video;
    public long offset;
    public int size;
    public VideoThumbnailSetupFrame[] setup;
    public String file;
    public ThumbnailUnavailableReason error;

    public static VideoThumbnailMediaInfo forError(ThumbnailUnavailableReason reason) {
        VideoThumbnailMediaInfo info = new VideoThumbnailMediaInfo();
        info.error = reason;
        return info;
    }
}
