package com.albenex.pss.mediaserver.timecode;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;

/**
 * Tells which timecode track element a named burn-in field belongs to.
 */
public interface TimecodeTrackElementMapper {

    /**
     * @return the element of the field with the given name, or null when it belongs to none
     */
    TimecodeTrackElementType map(String fieldName);
}
