package com.albenex.pss.importer;

import java.util.List;

/**
 * The JSON that ffprobe prints with -print_format json -show_format -show_streams, as far as the
 * importer reads it. Field names follow ffprobe's keys; ffprobe prints some numbers as strings,
 * which Gson reads into the numeric fields.
 */
public class FfProbeJsonOutput {

    public Format format;
    public List<Stream> streams;

    /**
     * The "format" section: the container.
     */
    public static class Format {
        /**
         * Comma separated names, for example "mov,mp4,m4a,3gp,3g2,mj2".
         */
        public String format_name;
        /**
         * File size in bytes.
         */
        public long size;
        /**
         * Duration in seconds.
         */
        public double duration;
        public Tags tags;
    }

    /**
     * Container tags of interest.
     */
    public static class Tags {
        public String major_brand;
        public String compatible_brands;
    }

    /**
     * One entry of the "streams" section.
     */
    public static class Stream {
        public String codec_name;
        /**
         * "video", "audio", "subtitle", "data" or "attachment".
         */
        public String codec_type;
        public int width;
        public int height;
        public String pix_fmt;
        /**
         * "progressive", "tt", "bb", "tb" or "bt"; absent when unknown.
         */
        public String field_order;
        public String display_aspect_ratio;
        public int has_b_frames;
        public int channels;
        /**
         * Only filled when ffprobe ran with -count_frames.
         */
        public int nb_read_frames;
        /**
         * Codec extradata as ffprobe's hex dump (with -show_data).
         */
        public String extradata;
        public Disposition disposition;
    }

    /**
     * Stream disposition flags, 0 or 1.
     */
    public static class Disposition {
        public int still_image;
    }
}
