package com.albenex.pss.mediaserver;

/**
 * A timecode track with its burn-in format split up: the fields in order, and the literal text
 * around them (separators[i] comes before fields[i]; the last separator follows the last field, so
 * there is one more separator than fields).
 */
public record ParsedTimecodeTrack(TimecodeTrackInfo info, TimecodeTrackField[] fields, String[] separators) {
}
