package com.albenex.pss.manager.model;

import com.albenex.pss.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * One bookmark of a recording as kept in the recording's bookmark configuration, a JSON list: its
 * offset from the start in milliseconds, its name and source, whether it came with a photo, and
 * whether it marks the time after the recording (post). A recording whose configuration is not
 * empty counts as bookmarked, even when the list has no entries.
 */
public class VideoBookmarkConfig {

    /** The configuration of a recording that is bookmarked as a whole. */
    public static final String BOOKMARKED_RECORDING = "[]";

    private static final Type LIST_TYPE = new TypeToken<List<VideoBookmarkConfig>>() { }.getType();

    public long offsetMs;
    public String name;
    public String source;
    public Boolean photo;
    public Boolean post;

    public VideoBookmarkConfig() {
    }

    /**
     * The bookmarks in the configuration; empty for an empty configuration.
     */
    public static List<VideoBookmarkConfig> fromJson(String json) {
        if (StringUtil.isEmpty(json)) {
            return new ArrayList<>();
        }
        List<VideoBookmarkConfig> ret = new Gson().fromJson(json, LIST_TYPE);
        return ret == null ? new ArrayList<>() : ret;
    }

    public static String toJson(List<VideoBookmarkConfig> bookmarks) {
        return new Gson().toJson(bookmarks == null ? new ArrayList<VideoBookmarkConfig>() : bookmarks, LIST_TYPE);
    }
}
