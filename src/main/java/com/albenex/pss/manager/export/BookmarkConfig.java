package com.albenex.pss.manager.export;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * One bookmark as kept in the bookmark configuration (a JSON list) of an incident or of an
 * incident clip, and as the player lists them: an absolute start time, an optional duration in
 * milliseconds, a name and its source. clipId names the clip a bookmark of an incident belongs to,
 * when it is known.
 */
public class BookmarkConfig {

    private static final Type LIST_TYPE = new TypeToken<List<BookmarkConfig>>() { }.getType();

    /** Orders by start time; bookmarks without one come last. */
    public static final Comparator<BookmarkConfig> COMPARATOR =
            Comparator.comparing((BookmarkConfig b) -> b.startTime, Comparator.nullsLast(Comparator.naturalOrder()));

    public Long clipId;
    public Date startTime;
    public Long duration;
    public String name;
    public String source;
    public Boolean photo;

    public BookmarkConfig() {
    }

    /**
     * The bookmark of a recording at its place in time: the recording's start plus the bookmark's
     * offset. A post bookmark (after the recording) is put at the recording's end. The bundle is
     * taken for callers that show it; the name is the bookmark's own (none is made up).
     */
    public static BookmarkConfig fromVideoBookmark(VideoBookmarkConfig bookmark, VideoFile videoFile, UiBundle.Accessor ui) {
        BookmarkConfig ret = new BookmarkConfig();
        Date start = videoFile.getStartTimeStamp();
        if (Boolean.TRUE.equals(bookmark.post) && videoFile.getEndTimeStamp() != null) {
            ret.startTime = videoFile.getEndTimeStamp();
        } else if (start != null) {
            ret.startTime = new Date(start.getTime() + bookmark.offsetMs);
        }
        ret.name = bookmark.name;
        ret.source = bookmark.source;
        ret.photo = bookmark.photo;
        return ret;
    }

    /** The bookmarks of a configuration; empty for an empty one. */
    public static List<BookmarkConfig> fromJson(String json) {
        if (StringUtil.isEmpty(json)) {
            return new ArrayList<>();
        }
        List<BookmarkConfig> ret = new Gson().fromJson(json, LIST_TYPE);
        return ret == null ? new ArrayList<>() : ret;
    }

    public static String toJson(List<BookmarkConfig> bookmarks) {
        return new Gson().toJson(bookmarks == null ? new ArrayList<BookmarkConfig>() : bookmarks, LIST_TYPE);
    }
}
