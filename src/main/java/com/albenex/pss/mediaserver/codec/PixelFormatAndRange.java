package com.albenex.pss.mediaserver.codec;

/**
 * The pixel format and colour range of a video stream, as read from its codec data.
 */
public class PixelFormatAndRange {

    /**
     * Pixel formats, with the names ffmpeg gives them.
     */
    public enum PixelFormat {
        YUV420P("yuv420p"),
        YUVJ420P("yuvj420p"),
        YUV422P("yuv422p"),
        YUVJ422P("yuvj422p"),
        YUV444P("yuv444p"),
        YUVJ444P("yuvj444p"),
        GRAY("gray"),
        YUV420P10LE("yuv420p10le"),
        YUV422P10LE("yuv422p10le"),
        YUV444P10LE("yuv444p10le");

        private final String ffmpegName;

        PixelFormat(String ffmpegName) {
            this.ffmpegName = ffmpegName;
        }

        public String getFfmpegName() {
            return ffmpegName;
        }
    }

    /**
     * Limited ("tv", 16-235) or full ("pc", 0-255) range.
     */
    public enum ColorRange {
        TV("tv"),
        PC("pc");

        private final String ffmpegName;

        ColorRange(String ffmpegName) {
            this.ffmpegName = ffmpegName;
        }

        public String getFfmpegName() {
            return ffmpegName;
        }
    }

    public final PixelFormat pixelFormat;
    public final ColorRange range;

    public PixelFormatAndRange(PixelFormat pixelFormat, ColorRange range) {
        this.pixelFormat = pixelFormat;
        this.range = range;
    }

    @Override
    public String toString() {
        return pixelFormat + "/" + range;
    }
}
