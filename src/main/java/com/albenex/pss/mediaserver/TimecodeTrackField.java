package com.albenex.pss.mediaserver;

/**
 * One field of a burn-in format: the name between the braces (e.g. "frame" for "{frame}") and
 * where the placeholder, braces included, sits in the format.
 */
public record TimecodeTrackField(String name, int formatStart, int formatEnd) {
}
