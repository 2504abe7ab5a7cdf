package com.albenex.pss.mediaserver.timecode;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;

import java.util.Locale;

/**
 * Maps burn-in field names to timecode track elements by name: date/time fields to TIME_DATE,
 * device and serial fields to DEVICE_SERIAL, operator/user fields to OPERATOR, frame counters to
 * FRAME_COUNTER and pre-record markers to PRE_RECORD_FLAG.
 * <p>
 * The mapping follows the burn-in element names ("datetime", "device", "frame" in the recorder's
 * burn-in format) and the element names themselves.
 */
public class TimecodeTrackElementMapperImpl implements TimecodeTrackElementMapper {

    @Override
    public TimecodeTrackElementType map(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        String n = fieldName.toLowerCase(Locale.ROOT);
        if (n.contains("prerecord") || n.contains("pre_record") || n.contains("pre-record")) {
            return TimecodeTrackElementType.PRE_RECORD_FLAG;
        }
        if (n.contains("date") || n.contains("time")) {
            return TimecodeTrackElementType.TIME_DATE;
        }
        if (n.contains("device") || n.contains("serial")) {
            return TimecodeTrackElementType.DEVICE_SERIAL;
        }
        if (n.contains("operator") || n.contains("user")) {
            return TimecodeTrackElementType.OPERATOR;
        }
        if (n.contains("frame")) {
            return TimecodeTrackElementType.FRAME_COUNTER;
        }
        return null;
    }
}
