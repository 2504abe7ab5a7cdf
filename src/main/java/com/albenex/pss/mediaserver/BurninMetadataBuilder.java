package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.burnin.BurninField;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builds burn-in metadata from a burn-in text and the recording's timecode track: the text is
 * split into the track's fields, by the field offsets the sample gave or else by matching the
 * track's separators. Text that does not fit the track is kept as a plain value.
 */
public class BurninMetadataBuilder {

    /** Splits by the separators of the track. */
    public BurninMetadata build(String text, ParsedTimecodeTrack track) {
        if (text == null) {
            return BurninMetadata.createEmpty();
        }
        if (track == null || track.fields().length == 0) {
            return new BurninMetadata(text);
        }
        String[] seps = track.separators();
        TimecodeTrackField[] fields = track.fields();
        if (!text.startsWith(seps[0])) {
            return new BurninMetadata(text);
        }
        List<BurninField> values = new ArrayList<>(fields.length);
        int pos = seps[0].length();
        for (int i = 0; i < fields.length; i++) {
            String next = seps[i + 1];
            int end;
            if (i == fields.length - 1) {
                end = next.isEmpty() ? text.length() : text.lastIndexOf(next);
            } else {
                end = next.isEmpty() ? -1 : text.indexOf(next, pos);
            }
            if (end < pos) {
                return new BurninMetadata(text);
            }
            values.add(new BurninField(fields[i].name(), text.substring(pos, end)));
            pos = end + next.length();
        }
        return new BurninMetadata(text, values, Arrays.asList(seps));
    }

    /**
     * Splits at the field start offsets given with the text; each field runs to the separator
     * that follows it.
     */
    public BurninMetadata build(String text, int[] fieldOffsets, ParsedTimecodeTrack track) {
        if (text == null || track == null || fieldOffsets == null || fieldOffsets.length != track.fields().length) {
            return build(text, track);
        }
        String[] seps = track.separators();
        TimecodeTrackField[] fields = track.fields();
        List<BurninField> values = new ArrayList<>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            int start = fieldOffsets[i];
            int limit = i + 1 < fields.length ? fieldOffsets[i + 1] - seps[i + 1].length() : text.length() - seps[i + 1].length();
            if (start < 0 || limit < start || limit > text.length()) {
                return build(text, track);
            }
            values.add(new BurninField(fields[i].name(), text.substring(start, limit)));
        }
        return new BurninMetadata(text, values, Arrays.asList(seps));
    }

    /** Builds from field values given by name (JSON burn-in), in the order of the track. */
    public BurninMetadata build(Map<String, String> fieldValues, ParsedTimecodeTrack track) {
        if (track == null || track.fields().length == 0) {
            return new BurninMetadata(String.join(" ", fieldValues.values()));
        }
        String[] seps = track.separators();
        StringBuilder text = new StringBuilder(seps[0]);
        List<BurninField> values = new ArrayList<>();
        for (int i = 0; i < track.fields().length; i++) {
            String name = track.fields()[i].name();
            String value = fieldValues.getOrDefault(name, "");
            values.add(new BurninField(name, value));
            text.append(value).append(seps[i + 1]);
        }
        return new BurninMetadata(text.toString(), values, Arrays.asList(seps));
    }
}
