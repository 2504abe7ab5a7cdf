package com.albenex.pss.util.mpeg4part2;

/**
 * The picture size in an MPEG-4 Part 2 video object layer header.
 */
public class Mpeg4Part2VolHeader {
    public int width;
    public int height;
}
