package com.albenex.pss.mediaserver;

/**
 * Builds the player's view of a parsed timecode track.
 */
public interface TimecodeTrackMetadataBuilder {
    TimecodeTrackMetadata build(ParsedTimecodeTrack track);
}
