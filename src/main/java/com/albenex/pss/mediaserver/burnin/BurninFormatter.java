package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;

import java.util.List;

/**
 * Turns a frame's burn-in metadata into the text burnt into the picture, showing only the given
 * timecode track elements.
 */
public interface BurninFormatter {

    /**
     * @param elements - the elements to show, or null for the plain value
     */
    String format(BurninMetadata metadata, List<TimecodeTrackElementType> elements);
}
