package com.albenex.pss.mediaserver;

/**
 * The burnt-in timecode track of a recording as stored in its MP4 (PssTimecodeTrackBox): the
 * device's format of the burn-in text, whether each text carries its field offsets, and the Golomb
 * parameter M those offsets are coded with.
 */
public record TimecodeTrackInfo(String format, boolean containsFieldOffsets, int fieldOffsetsGolombM) {
}
