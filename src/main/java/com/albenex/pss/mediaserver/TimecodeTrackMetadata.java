package com.albenex.pss.mediaserver;

import java.util.List;

/**
 * What a player is told about a resource's timecode track: the burn-in format, how the field
 * offsets in each sample are coded, and the fields (with the element each shows) and separators
 * of the format.
 */
public class TimecodeTrackMetadata {

    /** One field of the format and the element it shows (null when it shows none known). */
    public static class Field {
        String name;
        TimecodeTrackElementType element;

        public Field(String name, TimecodeTrackElementType element) {
            this.name = name;
            this.element = element;
        }
    }

    String format;
    boolean containsFieldOffsets;
    int fieldOffsetsGolombM;
    List<Field> fields;
    List<String> separators;

    public TimecodeTrackMetadata(String format, boolean containsFieldOffsets, int fieldOffsetsGolombM, List<Field> fields, List<String> separators) {
        this.format = format;
        this.containsFieldOffsets = containsFieldOffsets;
        this.fieldOffsetsGolombM = fieldOffsetsGolombM;
        this.fields = fields;
        this.separators = separators;
    }
}
