/*
 * Builds a player's timecode metadata from a parsed track. Each field keeps its name and gains the
 * element the mapper gives for it, while the format, offset coding and separators come straight
 * from the track.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.timecode.TimecodeTrackElementMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Names the element of each field of the track with the mapper.
 */
public class TimecodeTrackMetadataBuilderImpl implements TimecodeTrackMetadataBuilder {
    private final TimecodeTrackElementMapper elementMapper;

    public TimecodeTrackMetadataBuilderImpl(TimecodeTrackElementMapper elementMapper) {
        this.elementMapper = elementMapper;
    }

    @Override
    public TimecodeTrackMetadata build(ParsedTimecodeTrack track) {
        // Fields keep the track's order, so separators[i] still precedes fields.get(i) for the
        // player.
        List<TimecodeTrackMetadata.Field> fields = new ArrayList<>(track.fields().length);
        for (TimecodeTrackField f : track.fields()) {
            fields.add(new TimecodeTrackMetadata.Field(f.name(), elementMapper.map(f.name())));
        }
        TimecodeTrackInfo info = track.info();
        // Arrays.asList gives a fixed-size view backed by the track's separator array, not a copy,
        // so later writes to that array show through.
        return new TimecodeTrackMetadata(info.format(), info.containsFieldOffsets(), info.fieldOffsetsGolombM(),
                fields, Arrays.asList(track.separators()));
    }
}
