package com.albenex.pss.manager.model;

/**
 * A bookmark a device put in a recording: its offset from the start, its name and source, and
 * whether a photo was taken with it.
 */
public class BookmarkInfo {
    private final Long offsetMs;
    private final String name;
    private final String source;
    private final boolean photo;

    public BookmarkInfo(Long offsetMs, String name, String source, boolean photo) {
        this.offsetMs = offsetMs;
        this.name = name;
        this.source = source;
        this.photo = photo;
    }

    public Long getOffsetMs() {
        return offsetMs;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public boolean isPhoto() {
        return photo;
    }
}
