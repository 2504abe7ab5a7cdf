package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.TimecodeTrackField;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a burn-in format such as "{serial} {date} {time} {frame}" into its fields ("{name}"
 * placeholders) and the literal text between them. A "{" without a closing "}" is literal text.
 */
public class TimecodeTrackParser {

    public TimecodeTrackField[] parseFields(String format) {
        List<TimecodeTrackField> fields = new ArrayList<>();
        if (format != null) {
            int pos = 0;
            while (true) {
                int open = format.indexOf('{', pos);
                if (open < 0) {
                    break;
                }
                int close = format.indexOf('}', open + 1);
                if (close < 0) {
                    break;
                }
                // a second "{" before the "}" makes the first one literal
                int reopen = format.lastIndexOf('{', close);
                fields.add(new TimecodeTrackField(format.substring(reopen + 1, close), reopen, close + 1));
                pos = close + 1;
            }
        }
        return fields.toArray(new TimecodeTrackField[0]);
    }

    /** The literal text before each field and after the last one (fields.length + 1 entries). */
    public String[] parseSeparators(String format, TimecodeTrackField[] fields) {
        String f = format == null ? "" : format;
        String[] separators = new String[fields.length + 1];
        int pos = 0;
        for (int i = 0; i < fields.length; i++) {
            separators[i] = f.substring(pos, fields[i].formatStart());
            pos = fields[i].formatEnd();
        }
        separators[fields.length] = f.substring(pos);
        return separators;
    }
}
