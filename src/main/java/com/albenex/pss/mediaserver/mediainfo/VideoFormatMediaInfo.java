package com.albenex.pss.mediaserver.mediainfo;

/**
 * Where the index of a recording's container lies, kept with the media information so that a
 * later load can read the MP4 moov box in one request instead of searching for it.
 */
public class VideoFormatMediaInfo {

    public Long moovOffset;
    public Integer moovSize;
}
